/*
 * Stands for Firebase Sessions' SessionConfigs: the remote session settings, with the fallback
 * (nothing set, every setting at its default) used when the stored settings are corrupt.
 */
package app.sessions;

public final class SessionConfigs {
    public static final Object fallback = new SessionConfigs();
}

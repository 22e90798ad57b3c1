/*
 * Stands for the state transform media3's BackgroundThreadStateHandler applies: the new immutable
 * state made from the old one.
 */
package app.player;

public interface StateTransform {
    Object transform(Object state);
}

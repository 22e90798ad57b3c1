/*
 * The monitor the evidence recorder is created under, so only one recorder is ever built.
 */
package app.base;

public final class RecorderLock {
}

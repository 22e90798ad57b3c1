/*
 * Stands for the callbacks a plugin's activity host reports navigation to (a library type the
 * host only keeps).
 */
package app.callbacks;

public interface RouteCallbacks {
}

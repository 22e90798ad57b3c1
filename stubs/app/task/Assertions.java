/*
 * Stands for media3's Assertions.checkState.
 */
package app.task;

final class Assertions {
    private Assertions() {
    }

    static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}

/*
 * Stands for play-services' TaskCompletionSource: completes its task once, with a result or an
 * exception.
 */
package app.completion;

public final class TaskCompletion {
    public Object result;
    public Exception exception;
    public boolean complete;

    public synchronized void setResult(Object value) {
        finish();
        result = value;
    }

    public synchronized void setException(Exception error) {
        finish();
        exception = error;
    }

    private void finish() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
    }
}

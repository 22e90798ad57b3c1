/*
 * Stands for Play services' ApiExceptionUtil: turns a failed Status into the exception a task
 * fails with, carrying the status ("<code>: <message>").
 */
package app.status;

import com.google.android.gms.common.api.Status;

public final class StatusMapper {
    private StatusMapper() {
    }

    public static Exception toException(Status status) {
        return new StatusException(status);
    }

    public static final class StatusException extends Exception {
        public final Status status;

        StatusException(Status status) {
            super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
            this.status = status;
        }
    }
}

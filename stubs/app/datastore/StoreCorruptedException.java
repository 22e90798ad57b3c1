/*
 * Stands for androidx DataStore's CorruptionException: a stored file that could not be read.
 */
package app.datastore;

import java.io.IOException;

public class StoreCorruptedException extends IOException {
    public StoreCorruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * The file of a named data store: <filesDir>/datastore/<name>, in the application's files
 * (androidx DataStore's dataStoreFile).
 */
package app.evidence;

import android.content.Context;

import java.io.File;

public final class DataStoreFiles {
    private DataStoreFiles() {
    }

    public static File file(Context context, String name) {
        return new File(context.getApplicationContext().getFilesDir(), "datastore/" + name);
    }
}

/*
 * Makes a data-store file's folder ready before the store opens it: a plain file standing where
 * the folder belongs is deleted, then the folder is created.
 */
package app.tasks;

import java.io.File;

public final class DataStoreFolder {
    private DataStoreFolder() {
    }

    public static void prepare(File file) {
        File folder = file.getParentFile();
        if (folder == null) {
            return;
        }
        if (folder.isFile()) {
            folder.delete();
        }
        folder.mkdirs();
    }
}

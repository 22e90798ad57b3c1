/*
 * A model file installed on the phone: its name ("pii-model", "pii-refusal",
 * "segmentation-multiclass"), its version and the file.
 */
package app.models;

import java.io.File;

public final class InstalledModel {
    public final String name;
    public final String version;
    public final File file;

    public InstalledModel(String name, String version, File file) {
        this.name = name;
        this.version = version;
        this.file = file;
    }

    public String describe() {
        return name + " v" + version;
    }
}

/*
 * The running evidence recorder's settings: the app files directory its evidence lives under.
 */
package app.lorrilio;

import java.io.File;

public final class EvidenceConfig {
    public final File filesDir;

    public EvidenceConfig(File filesDir) {
        this.filesDir = filesDir;
    }
}

/*
 * Crash bookkeeping of the whisper worker: strikeFile holds the count of whisper-process crashes,
 * disabledFile ("<versionTag>\n<request>\n") switches whisper off on this phone until the app
 * version changes. enabled is read and cleared by TurnTranscriber.
 */
package app.lorrilio;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class WhisperHealth {
    public final File strikeFile;
    public final File disabledFile;
    public final String versionTag;
    public volatile boolean enabled;

    public WhisperHealth(File strikeFile, File disabledFile, String versionTag) {
        this.strikeFile = strikeFile;
        this.disabledFile = disabledFile;
        this.versionTag = versionTag;
        boolean off = false;
        if (disabledFile.isFile()) {
            try {
                String first = StringsKt.substringBefore(FilesKt.readText(disabledFile, Charsets.UTF_8), '\n', "");
                off = first.trim().equals(versionTag);
            } catch (Exception e) {
                off = false;
            }
        }
        this.enabled = !off;
    }
}

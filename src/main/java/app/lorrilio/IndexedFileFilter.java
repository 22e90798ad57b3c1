/*
 * Picks files of one kind out of a directory listing. Kinds 0-7 are the transcriber's (turn JSONs,
 * whisper models, call directories); kind 8: audio segments (*.wav); kind 9: frame sidecars
 * (*.json); kind 10: transcript turns (*.json). Temporary "*.part" files never match.
 */
package app.lorrilio;

import java.io.File;
import java.io.FileFilter;

public class IndexedFileFilter implements FileFilter {
    public final int kind;

    public IndexedFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        switch (kind) {
            case 0:
            case 3:
            case 5:
            case 7:
                // TurnTranscriber: a turn JSON.
                return file.isFile() && name.endsWith(".json");
            case 1:
                // TurnTranscriber: a whisper model.
                return file.isFile() && name.startsWith("ggml-") && name.endsWith(".bin");
            case 4:
            case 6:
                // TurnTranscriber: a call directory under call_turns.
                return file.isDirectory();
            case 8:
                return file.isFile() && name.endsWith(".wav");
            case 9:
            case 10:
                return file.isFile() && name.endsWith(".json");
            default:
                return false;
        }
    }
}

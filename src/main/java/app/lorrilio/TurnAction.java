/*
 * The per-turn name of TranscriberAction: kind 0 transcribes the given turn file.
 */
package app.lorrilio;

import java.io.File;

public final class TurnAction extends TranscriberAction {
    public TurnAction(TurnTranscriber transcriber, File file, int kind) {
        super(transcriber, file, kind);
    }
}

/*
 * A TurnTranscriber job as a no-argument function, chosen by kind: 0 transcribes one turn file,
 * 1 runs the stale/low-storage turn cleanup, 2 handles the end of the call whose directory file is.
 * All return Unit.
 */
package app.lorrilio;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class TranscriberAction implements Function0<Object> {
    public final TurnTranscriber transcriber;
    public final File file;
    public final int kind;

    public TranscriberAction(TurnTranscriber transcriber, int kind) {
        this(transcriber, null, kind);
    }

    public TranscriberAction(TurnTranscriber transcriber, File file, int kind) {
        this.transcriber = transcriber;
        this.file = file;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (kind == 0) {
            transcriber.transcribe(file);
        } else if (kind == 1) {
            transcriber.cleanupStaleTurns();
        } else {
            transcriber.onCallEnded(file);
        }
        return Unit.INSTANCE;
    }
}

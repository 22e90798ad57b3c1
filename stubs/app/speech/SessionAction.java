/*
 * Stand-in for an ML Kit GenAI speech internal (renamed into app.speech): the close action of a
 * recognition flow. Kind 1 stops the session's recognizer and drops its forwarder.
 */
package app.speech;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SessionAction implements Function0<Unit> {
    public final RecognitionSession session;
    public final int kind;

    public SessionAction(RecognitionSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        session.stop();
        return Unit.INSTANCE;
    }
}

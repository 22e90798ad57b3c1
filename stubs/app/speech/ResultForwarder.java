/*
 * Stand-in for an ML Kit GenAI speech internal (renamed into app.speech): carries the recognizer's
 * results into the recognition flow's producer as PartialTextResponse / FinalTextResponse, and
 * closes the flow when recognition ends or fails.
 */
package app.speech;

import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.ProducerScope;

public final class ResultForwarder {
    public final ProducerScope producer;
    public final RecognitionSession session;

    public ResultForwarder(ProducerScope producer, RecognitionSession session, Object unused) {
        this.producer = producer;
        this.session = session;
    }

    public void partial(String text) {
        ChannelsKt.trySendBlocking(producer, new PartialTextResponse(text));
    }

    public void finalText(String text) {
        ChannelsKt.trySendBlocking(producer, new FinalTextResponse(text));
    }

    /** Ends the flow; a non-null cause makes its collector fail with it. */
    public void close(Throwable cause) {
        producer.close(cause);
    }
}

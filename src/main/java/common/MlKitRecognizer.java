/*
 * Engine 1 of TurnTranscriber: ML Kit's on-device speech recognition over a turn's PCM. One object
 * is the recognizer (downloads set) and recognize answers another instance of this class as the
 * result record, holding text (null on failure), error and trace.
 */
package common;

import app.options.SpeechOptions;
import app.speech.FinalTextResponse;
import app.speech.PartialTextResponse;
import app.speech.RecognitionSession;
import app.stt.SpeechModelDownloads;

import com.google.android.gms.internal.mlkit_genai_speech.zzdr;
import com.google.android.gms.internal.mlkit_genai_speech.zzhk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.FlowCollector;

public final class MlKitRecognizer {
    /**
     * May be null, in which case chooseLanguage only picks among installed models and requests
     * nothing.
     */
    public final SpeechModelDownloads downloads;
    /**
     * Null on the recognizer itself and on failed results; on success it can be empty when no text
     * arrived.
     */
    public final String text;
    /**
     * "timeout" or the failure's message; null on success.
     */
    public final String error;
    public final String trace;

    public MlKitRecognizer(SpeechModelDownloads downloads) {
        this(downloads, null, null, null);
    }

    /**
     * Shared by the public constructor and by recognize, which uses it to build result records
     * carrying the same downloads.
     */
    private MlKitRecognizer(SpeechModelDownloads downloads, String text, String error, String trace) {
        this.downloads = downloads;
        this.text = text;
        this.error = error;
        this.trace = trace;
    }

    // The ML Kit locale codes for a language: "en" -> en-IN, en-US; any other -> <lang>-IN.
    public static List<String> expandLanguage(String language) {
        List<String> codes = new ArrayList<>();
        // The order matters: chooseLanguage takes the first installed code, so "en-IN" wins over
        // "en-US" when both are present.
        codes.add(language + "-IN");
        if (language.equals("en")) {
            codes.add("en-US");
        }
        return codes;
    }

    // The first code whose on-device model is present; the missing ones are downloaded meanwhile.
    public String chooseLanguage(List<String> codes) {
        String chosen = null;
        // The loop does not stop at the first match, so every missing code is still requested;
        // with none installed the result is null.
        for (String code : codes) {
            if (RecognitionSession.isModelInstalled(code)) {
                if (chosen == null) {
                    chosen = code;
                }
            } else if (downloads != null) {
                downloads.request(code);
            }
        }
        return chosen;
    }

    // Recognizes 16 kHz mono s16le PCM in the given language code, waiting at most timeoutMs.
    public MlKitRecognizer recognize(byte[] pcm, String language, long timeoutMs) throws InterruptedException {
        // Two bytes per sample, so an odd trailing byte is dropped: 5 bytes give 2 samples.
        short[] samples = new short[pcm.length / 2];
        // The little-endian order matches s16le; the platform default order could differ.
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        RecognitionSession session = new RecognitionSession(new SpeechOptions(Locale.forLanguageTag(language), new zzhk()), samples);
        StringBuilder finalText = new StringBuilder();
        StringBuffer steps = new StringBuffer();
        AtomicReference<String> lastPartial = new AtomicReference<>("");
        CompletableJob job = JobKt.Job(null);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> ending = new AtomicReference<>();
        // Request items are fed back to the session, each partial replaces the last one, and
        // finals are joined with single spaces, e.g. "hello" then "world" gives "hello world".
        FlowCollector<Object> collector = (item, continuation) -> {
            if (item instanceof zzdr) {
                steps.append("request ");
                session.submit((zzdr) item);
            } else if (item instanceof PartialTextResponse) {
                steps.append("partial ");
                lastPartial.set(((PartialTextResponse) item).text);
            } else if (item instanceof FinalTextResponse) {
                steps.append("final ");
                // The collector can run on another thread than the one reading finalText at the
                // end, hence the lock on both sides.
                synchronized (finalText) {
                    finalText.append(finalText.length() > 0 ? " " : "").append(((FinalTextResponse) item).text);
                }
            }
            return Unit.INSTANCE;
        };
        // Its context is the job, so cancelling the job on timeout reaches the running collection;
        // resumeWith records the outcome and releases the waiting thread.
        Continuation<Unit> whenCollected = new Continuation<Unit>() {
            @Override
            public CoroutineContext getContext() {
                return job;
            }

            @Override
            public void resumeWith(Object result) {
                ending.set(result);
                done.countDown();
            }
        };
        Object started;
        try {
            started = session.startRecognition().collect(collector, whenCollected);
        } catch (Throwable t) {
            // A synchronous throw from collect is turned into a failure result so the same
            // handling below applies.
            started = kotlin.ResultKt.createFailure(t);
        }
        // A value other than COROUTINE_SUSPENDED means collect finished inline and the
        // continuation will not be resumed, so the outcome is recorded here instead.
        if (started != CoroutineSingletons.COROUTINE_SUSPENDED) {
            ending.set(started);
            done.countDown();
        }
        // On timeout any text gathered so far is discarded; only the steps trace, e.g. "request
        // partial", is kept.
        if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            job.cancel(null);
            session.stop();
            return new MlKitRecognizer(downloads, null, "timeout", steps.toString().trim());
        }
        Object result = ending.get();
        if (result instanceof Result.Failure) {
            // String.valueOf turns a null exception message into "null", so error is never null on
            // failure.
            return new MlKitRecognizer(downloads, null, String.valueOf(((Result.Failure) result).exception.getMessage()), steps.toString().trim());
        }
        String text;
        synchronized (finalText) {
            // Finals are preferred; without any, the last partial is used, which is "" when none
            // arrived either.
            text = finalText.length() > 0 ? finalText.toString() : lastPartial.get();
        }
        return new MlKitRecognizer(downloads, text, null, steps.toString().trim());
    }
}

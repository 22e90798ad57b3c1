/*
 * Engine 0 of TurnTranscriber: Android's on-device SpeechRecognizer fed a turn's PCM through a
 * pipe. chooseLocale asks the recognizer which of the turn's locales it has installed (API 33+);
 * recognize blocks until the recognizer answers, fails or the timeout passes. The recognizer is
 * created and driven on the main thread, as the platform requires.
 */
package app.lorrilio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class AndroidSttRecognizer {
    public final Context context;
    /**
     * Every create, start and destroy of a SpeechRecognizer is posted through this handler. The
     * methods below then block on a latch, so they must be called off the main thread. Otherwise
     * the posted work could not run until the wait had timed out.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AndroidSttRecognizer(Context context) {
        this.context = context;
    }

    // The first of the locales (e.g. "hi-IN") that the on-device recognizer has installed, or null.
    public String chooseLocale(List<String> locales) throws InterruptedException {
        // The support query below needs API 33. Without it, or without an on-device service,
        // nothing is created and the caller gets null at once.
        if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            return null;
        }
        // Both support callbacks release the latch. The list arrives on another thread, so it is
        // handed over through an AtomicReference.
        CountDownLatch answered = new CountDownLatch(1);
        AtomicReference<List<String>> installed = new AtomicReference<>();
        AtomicReference<SpeechRecognizer> recognizer = new AtomicReference<>();
        mainHandler.post(() -> {
            SpeechRecognizer r = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            recognizer.set(r);
            // The direct executor runs the callback on whatever thread delivers it, so the latch
            // is released without another trip through the main looper.
            r.checkRecognitionSupport(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Runnable::run, new RecognitionSupportCallback() {
                @Override
                public void onSupportResult(RecognitionSupport support) {
                    installed.set(support.getInstalledOnDeviceLanguages());
                    answered.countDown();
                }

                @Override
                public void onError(int error) {
                    // On error installed stays null, so the method answers null.
                    answered.countDown();
                }
            });
        });
        // The await's result is ignored: after 5 s with no answer, installed is still null and the
        // method answers null.
        answered.await(5000L, TimeUnit.MILLISECONDS);
        // The destroy is posted after the create, so the main looper runs it second and recognizer
        // is already set. The query's recognizer is freed even after a timeout.
        mainHandler.post(() -> {
            if (recognizer.get() != null) {
                recognizer.get().destroy();
            }
        });
        List<String> have = installed.get();
        if (have == null) {
            return null;
        }
        // The caller's order wins and the caller's spelling is returned. For example, locales
        // ["hi-IN", "en-IN"] with installed ["en-IN", "hi-in"] gives "hi-IN".
        for (String locale : locales) {
            for (String tag : have) {
                if (tag.equalsIgnoreCase(locale)) {
                    return locale;
                }
            }
        }
        return null;
    }

    // Recognizes 16 kHz mono s16le PCM in the given locale, waiting at most timeoutMs.
    public RecognitionResult recognize(byte[] pcm, String locale, long timeoutMs) throws IOException, InterruptedException {
        // The read end pipe[0] goes to the recognizer as its audio source. The feeder thread
        // writes the turn into pipe[1].
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // A StringBuffer, because the main-thread callbacks and the feeder thread both append to
        // the trace.
        StringBuffer trace = new StringBuffer();
        CountDownLatch done = new CountDownLatch(1);
        // The first of error, results or timeout to set the outcome wins; compareAndSet drops any
        // later one.
        AtomicReference<RecognitionResult> outcome = new AtomicReference<>();
        AtomicReference<SpeechRecognizer> recognizer = new AtomicReference<>();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
        RecognitionListener listener = new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                trace.append("ready ");
            }

            @Override
            public void onBeginningOfSpeech() {
                trace.append("begin ");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                trace.append("end ");
            }

            @Override
            public void onError(int error) {
                trace.append("error:").append(error).append(' ');
                // An error outcome has no text and confidence 0, so an empty transcript still
                // counts as a result.
                outcome.compareAndSet(null, new RecognitionResult(null, "error " + error, 0f, trace.toString().trim()));
                done.countDown();
            }

            @Override
            public void onResults(Bundle results) {
                trace.append("results");
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
                String text = texts == null || texts.isEmpty() ? "" : texts.get(0);
                // -1 marks a result the recognizer gave no score for.
                float confidence = scores == null || scores.length == 0 ? -1f : scores[0];
                outcome.compareAndSet(null, new RecognitionResult(text, null, confidence, trace.toString().trim()));
                done.countDown();
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        };
        mainHandler.post(() -> {
            SpeechRecognizer r = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            recognizer.set(r);
            r.setRecognitionListener(listener);
            r.startListening(intent);
        });
        // The audio goes in from a separate thread, since the pipe holds less than a turn.
        Thread feeder = new Thread(() -> {
            // Closing the write end after the single write ends the stream the recognizer reads.
            try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                out.write(pcm);
            } catch (IOException e) {
                trace.append("feed:").append(e.getMessage()).append(' ');
            }
        }, "stt-feed");
        feeder.setDaemon(true);
        feeder.start();
        try {
            // The timeout outcome only applies if no callback has set one by then.
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                outcome.compareAndSet(null, new RecognitionResult(null, "timeout", 0f, trace.toString().trim()));
            }
        } finally {
            // This runs on every path, including an InterruptedException from the await. The
            // destroy is posted because the recognizer belongs to the main thread.
            mainHandler.post(() -> {
                if (recognizer.get() != null) {
                    recognizer.get().destroy();
                }
            });
            pipe[0].close();
            feeder.interrupt();
        }
        // A callback sets the outcome before counting down, and the timeout branch sets it too. So
        // a normal return is never null.
        return outcome.get();
    }
}

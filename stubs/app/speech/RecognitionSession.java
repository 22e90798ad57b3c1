/*
 * Stand-in for ML Kit GenAI's on-device speech recognizer session (renamed into app.speech). It
 * holds the options and the audio to recognize; startRecognition returns the response flow built
 * by StartRecognitionCoroutine. The recognizer behind it starts when the request reaches it
 * (submit): it needs the on-device model of the request's language tag (downloadModel puts one
 * under modelDir), hears the audio through speechengine.SpokenTones, forwards a partial response
 * per word, then the final text, and closes the flow.
 */
package app.speech;

import app.options.SpeechOptions;

import com.google.android.gms.internal.mlkit_genai_speech.zzdr;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import speechengine.SpokenTones;

public final class RecognitionSession {
    public static volatile File modelDir;

    public volatile ResultForwarder forwarder;
    public final SpeechOptions options;
    public final short[] audio;
    public volatile Thread engine;

    public RecognitionSession(SpeechOptions options, short[] audio) {
        this.options = options;
        this.audio = audio;
    }

    public String recognizerConfig() {
        return "ondevice-asr/" + ((Locale) options.locale).toLanguageTag();
    }

    public Flow<Object> startRecognition() {
        return FlowKt.callbackFlow(new StartRecognitionCoroutine(this, null));
    }

    public static boolean isModelInstalled(String languageTag) {
        return modelDir != null && new File(modelDir, languageTag + ".model").isFile();
    }

    public static void downloadModel(String languageTag) throws IOException {
        if (modelDir == null || !(modelDir.isDirectory() || modelDir.mkdirs())) {
            throw new IOException("no model directory");
        }
        File model = new File(modelDir, languageTag + ".model");
        if (!model.isFile() && !new File(modelDir, languageTag + ".part").renameTo(model) && !model.createNewFile()) {
            throw new IOException("cannot store the model for " + languageTag);
        }
    }

    /** The request has reached the recognizer: recognize the audio on a worker thread. */
    public void submit(zzdr request) {
        ResultForwarder target = forwarder;
        String tag = request.config.languageTag;
        engine = new Thread(() -> {
            if (!isModelInstalled(tag)) {
                target.close(new IllegalStateException("on-device model for " + tag + " is not downloaded"));
                return;
            }
            String heard = SpokenTones.hear(audio, 0, audio.length);
            StringBuilder text = new StringBuilder();
            for (String word : heard.isEmpty() ? new String[0] : heard.split(" ")) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                text.append(text.length() > 0 ? " " : "").append(word);
                target.partial(text.toString());
            }
            target.finalText(text.toString());
            target.close(null);
        }, "mlkit-speech");
        engine.start();
    }

    public void stop() {
        Thread running = engine;
        if (running != null) {
            running.interrupt();
        }
        forwarder = null;
    }
}

/*
 * Downloads of ML Kit's on-device speech models, one language tag at a time. pending holds the tags
 * being fetched; request starts a download on its own thread (PiiTaskRunner kind 12), which
 * removes the tag from pending whether the download worked or not.
 */
package app.stt;

import android.util.Log;

import app.speech.RecognitionSession;
import app.tasks2.PiiTaskRunner;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SpeechModelDownloads {
    public final Set<String> pending = ConcurrentHashMap.newKeySet();

    // Blocks until the model of the language tag is on the device.
    public void download(String language) throws IOException {
        RecognitionSession.downloadModel(language);
        Log.i("LORRILIO", "[STT][mlkit-" + language + "] model downloaded");
    }

    // Starts a download of the tag unless one is already running.
    public void request(String language) {
        if (pending.add(language)) {
            new Thread(new PiiTaskRunner(12, language, this), "mlkit-model-" + language).start();
        }
    }
}

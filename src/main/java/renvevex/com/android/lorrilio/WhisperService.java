/*
 * The whisper worker, run in the app's ":stt" process so a crashing model never takes the call with
 * it. It answers Messenger messages: 1 transcribes a turn WAV (16 kHz mono s16le after a 44-byte
 * header) with a ggml model restricted to the given languages and replies to replyTo with the
 * request id in arg1 and a Bundle holding "raw" ("<lang>|<scores>\n<text>") or "error", plus
 * loadMs and systemInfo; 2 releases the loaded model.
 */
package renvevex.com.android.lorrilio;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.io.FilesKt;

import whisper.WhisperNative;

public class WhisperService extends Service {
    public HandlerThread worker;
    public Messenger messenger;
    // The model loaded by the last request (its path), kept for the next turn until released.
    public String loadedModel;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new HandlerThread("whisper");
        worker.start();
        messenger = new Messenger(new Handler(worker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    transcribe(msg);
                } else if (msg.what == 2) {
                    loadedModel = null;
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        loadedModel = null;
        worker.quitSafely();
        super.onDestroy();
    }

    void transcribe(Message msg) {
        Bundle request = msg.getData();
        Bundle reply = new Bundle();
        int threads = request.getInt("threads", 2);
        long loadStart = SystemClock.elapsedRealtime();
        try {
            String model = request.getString("model");
            if (!model.equals(loadedModel)) {
                loadedModel = WhisperNative.initContext(new File(model));
            }
            reply.putLong("loadMs", SystemClock.elapsedRealtime() - loadStart);
            byte[] wav = FilesKt.readBytes(new File(request.getString("wav")));
            short[] pcm = new short[Math.max(0, (wav.length - 44) / 2)];
            if (pcm.length > 0) {
                ByteBuffer.wrap(wav, 44, pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            }
            String languages = request.getString("languages", "");
            reply.putString("raw", WhisperNative.fullTranscribe(loadedModel, pcm, languages.isEmpty() ? new String[0] : languages.split(","),
                    threads, request.getInt("audioCtx"), request.getInt("maxTokens")));
        } catch (Exception e) {
            reply.putString("error", String.valueOf(e.getMessage()));
        }
        reply.putString("systemInfo", WhisperNative.systemInfo(threads));
        Message answer = Message.obtain(null, 1);
        answer.arg1 = msg.arg1;
        answer.setData(reply);
        try {
            msg.replyTo.send(answer);
        } catch (RemoteException e) {
            Log.w("LORRILIO", "[STT][whisper] reply failed: " + e.getMessage());
        }
    }
}

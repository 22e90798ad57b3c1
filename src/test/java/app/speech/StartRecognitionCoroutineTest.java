/*
 * Drives RecognitionSession's recognition flow from Java and checks what it emits. collect
 * subscribes with a collector that records each item and hands every zzdr request straight back
 * through submit. It then appends the flow's completion result and waits up to 10 s for it. One
 * test has the hi-IN model downloaded and passes zzhk(1); the other points at a missing model
 * directory with zzhk(), where the flow ends in failure and MlKitRecognizer reports that the model
 * is not downloaded.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.options.SpeechOptions;

import com.google.android.gms.internal.mlkit_genai_speech.zzakm;
import com.google.android.gms.internal.mlkit_genai_speech.zzdr;
import com.google.android.gms.internal.mlkit_genai_speech.zzhk;
import com.google.android.gms.internal.mlkit_genai_speech.zzm;
import com.google.android.gms.internal.mlkit_genai_speech.zzy;

import common.MlKitRecognizer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speechengine.SpokenTones;

// Robolectric: coroutines outside the sandbox would load android.os.Build unshadowed for later tests.
@RunWith(RobolectricTestRunner.class)
public class StartRecognitionCoroutineTest {
    static List<Object> collect(RecognitionSession session) throws InterruptedException {
        List<Object> items = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        // The lambda serves as the collector's emit, and returning Unit.INSTANCE means it finished
        // without suspending.
        session.startRecognition().collect((item, continuation) -> {
            items.add(item);
            if (item instanceof zzdr) {
                // The request goes back through submit inside emit, so the session has it before
                // anything further is emitted.
                session.submit((zzdr) item);
            }
            return Unit.INSTANCE;
        }, new Continuation<Unit>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                // resumeWith receives the end of the flow, either Unit.INSTANCE or a
                // kotlin.Result.Failure, and stores it as the last item.
                items.add(result);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return items;
    }

    @Test
    public void theRequestGoesOutAndTheAudioComesBackAsText() throws Exception {
        RecognitionSession.modelDir = Files.createTempDirectory("models").toFile();
        // The model is downloaded into a fresh temporary directory, so the session finds hi-IN
        // installed.
        RecognitionSession.downloadModel("hi-IN");
        // The audio is synthesised from the phrase itself, so the expected transcript is the same
        // words.
        RecognitionSession session = new RecognitionSession(new SpeechOptions(new Locale("hi", "IN"), new zzhk(1)), SpokenTones.synthesize("mera number"));
        List<Object> items = collect(session);
        zzdr request = (zzdr) items.get(0);
        assertEquals(zzakm.AMBIENT_CONTINUOUS, request.config.mode);
        assertEquals("hi-IN", request.config.languageTag);
        assertEquals(zzm.RECOGNIZER_MODE_ONDEVICE_ONLY, request.config.placement);
        assertEquals("ondevice-asr/hi-IN", request.config.recognizerConfig);
        assertEquals(zzy.ALWAYS_ENFORCED, request.config.features.enforcement.enforcement);
        assertTrue(request.config.features.latency.enabled && request.config.features.zzcw.enabled && request.config.features.zzew.enabled);
        // Partial texts grow word by word, the final response repeats the whole phrase, and the
        // completion Unit comes fifth.
        assertEquals(new PartialTextResponse("mera"), items.get(1));
        assertEquals(new PartialTextResponse("mera number"), items.get(2));
        assertEquals(new FinalTextResponse("mera number"), items.get(3));
        assertEquals(Unit.INSTANCE, items.get(4));
    }

    @Test
    public void withoutFeatureOneOrAModelTheRequestDiffers() throws Exception {
        // "none" under a fresh temporary directory never exists, so no model can be found.
        RecognitionSession.modelDir = new File(Files.createTempDirectory("models").toFile(), "none");
        RecognitionSession session = new RecognitionSession(new SpeechOptions(Locale.US, new zzhk()), SpokenTones.synthesize("hello"));
        List<Object> items = collect(session);
        // With zzhk() built without an argument, the request has no enforcement block.
        assertNull(((zzdr) items.get(0)).config.features.enforcement);
        assertEquals("en-US", ((zzdr) items.get(0)).config.languageTag);
        // Instead of text items, the flow completes with a failure right after the request.
        assertTrue(items.get(1) instanceof kotlin.Result.Failure);
        short[] pcm = SpokenTones.synthesize("hello");
        // The recognizer takes 16-bit little-endian PCM bytes, so the samples are written through
        // a short view of a little-endian buffer.
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        MlKitRecognizer failed = new MlKitRecognizer(null).recognize(bytes.array(), "en-US", 5000);
        assertNull(failed.text);
        assertEquals("on-device model for en-US is not downloaded", failed.error);
    }
}

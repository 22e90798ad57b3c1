/*
 * Checks that SpeechModelDownloads fetches a requested language model in the background and takes
 * the language off pending whether the download works or fails. waitEmpty polls pending every 10
 * ms for up to 5 s before asserting that it is empty.
 */
package app.stt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.speech.RecognitionSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpeechModelDownloadsTest {
    static void waitEmpty(SpeechModelDownloads downloads) throws InterruptedException {
        for (int i = 0; i < 500 && !downloads.pending.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(downloads.pending.isEmpty());
    }

    @Test
    public void aModelIsDownloadedAndClearedFromPendingEitherWay() throws Exception {
        File dir = Files.createTempDirectory("models").toFile();
        RecognitionSession.modelDir = dir;
        SpeechModelDownloads downloads = new SpeechModelDownloads();
        downloads.request("ta-IN");
        waitEmpty(downloads);
        assertTrue(RecognitionSession.isModelInstalled("ta-IN"));
        // A place a model cannot be stored: the failure is logged and the language can be asked again.
        RecognitionSession.modelDir = new File(dir, "ta-IN.model");
        downloads.request("mr-IN");
        waitEmpty(downloads);
        assertFalse(RecognitionSession.isModelInstalled("mr-IN"));
        // The failure is logged under the LORRILIO tag, with the language in the message prefix.
        assertTrue(ShadowLog.getLogsForTag("LORRILIO").stream().anyMatch(l -> l.msg.equals("[STT][mlkit-mr-IN] model download failed: no model directory")));
    }
}

/*
 * Checks how PII models are loaded and accepted: the start-up load, installs through ModelRegistry
 * and PiiDetector.installModel, the numbered DispatchFunction kinds that validate or install
 * files, the parser's error messages, and ModelStore's choice of file. Model bytes come from
 * PiiDetectorTest's builders and are written into a TemporaryFolder, which JUnit deletes after
 * each test.
 */
package app.pii;

import static app.pii.PiiDetectorTest.askModel;
import static app.pii.PiiDetectorTest.model;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.flags.FlagSupplier;
import app.models.InstalledModel;
import app.models.ModelRegistry;
import app.tasks.DispatchFunction;

import java.io.File;
import java.nio.BufferUnderflowException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PII start-up and the model files. */
@RunWith(RobolectricTestRunner.class)
public class PiiModelsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File write(byte[] bytes) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), bytes);
        return f;
    }

    static byte[] refusalModel() {
        return model(2, 65536, List.of("REFUSE"), "nahi");
    }

    @Test
    public void startLoadsTablesAndTakesModelsFromTheRegistry() throws Exception {
        // RenvevexApplication.onCreate started PII; its pii-load thread loads the tables and starts the tick
        for (int i = 0; i < 100 && PiiDetector.scheduler == null; i++) Thread.sleep(100);
        // The loop above waits for at most 100 rounds of 100 ms, about 10 s, for the start-up
        // thread to set the scheduler.
        assertNotNull(PiiDetector.scheduler);
        assertEquals("9", Lexicon.lookup("Nau"));
        // lookup gives a digit string for a number word, but the Integer 2 for double.
        assertEquals(2, Lexicon.lookup("double"));

        PiiDetector.sttModel = null;
        ModelRegistry.install("pii-model", "3", write(askModel()));
        assertEquals(List.of("ASK_CONTACT"), PiiDetector.sttModel.labels);
        ModelRegistry.install("pii-refusal", "1", write(refusalModel()));
        assertEquals(List.of("REFUSE"), PiiDetector.hostModel.labels);
        PolicyRule refusal = PiiDetector.hostModel;
        // An ask model offered under the pii-refusal name is refused with this message, and the
        // refusal model already in place stays the same instance.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ModelRegistry.install("pii-refusal", "2", write(askModel())));
        assertTrue(e.getMessage().endsWith("is not a pii-refusal model"));
        assertSame(refusal, PiiDetector.hostModel);
    }

    @Test
    public void installModelTagsTheVersionAndParksAReplacementDuringACall() {
        byte[] bytes = askModel();
        PiiDetector.sttModel = null;
        // The version becomes the name, a hyphen and the CRC32 of the bytes in lowercase hex.
        PiiDetector.installModel("pii-v3", bytes);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        assertEquals("pii-v3-" + Long.toHexString(crc.getValue()), PiiDetector.modelVersion);
        PolicyRule first = PiiDetector.sttModel;
        // While the gate returns true, the new model is parked in pendingModel, whose second
        // element is the name, and sttModel is left as it was.
        PiiDetector.swapGate = () -> true;
        try {
            PiiDetector.installModel("pii-model", refusalModel());
            assertSame(first, PiiDetector.sttModel);
            assertEquals("pii-model", PiiDetector.pendingModel.getSecond());
            // a newer model installed after the call wins over the parked one
            PiiDetector.swapGate = () -> false;
            // With the gate false, this install applies at once; applyPendingModel afterwards
            // leaves the version at pii-v4, so the older parked model does not replace it.
            PiiDetector.installModel("pii-v4", bytes);
            PiiDetector.applyPendingModel();
            assertTrue(PiiDetector.modelVersion.startsWith("pii-v4-"));
        } finally {
            PiiDetector.swapGate = new FlagSupplier(7);
            PiiDetector.pendingModel = null;
        }
    }

    @Test
    public void dispatchKindsValidateAndInstallModelFiles() throws Exception {
        File ask = write(askModel());
        File refusal = write(refusalModel());
        // Kinds 24 and 26 answer with a Boolean: 24 accepts the ask file, and 26 accepts the
        // refusal file but answers FALSE, not an exception, for the ask file.
        assertEquals(Boolean.TRUE, new DispatchFunction(24).invoke(ask));
        assertEquals(Boolean.TRUE, new DispatchFunction(26).invoke(refusal));
        assertEquals(Boolean.FALSE, new DispatchFunction(26).invoke(ask));
        PiiDetector.sttModel = null;
        // Installing through kind 25 tags the version as the name, a space and the version, with
        // no CRC, and sets isReady.
        new DispatchFunction(25).invoke(new InstalledModel("pii-model", "5", ask));
        assertEquals("pii-model 5", PiiDetector.modelVersion);
        assertTrue(PiiDetector.isReady);
        new DispatchFunction(27).invoke(new InstalledModel("pii-refusal", "1", refusal));
        assertEquals(List.of("REFUSE"), PiiDetector.hostModel.labels);
    }

    @Test
    public void badModelFilesAreRefusedByTheCheckAndTheParser() throws Exception {
        byte[] magic = askModel();
        magic[0] = 'X';
        byte[] good = askModel();
        Object[][] cases = {
                {magic, "not a PII model file"},
                {model(3, 65536, List.of("A"), "x"), "unsupported PII model version 3"},
                {model(1, 100, List.of("A"), "x"), "model buckets 100 != features 65536"},
                {Arrays.copyOf(good, good.length + 3), "PII model file has 3 extra bytes"},
        };
        // The cases cover a bad magic byte, an unknown version, a bucket count other than 65 536
        // and three bytes appended to a valid file, which are counted in the message.
        for (Object[] c : cases) {
            File f = write((byte[]) c[0]);
            // The file check and the parser give the same message for each case.
            assertEquals(c[1], assertThrows(IllegalArgumentException.class, () -> new DispatchFunction(24).invoke(f)).getMessage());
            assertEquals(c[1], assertThrows(IllegalArgumentException.class, () -> new PolicyRule((byte[]) c[0])).getMessage());
        }
        // A file one byte short ends in a BufferUnderflowException from reading, not in one of the
        // messages above.
        byte[] truncated = Arrays.copyOf(good, good.length - 1);
        assertThrows(BufferUnderflowException.class, () -> new DispatchFunction(26).invoke(write(truncated)));
        assertThrows(BufferUnderflowException.class, () -> new PolicyRule(truncated));
    }

    @Test
    public void modelStoreOffersTheNewestValidFile() throws Exception {
        ModelStore store = new ModelStore(folder.getRoot(), new DispatchFunction(23));
        store.dir.mkdirs();
        Files.write(new File(store.dir, "pii-model-2.bin").toPath(), askModel());
        // A newer-numbered file that is not a valid model is passed over in favour of the valid
        // version 2.
        Files.write(new File(store.dir, "pii-model-7.bin").toPath(), new byte[]{1, 2, 3});
        InstalledModel active = store.activeModel();
        assertEquals("2", active.version);
        assertEquals("pii-model-2.bin", active.file.getName());
        // A store whose folder does not exist offers no model.
        assertFalse(new ModelStore(new File(folder.getRoot(), "none"), new DispatchFunction(23)).activeModel() != null);
    }
}

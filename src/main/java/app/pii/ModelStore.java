/*
 * The PII model files kept on the phone (also known as PiiSettings): files named
 * pii-model-<version>.bin in <filesDir>/pii_models. activeModel gives the highest version that
 * passes the model file check (DispatchFunction 24); a file that fails it is logged and skipped.
 */
package app.pii;

import app.models.InstalledModel;
import app.tasks.DispatchFunction;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModelStore {
    private static final Pattern NAME = Pattern.compile("pii-model-([0-9]+)\\.bin");

    public final File dir;
    public final DispatchFunction logger;

    public ModelStore(File filesDir, DispatchFunction logger) {
        this.dir = new File(filesDir, "pii_models");
        this.logger = logger;
    }

    public InstalledModel activeModel() {
        File[] files = dir.listFiles();
        if (files == null) return null;
        File best = null;
        int bestVersion = -1;
        for (File file : files) {
            Matcher m = NAME.matcher(file.getName());
            if (!m.matches() || Integer.parseInt(m.group(1)) <= bestVersion) continue;
            try {
                new DispatchFunction(24).invoke(file);
            } catch (Throwable e) {
                logger.invoke("[PII] skipped " + file.getName() + ": " + e);
                continue;
            }
            best = file;
            bestVersion = Integer.parseInt(m.group(1));
        }
        return best == null ? null : new InstalledModel("pii-model", String.valueOf(bestVersion), best);
    }
}

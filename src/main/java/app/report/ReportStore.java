/*
 * The moderation report store: where reports live (under filesDir), the app version they are
 * stamped with, and the logger for its warnings (DispatchFunction kind 11, tag MODERATION).
 */
package app.report;

import app.tasks.DispatchFunction;

import java.io.File;

public final class ReportStore {
    public final File dir;
    public final String appVersion;
    public final DispatchFunction logger;

    public ReportStore(File filesDir, String appVersion, DispatchFunction logger) {
        this.dir = new File(filesDir, "reports");
        this.appVersion = appVersion;
        this.logger = logger;
    }
}

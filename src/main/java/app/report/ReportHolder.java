/*
 * Holds the one moderation report store of the process; the holder is the lock it is created under.
 */
package app.report;

public final class ReportHolder {
    public static final ReportHolder INSTANCE = new ReportHolder();
    public static volatile ReportStore store;

    private ReportHolder() {
    }
}

/*
 * Runs the plugin's evidence jobs one at a time, in order (enqueue), and archives a finished call's
 * turn directory as call_archive/<dir>.zip, announcing it to Dart as "packaged".
 */
package app.lorrilio;

import android.util.Log;

import app.evidence.AtomicFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

public final class EvidenceArchiver {
    public final LorriLioPlugin plugin;
    public final File archiveDir;
    /**
     * One worker thread runs the jobs one after another, in the order they were enqueued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "lorrilio-evidence"));

    public EvidenceArchiver(LorriLioPlugin plugin, File archiveDir) {
        this.plugin = plugin;
        this.archiveDir = archiveDir;
    }

    public void enqueue(String label, Function0<?> job) {
        executor.execute(() -> {
            try {
                // A failing job is only logged under its label, so the jobs queued after it still
                // run.
                job.invoke();
            } catch (Throwable t) {
                Log.e("LORRILIO", "[LORRILIO] " + label + " failed", t);
            }
        });
    }

    public void archive(File dir) throws IOException {
        // Only plain files go into the archive; subdirectories are skipped. An empty or unlistable
        // directory writes nothing and announces nothing.
        File[] files = dir.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return;
        }
        // Sorting gives the zip a fixed entry order.
        java.util.Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(FilesKt.readBytes(file));
                zip.closeEntry();
            }
        }
        archiveDir.mkdirs();
        // The zip is built in memory and written in one atomic step. "packaged" is announced only
        // after the write succeeds, since a failure throws first.
        AtomicFileWriter.write(new File(archiveDir, dir.getName() + ".zip"), bytes.toByteArray());
        plugin.packaged(dir.getName());
    }
}

/*
 * Stands for media3's log tag holder (a static read left by the minifier in TaskDispatcher kind 13).
 */
package app.task;

final class LogTags {
    static String tag = "ExoPlayerImpl";

    private LogTags() {
    }
}

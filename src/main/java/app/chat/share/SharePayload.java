/*
 * What a call hands to a CallPart for scanning: the app's files directory (the call's frames are saved under it)
 * and the lookup of the call's video tracks by id (null while the track has not arrived).
 */
package app.chat.share;

import java.io.File;

import kotlin.jvm.functions.Function1;

import org.webrtc.VideoTrack;

public final class SharePayload {
    public final File filesDir;
    public final Function1<String, VideoTrack> tracks;

    public SharePayload(File filesDir, Function1<String, VideoTrack> tracks) {
        this.filesDir = filesDir;
        this.tracks = tracks;
    }
}

/*
 * Which camera a frame came from: HOST is this phone's own camera, USER the remote party's video.
 * The names are the side strings of detections, frame sidecars and evidence manifests.
 */
package app.chat.share;

public enum CameraSide {
    HOST,
    USER
}

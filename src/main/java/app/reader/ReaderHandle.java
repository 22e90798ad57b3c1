/*
 * What a ResourceSlot holds: an open engine client (an app.vision.Reader) that can be closed to free it.
 */
package app.reader;

public interface ReaderHandle {
    void close();
}

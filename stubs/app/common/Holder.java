/*
 * Stands for a library inner class's reference to its outer object (media3's audio-sink listener
 * to its renderer, the HLS playlist listener to its tracker's source).
 */
package app.common;

public final class Holder {
    public final Object target;

    public Holder(Object target) {
        this.target = target;
    }
}

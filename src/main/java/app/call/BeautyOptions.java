/*
 * The beauty filter's settings for one track, from the Dart call: smoothing and whitening, each
 * 0..1.
 */
package app.call;

public final class BeautyOptions {
    public final float smoothing;
    public final float whitening;

    public BeautyOptions(float smoothing, float whitening) {
        this.smoothing = smoothing;
        this.whitening = whitening;
    }
}

/*
 * One OCR line of a camera frame as a box in fractions (0..1) of the upright frame, with the engine's confidence,
 * the measured legibility (confidence) and prominence (strength), and the person-mask shares found around it
 * (-1 while no mask was applied): background not excluded, clothes, and body skin near the box.
 */
package app.pii;

public final class TextBox {
    public final String text;
    public final float ocrConfidence;
    public final float top;
    public final float bottom;
    public final float left;
    public final float right;
    public final float confidence;
    public final float strength;
    public final float freeShare;
    public final float clothesShare;
    public final float skinNearShare;

    public TextBox(String text, float ocrConfidence, float top, float bottom, float left, float right,
                   float confidence, float strength, float freeShare, float clothesShare, float skinNearShare) {
        this.text = text;
        this.ocrConfidence = ocrConfidence;
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.confidence = confidence;
        this.strength = strength;
        this.freeShare = freeShare;
        this.clothesShare = clothesShare;
        this.skinNearShare = skinNearShare;
    }

    /** The measured confidence, lowered by the share of clothes under the box (print on a shirt). */
    public float score() {
        return clothesShare >= 0f ? confidence * (1f - clothesShare) : confidence;
    }

    /**
     * A copy with new mask shares. Bit 0 of keepMask keeps the text of base (a null text keeps it too); the
     * other fields of the first eight always come from base.
     */
    public static TextBox copyWith(TextBox base, String text, float freeShare, float clothesShare, float skinNearShare, int keepMask) {
        String newText = (keepMask & 1) != 0 || text == null ? base.text : text;
        return new TextBox(newText, base.ocrConfidence, base.top, base.bottom, base.left, base.right,
                base.confidence, base.strength, freeShare, clothesShare, skinNearShare);
    }

    @Override
    public String toString() {
        return "TextBox(" + text + ", conf=" + confidence + ", strength=" + strength + ", score=" + score() + ")";
    }
}

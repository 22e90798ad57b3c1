/*
 * API 31+ picture-in-picture settings: auto-enter when the user leaves the call screen, and
 * seamless resize for the call video.
 */
package pip;

import android.app.PictureInPictureParams;

public final class AutoEnterPip {
    public static void setAutoEnterEnabled(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setAutoEnterEnabled(enabled);
    }

    public static void applyApi31Defaults(PictureInPictureParams.Builder builder) {
        builder.setSeamlessResizeEnabled(true);
    }
}

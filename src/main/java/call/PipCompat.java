/*
 * Picture-in-picture calls of API 26+ kept apart from MainActivity: the params builder, its aspect
 * ratio, actions and source rect, the three PiP buttons (mute toggle, audio route, end call) and
 * entering PiP with given params.
 */
package call;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.util.Rational;

import java.util.List;

public final class PipCompat {
    public static PictureInPictureParams.Builder createBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void setAspectRatio(PictureInPictureParams.Builder builder, Rational ratio) {
        builder.setAspectRatio(ratio);
    }

    /** Nothing needs preparing before a RemoteAction is built. */
    public static void prepareRemoteAction() {
    }

    public static RemoteAction createMuteAction(Icon icon, String title, String description, PendingIntent intent) {
        return new RemoteAction(icon, title, description, intent);
    }

    public static RemoteAction createSpeakerAction(Icon icon, String label, PendingIntent intent) {
        return new RemoteAction(icon, label, label, intent);
    }

    public static RemoteAction createEndCallAction(Icon icon, PendingIntent intent) {
        return new RemoteAction(icon, "End call", "End call", intent);
    }

    public static void setActions(PictureInPictureParams.Builder builder, List actions) {
        builder.setActions((List<RemoteAction>) actions);
    }

    public static void setSourceRectHint(PictureInPictureParams.Builder builder, Rect rect) {
        builder.setSourceRectHint(rect);
    }

    public static void enterPictureInPicture(Activity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }
}

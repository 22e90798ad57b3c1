/*
 * MainActivity's name for the custom-ringtone channel handler; all of it is RingtoneBridge.
 */
package call;

import android.app.Activity;

import app.call.RingtoneBridge;
import flutter.MethodChannel;

public class IntentChannelHandler extends RingtoneBridge {
    public IntentChannelHandler(Activity activity, MethodChannel channel) {
        super(activity, channel);
    }
}

/*
 * Gives BaseActivityHost a final, concrete subclass. Its only constructor passes the context,
 * activity, recognizer options and the route and lifecycle callbacks straight to the base class,
 * and it adds no behaviour of its own.
 */
package app.common;

import android.app.Activity;
import android.content.Context;

import app.callbacks.LifecycleCallbacks;
import app.callbacks.RouteCallbacks;
import app.host.BaseActivityHost;
import app.recognizer.RecognizerOptions;

public final class ActivityHost extends BaseActivityHost {
    public ActivityHost(Context context, Activity activity, RecognizerOptions recognizerOptions, RouteCallbacks routeCallbacks, LifecycleCallbacks lifecycleCallbacks) {
        super(context, activity, recognizerOptions, routeCallbacks, lifecycleCallbacks);
    }
}

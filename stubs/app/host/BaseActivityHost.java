/*
 * Stands for a plugin's activity host: it keeps the application context, the activity, the
 * options and the route callbacks, and registers the lifecycle callbacks with the activity's
 * application so they see its lifecycle.
 */
package app.host;

import android.app.Activity;
import android.content.Context;

import app.callbacks.LifecycleCallbacks;
import app.callbacks.RouteCallbacks;
import app.recognizer.RecognizerOptions;

public class BaseActivityHost {
    public final Context context;
    public final Activity activity;
    public final RecognizerOptions options;
    public final RouteCallbacks routeCallbacks;
    public final LifecycleCallbacks lifecycleCallbacks;

    public BaseActivityHost(Context context, Activity activity, RecognizerOptions options, RouteCallbacks routeCallbacks, LifecycleCallbacks lifecycleCallbacks) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.activity = activity;
        this.options = options;
        this.routeCallbacks = routeCallbacks;
        this.lifecycleCallbacks = lifecycleCallbacks;
        if (lifecycleCallbacks != null && activity.getApplication() != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}

/*
 * Stands for the lifecycle callbacks of a plugin's activity host: the activity lifecycle events of
 * the application the host's activity belongs to.
 */
package app.callbacks;

import android.app.Application;

public interface LifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
}

/*
 * Logs the result of a keyguard dismiss request made for a call. It writes an info line on
 * success, and warnings when the dismiss is cancelled or fails. It changes no state.
 */
package app.call;

import android.app.KeyguardManager;
import android.util.Log;

public final class KeyguardDismissListener extends KeyguardManager.KeyguardDismissCallback {
    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public void onDismissSucceeded() {
        Log.i("MainActivity", "Keyguard dismissed for call");
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public void onDismissCancelled() {
        Log.w("MainActivity", "Keyguard dismiss CANCELLED for call");
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public void onDismissError() {
        Log.w("MainActivity", "Keyguard dismiss ERROR for call");
    }
}

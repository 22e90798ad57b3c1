/*
 * Stands for androidx-core's ResourcesCompat.FontCallback: told when a requested font is ready.
 */
package app.fonts;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void onTypefaceReady(Typeface typeface);
}

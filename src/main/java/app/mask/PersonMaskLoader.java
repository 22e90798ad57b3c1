/*
 * Loads the person-segmentation model from a .tflite file into a PersonMask; null when the file cannot be
 * loaded. Its one instance, PersonMask.loaderLock, is the lock for loading, swapping and freeing the mask.
 */
package app.mask;

import app.pii.PersonMask;

import android.util.Log;

import java.io.File;

import org.tensorflow.lite.Interpreter;

public final class PersonMaskLoader {
    public static PersonMask load(File file) {
        try {
            return new PersonMask(new Interpreter(file));
        } catch (Throwable t) {
            Log.w("PII", "[PII] person mask " + file.getName() + " failed to load: " + t.getMessage());
            return null;
        }
    }
}

/*
 * Says which ringtone the ringer plays. preference reads the "selected" choice from the
 * peppy_ringtone preferences (written when a custom ringtone is imported); uri gives the saved
 * custom file for "custom" when it exists, else the device's default ringtone.
 */
package app.evidence;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

public final class RingtoneSource {
    public static String preference(Context context) {
        return context.getSharedPreferences("peppy_ringtone", Context.MODE_PRIVATE).getString("selected", "default");
    }

    public static Uri uri(Context context, String preference) {
        File custom = new File(new File(context.getFilesDir(), "ringtones"), "custom_ringtone");
        if ("custom".equals(preference) && custom.isFile()) {
            return Uri.fromFile(custom);
        }
        return Settings.System.DEFAULT_RINGTONE_URI;
    }
}

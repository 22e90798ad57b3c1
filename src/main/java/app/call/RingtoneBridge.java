/*
 * The custom-ringtone channel handler. "importCustom" opens the system picker for an audio file
 * (request 21065, answered in MainActivity.onActivityResult) and keeps the call's result pending;
 * the picked file is then copied and checked on this bridge's worker thread (PiiTaskRunner kinds
 * 7 and 8), which answer {ok, name} or error(reason). release frees the channel and the thread.
 */
package app.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.OpenableColumns;

import java.util.LinkedHashMap;
import java.util.Map;

import call.CallResult;
import flutter.MethodCall;
import flutter.MethodCallHandler;
import flutter.MethodChannel;

public class RingtoneBridge implements MethodCallHandler {
    public final Context context;
    public final HandlerThread thread = new HandlerThread("ringtone-import");
    public final Handler handler;
    public CallResult pendingResult;
    public MethodChannel channel;

    public RingtoneBridge(Activity activity, MethodChannel channel) {
        this.context = activity;
        this.channel = channel;
        thread.start();
        this.handler = new Handler(thread.getLooper());
        channel.setMethodCallHandler(this);
    }

    public static Map error(String reason) {
        Map map = new LinkedHashMap();
        map.put("ok", Boolean.FALSE);
        map.put("reason", reason);
        return map;
    }

    @Override
    public void onMethodCall(MethodCall call, b7.q result) {
        if (!"importCustom".equals(call.method)) {
            result.notImplemented();
            return;
        }
        if (pendingResult != null) {
            result.success(error("busy"));
            return;
        }
        pendingResult = result;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
            ((Activity) context).startActivityForResult(intent, 21065);
        } catch (Throwable e) {
            pendingResult = null;
            result.success(error("failed"));
        }
    }

    /** The picked document's display name, else the last segment of its uri. */
    public String displayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "custom";
    }

    public void release() {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        pendingResult = null;
        thread.quitSafely();
    }
}

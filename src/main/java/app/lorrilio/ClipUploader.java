/*
 * Hands finished turns and finished calls on. onTurnText screens the turn's text for personal data
 * (PiiDetector.inspect as an STT line of the call) and queues the turn; onCallDone queues the
 * call's completion. flush sends the queue to Dart ("upload", a list of maps) while active, that
 * is while the plugin's channel is attached; otherwise the items wait for the next flush.
 */
package app.lorrilio;

import android.util.Log;

import app.pii.PiiDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public final class ClipUploader {
    public final LorriLioPlugin plugin;
    public volatile boolean active;
    public final ConcurrentLinkedQueue<Map<String, Object>> queue = new ConcurrentLinkedQueue<>();

    public ClipUploader(LorriLioPlugin plugin) {
        this.plugin = plugin;
    }

    public void onTurnText(JSONObject turn) {
        String text = turn.optString("text");
        String callId = turn.optString("callId");
        long startedAt = turn.optLong("sessionStartEpochMs") + turn.optLong("startMs");
        String side = "LOCAL".equals(turn.optString("speaker")) ? "HOST" : "USER";
        if (!text.trim().isEmpty() && !callId.isEmpty()) {
            PiiDetector.inspect(side, "STT", text, callId, startedAt);
        }
        Map<String, Object> item = new HashMap<>();
        item.put("type", "turn");
        item.put("callId", callId);
        item.put("speaker", side);
        item.put("startedAt", startedAt);
        item.put("engine", turn.optString("engine"));
        item.put("text", text);
        queue.add(item);
        if (active) {
            flush();
        }
    }

    public void onCallDone(String callDirName) {
        Map<String, Object> item = new HashMap<>();
        item.put("type", "callDone");
        item.put("callDir", callDirName);
        queue.add(item);
        flush();
    }

    public void flush() {
        b7.r_2 channel = active ? plugin.channel : null;
        if (channel == null) {
            return;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> item;
        while ((item = queue.poll()) != null) {
            items.add(item);
        }
        if (!items.isEmpty()) {
            Log.i("LORRILIO", "[LORRILIO] upload: " + items.size() + " item(s)");
            plugin.mainHandler.post(() -> channel.a("upload", items, null));
        }
    }
}

/*
 * Stands for Flutter's RestorationChannel (minified C2.e_2): a(data) pushes the saved UI state to
 * the framework on "flutter/restoration"; the answer is an app.call.ChannelResultHandler of kind 1,
 * which keeps the data in d once the framework accepts it.
 */
package C2;

import app.call.ChannelResultHandler;
import flutter.FlutterEngine;
import flutter.MethodChannel;

import java.util.HashMap;

public final class e_2 {
    public byte[] d;
    public final MethodChannel channel;

    public e_2(FlutterEngine engine) {
        this.channel = new MethodChannel(engine, "flutter/restoration");
    }

    public void a(byte[] data) {
        HashMap<String, Object> state = new HashMap<>();
        state.put("enabled", Boolean.TRUE);
        state.put("data", data);
        channel.invokeMethod("push", state, new ChannelResultHandler(1, this, data));
    }
}

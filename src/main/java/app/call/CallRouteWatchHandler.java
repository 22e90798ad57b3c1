/*
 * Implements the communication-device listener through a dynamic proxy, forwarding each route
 * change to the emitter's sink as an integer device type. Object methods are answered by identity,
 * so the proxy behaves consistently wherever it is compared or hashed.
 */
package app.call;

import android.media.AudioDeviceInfo;
import android.util.Log;

import channel.EventSink;
import messaging.MessageSender;
import util.ArgUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * CommunicationDeviceChangedListener dynamic proxy.
 *
 * Handles Object-level methods (toString/hashCode/equals) and
 * onCommunicationDeviceChanged. Pushes the new device type to the event sink;
 * casts the AudioDeviceInfo arg (if any) and reads its getType() (-1 when null).
 */
public final class CallRouteWatchHandler implements InvocationHandler {

    private static final String TAG = "CallRouteWatch";

    public final MessageSender emitter;

    public CallRouteWatchHandler(MessageSender emitter) {
        this.emitter = emitter;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "onCommunicationDeviceChanged": {
                // A first argument that is not an AudioDeviceInfo, null included, leaves type at
                // -1, and that value is still emitted.
                Object deviceInfo = args != null ? ArgUtils.argAt(0, args) : null;
                int type = -1;
                if (deviceInfo instanceof AudioDeviceInfo) {
                    AudioDeviceInfo dev = (AudioDeviceInfo) deviceInfo;
                    type = dev.getType();
                }
                Log.i(TAG, "communication device changed → type=" + type);
                try {
                    // The sink is read on every call. When it is null the change is only logged,
                    // and a failing emit is logged rather than thrown back to the caller.
                    EventSink emitterSink = emitter.sink;
                    if (emitterSink != null) {
                        emitterSink.success(type);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "sink emit failed: " + t);
                }
                return null;
            }
            case "hashCode":
                // Identity hash and reference equality keep hashCode consistent with equals for
                // the proxy.
                return System.identityHashCode(proxy);
            case "equals": {
                Object other = args != null ? ArgUtils.argAt(0, args) : null;
                return proxy == other;
            }
            case "toString":
                return "CallRouteWatchBridge.CommDeviceListenerProxy";
            // Unknown methods return null, which only suits void methods; for a primitive return
            // type the proxy call would throw.
            default:
                return null;
        }
    }
}

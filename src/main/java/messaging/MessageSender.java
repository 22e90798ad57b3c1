/*
 * The call-route event stream: while Dart listens (API 31+), a CallRouteWatchHandler proxy is
 * registered as the AudioManager's communication-device listener and sends each new device type
 * to the sink. onCancel unregisters it.
 */
package messaging;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Proxy;

import app.call.CallRouteWatchHandler;
import channel.EventSink;

/**
 * Streams audio-route changes to Dart through the event sink it registers for on its channel.
 */
public class MessageSender implements b7.j_2.StreamHandler {
    public Context context;
    public b7.j_2 streamChannel;
    /**
     * Volatile so that the sink set or cleared here is seen by the listener callbacks running on
     * the main executor.
     */
    public volatile EventSink sink;
    /** The registered listener proxy, or null. */
    public Object listener;

    public MessageSender(Context context, b7.j_2 streamChannel) {
        this.context = context;
        this.streamChannel = streamChannel;
        streamChannel.a(this);
    }

    @Override
    public void onListen(Object arguments, EventSink sink) {
        this.sink = sink;
        // The sink is kept even below API 31, where nothing is ever sent; a non-null listener
        // stops a repeated onListen from registering twice.
        if (Build.VERSION.SDK_INT < 31 || listener != null) {
            return;
        }
        // The listener interface only exists from API 31, so a dynamic proxy forwards its calls to
        // CallRouteWatchHandler, which receives this object.
        AudioManager.OnCommunicationDeviceChangedListener proxy = (AudioManager.OnCommunicationDeviceChangedListener) Proxy.newProxyInstance(
                AudioManager.OnCommunicationDeviceChangedListener.class.getClassLoader(),
                new Class[]{AudioManager.OnCommunicationDeviceChangedListener.class},
                new CallRouteWatchHandler(this));
        // Set before registration, so if registration fails the field stays set and later onListen
        // calls do not retry until onCancel clears it.
        listener = proxy;
        try {
            context.getSystemService(AudioManager.class).addOnCommunicationDeviceChangedListener(context.getMainExecutor(), proxy);
        } catch (Throwable e) {
            Log.w("CallRouteWatch", "listener registration failed: " + e);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
        Object registered = listener;
        // Swapping the field to null before removing makes a second onCancel do nothing.
        listener = null;
        if (registered != null && Build.VERSION.SDK_INT >= 31) {
            try {
                // Any failure while unregistering is ignored; the field is already cleared.
                context.getSystemService(AudioManager.class).removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) registered);
            } catch (Throwable e) {
            }
        }
    }
}

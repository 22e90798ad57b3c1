/*
 * Stands for FlutterFire messaging's background service as TaskDispatcher kind 5 uses it: M is its
 * FlutterBackgroundExecutor, whose q(intent, latch) (executeDartCallbackInBackgroundIsolate) hands
 * the message's extras to the Dart background handler on the background channel
 * ("MessagingBackground#onMessage") and counts the latch down once Dart has answered; with no Dart
 * handler registered (channel null) the message is dropped with a log line and the latch released.
 */
package io.flutter.plugins.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class FlutterFirebaseMessagingBackgroundService {
    /** FlutterBackgroundExecutor */
    public static final class BackgroundExecutor {
        public volatile flutter.MethodChannel channel;

        public void q(Intent intent, CountDownLatch latch) {
            flutter.MethodChannel backgroundChannel = channel;
            if (backgroundChannel == null) {
                Log.w("FLTFireBGExecutor", "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.");
                if (latch != null) {
                    latch.countDown();
                }
                return;
            }
            Map<String, Object> message = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    message.put(key, String.valueOf(extras.get(key)));
                }
            }
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("message", message);
            backgroundChannel.invokeMethod("MessagingBackground#onMessage", arguments, new b7.q() {
                @Override
                public void success(Object result) {
                    release();
                }

                @Override
                public void error(String code, String text, Object details) {
                    Log.e("FLTFireBGExecutor", "Dart background handler failed: " + code + " " + text);
                    release();
                }

                @Override
                public void notImplemented() {
                    release();
                }

                private void release() {
                    if (latch != null) {
                        latch.countDown();
                    }
                }
            });
        }
    }

    public static final BackgroundExecutor M = new BackgroundExecutor();

    private FlutterFirebaseMessagingBackgroundService() {
    }
}

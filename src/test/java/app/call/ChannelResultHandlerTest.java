/*
 * Builds MainActivity under Robolectric and plays the Dart side of its channels through the test
 * FlutterEngine. One test sends method calls to the pip channel and reads the reply envelopes. The
 * other answers the restoration push with success or an error and checks whether the engine keeps
 * the bytes.
 */
package app.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import flutter.FlutterEngine;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renvevex.com.android.MainActivity;

/** ChannelResultHandler kinds 2 (replies to Dart's calls) and 1 (restoration data), played from the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class ChannelResultHandlerTest {
    @Test
    public void repliesToDartCallsAsSuccessErrorOrNull() {
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).create().get().flutterEngine;

        FlutterEngine.Reply supported = engine.deliver("renvevex.com.android/pip", "isPipSupported", null);
        assertTrue(supported.done);
        assertEquals(Boolean.TRUE, supported.result());

        // "isMuted" with a String argument comes back as an error envelope with code "bad_args";
        // an unknown method is marked notImplemented and carries no envelope at all.
        FlutterEngine.Reply badArgs = engine.deliver("renvevex.com.android/pip", "isMuted", "yes");
        assertTrue(badArgs.envelope.isError);
        assertEquals("bad_args", badArgs.envelope.errorCode);

        FlutterEngine.Reply unknown = engine.deliver("renvevex.com.android/pip", "noSuchMethod", null);
        assertTrue(unknown.done && unknown.notImplemented);
        assertNull(unknown.envelope);
    }

    @Test
    public void restorationDataIsKeptOnlyWhenTheFrameworkAcceptsIt() {
        byte[] data = {7, 8, 9};
        // Each pass builds a fresh activity from a saved Bundle holding the bytes under
        // "framework". The push to "flutter/restoration" carries them as "data"; only a success
        // reply stores them in restorationChannel.d, while an error leaves it null.
        for (boolean accept : new boolean[] {false, true}) {
            Bundle saved = new Bundle();
            saved.putByteArray("framework", data);
            FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).create(saved).get().flutterEngine;
            FlutterEngine.DartCall push = engine.callsToDart("flutter/restoration", "push").get(0);
            assertArrayEquals(data, (byte[]) ((Map) push.arguments).get("data"));
            if (accept) {
                push.success(null);
                assertArrayEquals(data, engine.restorationChannel.d);
            } else {
                push.error("busy", "framework not ready", null);
                assertNull(engine.restorationChannel.d);
            }
        }
    }
}

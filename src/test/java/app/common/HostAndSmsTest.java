/*
 * Robolectric tests for two adapters. SmsRetrieverCallbackStub is driven by raw Binder
 * transactions built by result and is expected to pass a success Status to onResult and a failure
 * to onError; ActivityHost, built on a live activity, is expected to forward that activity's
 * lifecycle events to its LifecycleCallbacks and keep the Application as its context.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.BadParcelableException;
import android.os.Parcel;

import app.callbacks.LifecycleCallbacks;
import app.recognizer.RecognizerOptions;
import app.sms.SmsRetrieverCallback;

import com.google.android.gms.common.api.Status;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HostAndSmsTest {
    static final String DESCRIPTOR = "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverResultCallback";

    /**
     * Builds a transaction-1 request: interface token, a 1 marking a non-null parcelable, the
     * Status, and optionally one trailing int; the position is rewound to 0 so the stub reads from
     * the start.
     */
    static Parcel result(Status status, boolean extraInt) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(1);
        status.writeToParcel(data, 0);
        if (extraInt) data.writeInt(7);
        data.setDataPosition(0);
        return data;
    }

    @Test
    public void smsRetrieverResultsReachTheCallback() throws Exception {
        List<String> seen = new ArrayList<>();
        SmsRetrieverCallbackStub stub = new SmsRetrieverCallbackStub(new SmsRetrieverCallback() {
            public void onResult(Object result) {
                seen.add("result " + result);
            }

            public void onError(Exception error) {
                seen.add("error " + error.getMessage());
            }
        });
        // Code 0 reaches onResult with null; code 16 reaches onError with the code and message
        // joined as "16: cancelled".
        assertTrue(stub.transact(1, result(new Status(0, null), false), Parcel.obtain(), 0));
        assertTrue(stub.transact(1, result(new Status(16, "cancelled"), false), Parcel.obtain(), 0));
        assertEquals(List.of("result null", "error 16: cancelled"), seen);
        Parcel reply = Parcel.obtain();
        // With the trailing int the reply carries a BadParcelableException and the callback is not
        // called.
        stub.transact(1, result(new Status(0, null), true), reply, 0);
        reply.setDataPosition(0);
        assertThrows(BadParcelableException.class, reply::readException);
        // Any other transaction code is refused with false and reaches neither method.
        assertFalse(stub.transact(2, result(new Status(0, null), false), Parcel.obtain(), 0));
        assertEquals(2, seen.size());
    }

    @Test
    public void activityHostSeesItsActivityLifecycle() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        List<String> events = new ArrayList<>();
        LifecycleCallbacks callbacks = (LifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LifecycleCallbacks.class}, (proxy, method, args) -> events.add(method.getName()) ? null : null);
        ActivityHost host = new ActivityHost(activity, activity, new RecognizerOptions(), null, callbacks);
        controller.start().resume();
        assertSame(activity.getApplication(), host.context);
        assertTrue(events.containsAll(List.of("onActivityStarted", "onActivityResumed")));
    }
}

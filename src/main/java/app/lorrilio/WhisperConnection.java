/*
 * The client side of WhisperService (the ":stt" process). It holds the bound Messenger, matches
 * replies to requests by id (arg1) through pending, and when the service dies it releases every
 * waiting request without a reply, which TurnTranscriber counts as a whisper crash.
 */
package app.lorrilio;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

/**
 * Shared by transcriber threads and binder callbacks, so the fields that change are volatile or
 * concurrent.
 */
public final class WhisperConnection {
    public final Context context;
    public final WhisperHealth health;
    /**
     * Null until connected, and null again after the service is lost or disconnect runs.
     */
    public volatile Messenger service;
    public volatile boolean bound;
    /**
     * Released once per binding when the service connects; disconnect installs a fresh one, so the
     * next binding starts closed again.
     */
    public volatile CountDownLatch connected = new CountDownLatch(1);
    /**
     * Source of the arg1 ids used as keys in pending.
     */
    public final AtomicInteger nextRequestId = new AtomicInteger();
    /**
     * For each request, a latch that opens on reply or loss, plus the reply Bundle, which stays
     * null when the service dies first.
     */
    public final ConcurrentHashMap<Integer, Pair<CountDownLatch, AtomicReference<Bundle>>> pending = new ConcurrentHashMap<>();
    public final Messenger replyMessenger;
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The Messenger is set before linkToDeath; if the binder is already dead, serviceLost
            // clears it again and the latch stays closed.
            service = new Messenger(binder);
            try {
                binder.linkToDeath(WhisperConnection.this::serviceLost, 0);
            } catch (RemoteException e) {
                serviceLost();
                return;
            }
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceLost();
        }
    };

    public WhisperConnection(Context context, WhisperHealth health) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.health = health;
        // Replies are handled on their own daemon thread, so they arrive even while a requesting
        // thread blocks on its latch.
        HandlerThread replies = new HandlerThread("whisper-replies");
        replies.setDaemon(true);
        replies.start();
        this.replyMessenger = new Messenger(new Handler(replies.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Removing the entry means each id is answered once; a reply that arrives after
                // serviceLost released it finds nothing and is dropped.
                Pair<CountDownLatch, AtomicReference<Bundle>> waiting = pending.remove(msg.arg1);
                if (waiting != null) {
                    // The Bundle is stored before the latch opens, so a released waiter can read
                    // it.
                    waiting.getSecond().set(msg.getData());
                    waiting.getFirst().countDown();
                }
            }
        });
    }

    // The process died: every waiting request ends without a reply.
    void serviceLost() {
        service = null;
        // The reply thread may remove an id at the same time, and the null check skips ids it
        // already answered.
        for (Integer id : pending.keySet()) {
            Pair<CountDownLatch, AtomicReference<Bundle>> waiting = pending.remove(id);
            if (waiting != null) {
                waiting.getFirst().countDown();
            }
        }
    }

    public void disconnect() {
        // unbindService throws IllegalArgumentException for a connection that is not registered,
        // and that is caught here.
        if (bound) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // Already unbound.
            }
        }
        bound = false;
        service = null;
        // A new latch, so the next connection is awaited instead of passing through the old,
        // already opened one.
        connected = new CountDownLatch(1);
    }
}

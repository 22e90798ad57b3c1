/*
 * Runs one deferred action, picked by an integer kind, on two untyped arguments, so one Runnable
 * class can be posted to handlers, executors or threads for many unrelated jobs. The constructor
 * only stores the kind and the two arguments. run() switches on the kind, casts both arguments to
 * the types that kind expects and performs the action. The actions include reporting media
 * metrics, completing channel replies, classifying the active network, applying player playback
 * updates, refreshing the camera list and driving an audio recording loop. No state is kept
 * between runs beyond what the argument objects hold. A caller must pair each kind with arguments
 * of exactly the expected types, or the cast throws ClassCastException.
 */
package app.task;

import app.audio.AudioComponent;
import app.audio.AudioEventInfo;
import app.audio.AudioEventTask;

import app.camera.CameraController;
import app.camera.CaptureCallbacks;
import app.camera.CaptureResultListener;
import app.camera.SessionController;
import app.camera.SessionRequest;

import app.cameramanager.CameraAccessFailure;
import app.cameramanager.CameraLister;

import app.cameras.CameraIdentifier;
import app.cameras.CameraPresenceSource;
import app.cameras.ImageOutput;
import app.cameras.SourceError;

import app.channels.MessageChannel;
import app.channels.MessageCodec;


import app.common.Holder;

import app.completion.TaskCompletion;

import app.core.AppInstance;

import app.encoder.AudioEncoder;

import app.encoding.EncoderFactory;

import app.events.EventDispatcher;

import app.fonts.TypefaceCallback;

import app.futures.ResultCompleter;

import app.holders.ValueHolder;

import app.listeners.RecordingListener;

import app.media.MediaTimeline;
import app.media.PeriodInfo;

import app.messages.MessageSender;

import app.messaging.ReplyHolder;

import app.metrics.AnalyticsCollector;
import app.metrics.EventAction;
import app.metrics.MetricsListener;

import app.options.PendingReply;

import app.player.CompositeTimeline;
import app.player.Counters;
import app.player.PlaybackInfo;
import app.player.PlayerImpl;
import app.player.PlayerListener;
import app.player.StateTransform;

import app.playlist.PlaylistItem;
import app.playlist.PlaylistSource;
import app.playlist.PlaylistTracker;

import app.plugin.InstanceTracker;
import app.plugin.RecordingSession;

import app.receivers.BroadcastHandler;

import app.recording.AudioCapture;
import app.recording.RecordConfig;
import app.recording.RecordState;

import app.registry.AppRegistry;

import app.replies.ReplyAdapter;

import app.pii.ResultBuilder;

import app.shared.InstanceHolder;
import app.shared.PlaybackInfoUpdate;

import app.source.MediaPeriodKey;

import app.state.StateHolder;

import app.streaming.PlaylistBundle;

import app.usecase.ErrorInfo;
import app.usecase.ErrorListener;
import app.usecase.UseCaseAttachInfo;

import call.CallResult;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import app.webview.JsChannelProxy;
import app.webview.WebViewApi;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageWriter;
import android.media.MediaFormat;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one of several small deferred actions, chosen by {@code taskKind},
 * on the two objects it was created with.
 */
public final class TaskDispatcher implements Runnable {
    /**
     * Selects the branch in run(): kinds 0 to 28 have their own case, and any other value falls to
     * the default error-reporting branch.
     */
    public final int taskKind;
    /**
     * Untyped so one class can serve every kind; run() casts it to the receiver or owner type the
     * kind expects.
     */
    public final Object firstArg;
    /**
     * The companion argument, cast per kind to an event, context, latch, callback or value,
     * depending on taskKind.
     */
    public final Object secondArg;

    /**
     * Only stores its inputs and does no validation, so a wrong kind or argument type shows up
     * only when run() executes.
     */
    public TaskDispatcher(int kind, Object first, Object second) {
        taskKind = kind;
        firstArg = first;
        secondArg = second;
    }

    /**
     * Every case returns right after its action, so exactly one branch runs per call. Exceptions
     * from a branch escape to the caller's thread unless that branch catches them.
     */
    @Override
    public final void run() {
        // state, reportDiscontinuity and index are declared once here and used only by cases 2, 6 and 22. Their
        // starting values (2, true, 0) are defaults that those cases rely on when no branch
        // overwrites them.
        int kind = this.taskKind;
        int state = 2;
        boolean reportDiscontinuity = true;
        int index = 0;
        switch (kind) {
            case 0:
                {
                    StateHolder holder = (StateHolder) firstArg;
                    // The transformed state is written back to the holder before the thread check,
                    // so the stored state changes even when the callback is never delivered.
                    Object newState = holder.state = ((StateTransform) secondArg).transform(holder.state);
                    StateUpdateTask updateTask = new StateUpdateTask(holder, newState, 1);
                    HandlerWrapper dispatcher = (HandlerWrapper) holder.handlerWrapper;
                    // Posts only while the handler's looper thread is alive. If that thread has
                    // ended, the update is silently dropped instead of being posted to a dead
                    // queue.
                    if (dispatcher.handler.getLooper().getThread().isAlive()) {
                        dispatcher.post(updateTask);
                    }
                    return;
                }
            case 1:
                {
                    NetworkMonitor monitor = (NetworkMonitor) firstArg;
                    Context context = (Context) secondArg;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    // Every run of this kind registers a new receiver for connectivity changes.
                    // Each registration stays active until it is unregistered with the same
                    // receiver object.
                    context.registerReceiver(new BroadcastHandler(monitor, 2), filter);
                    return;
                }
            case 2:
                {
                    BroadcastHandler receiver = (BroadcastHandler) firstArg;
                    Context context = (Context) secondArg;
                    NetworkMonitor monitor = (NetworkMonitor) receiver.target;
                    // The code below turns getType() and getSubtype() into one code. A missing
                    // ConnectivityManager, a SecurityException or a subtype of 20 below SDK 29 all
                    // reach state = 0. No connection gives 1. Type 1 keeps the default 2. Types 6
                    // and 9 give 5 and 7, and any other type not in 0, 4 or 5 gives 8.
                    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService("connectivity");
                    // maps the active network to a network type code
                    l1: {
                        l2: {
                            if (connectivity != null) {
                                NetworkInfo activeNetworkInfo;
                                try {
                                    activeNetworkInfo = connectivity.getActiveNetworkInfo();
                                } catch (SecurityException e) {
                                    // Leaving l2 rather than l1 falls through to state = 0, which
                                    // treats a denied lookup the same as having no
                                    // ConnectivityManager.
                                    break l2;
                                }
                                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                                    state = 1;
                                    break l1;
                                }
                                int type = activeNetworkInfo.getType();
                                if (type != 0) {
                                    if (type == 1) {
                                        break l1;
                                    }
                                    if (type != 4 && type != 5) {
                                        if (type != 6) {
                                            if (type != 9) {
                                                state = 8;
                                                break l1;
                                            }
                                            state = 7;
                                            break l1;
                                        }
                                        state = 5;
                                        break l1;
                                    }
                                }
                                // Only types 0, 4 and 5 get here. Subtypes 1 and 2 give 3. The
                                // listed middle subtypes give 4, 13 gives 5 and 18 keeps 2.
                                // Anything unlisted, such as 0 or 16, gives 6.
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        state = 3;
                                        break l1;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        state = 4;
                                        break l1;
                                    case 13:
                                        state = 5;
                                        break l1;
                                    case 18:
                                        break l1;
                                    case 20:
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            state = 9;
                                            break l1;
                                        }
                                        // This break exits only the switch, not l1. Control then
                                        // leaves both blocks and reaches state = 0, so subtype 20
                                        // on SDK 28 is reported as 0 rather than 9.
                                        break;
                                    default:
                                        state = 6;
                                        break l1;
                                }
                            }
                        }
                        state = 0;
                    }
                    // On SDK 31 and later, state 5 is not reported directly. A telephony callback
                    // built from the monitor is registered and unregistered at once, and the code
                    // falls back to 5 only if either call throws.
                    if (Build.VERSION.SDK_INT >= 31 && state == 5) {
                        try {
                            TelephonyManager telephony = (TelephonyManager) context.getSystemService("phone");
                            NetworkTypeCallback callback = new NetworkTypeCallback(monitor);
                            // Registration uses the monitor's executor. A
                            // RuntimeException here, for example a SecurityException, is caught
                            // below.
                            telephony.registerTelephonyCallback(monitor.executor, callback);
                            telephony.unregisterTelephonyCallback(callback);
                        } catch (RuntimeException e) {
                            // Only the failure path reports here, so when registration succeeds
                            // the direct report of 5 is skipped and reporting is left to the
                            // callback object.
                            monitor.updateNetworkType(5);
                        }
                    } else {
                        monitor.updateNetworkType(state);
                    }
                    return;
                }
            case 3:
                {
                    String appName = (String) firstArg;
                    TaskCompletion callback = (TaskCompletion) secondArg;
                    HashMap map = AppRegistry.entries;
                    try {
                        // Errors from looking up the instance go to the outer catch and complete
                        // the callback with that exception.
                        AppInstance app = AppInstance.getInstance(appName);
                        try {
                            // An IllegalStateException from delete() is swallowed. The callback
                            // still completes with a null result, as if the delete had succeeded.
                            app.delete();
                        } catch (IllegalStateException e) {}
                        callback.setResult(null);
                    } catch (Exception e) {
                        callback.setException(e);
                    }
                    return;
                }
            case 4:
                {
                    ReplyHolder handler = (ReplyHolder) firstArg;
                    String text = (String) secondArg;
                    // Completes the pending reply with the string. The reply object is used as-is,
                    // with no null check.
                    handler.result.success(text);
                    return;
                }
            case 5:
                {
                    Intent intent = (Intent) firstArg;
                    CountDownLatch latch = (CountDownLatch) secondArg;
                    // Forwards the intent and latch unchanged. Any counting down of the latch is
                    // left to the called method.
                    FlutterFirebaseMessagingBackgroundService.M.q(intent, latch);
                    return;
                }
            case 6:
                {
                    PlayerImpl owner = (PlayerImpl) firstArg;
                    PlaybackInfoUpdate update = (PlaybackInfoUpdate) secondArg;
                    // Subtracts the acks carried by this update from the owner's outstanding
                    // count, and keeps the result for the check below. For example, 3 pending
                    // minus 2 acks leaves 1, so nothing is applied yet.
                    int remaining = owner.pendingOperationAcks -= update.operationAcks;
                    // A discontinuity flagged by any update is remembered on the owner even while
                    // acks are still outstanding, so it is not lost when a later update completes
                    // the batch.
                    if (update.positionDiscontinuity) {
                        owner.pendingDiscontinuityReason = update.discontinuityReason;
                        owner.pendingDiscontinuity = true;
                    }
                    // The playback info is applied only when every outstanding operation has been
                    // acknowledged. Intermediate updates change only the counters and the
                    // discontinuity flags.
                    if (remaining == 0) {
                        MediaTimeline timeline = ((PlaybackInfo) update.playbackInfo).timeline;
                        // When the timeline goes from non-empty to empty, the masked window index
                        // and position are reset to -1 and 0, so they do not point into a timeline
                        // that no longer exists.
                        if (!owner.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                            owner.maskingWindowIndex = -1;
                            owner.maskingPositionMs = 0L;
                        }
                        if (!timeline.isEmpty()) {
                            List list = Arrays.asList(((CompositeTimeline) timeline).timelines);
                            // The composite must hold exactly one child timeline per source
                            // holder, because children are assigned to holders by position. A size
                            // mismatch fails the checkState call.
                            Assertions.checkState(list.size() == owner.sourceHolders.size());
                            for (int i = 0; i < list.size(); i++) {
                                owner.sourceHolders.get(i).timeline = (MediaTimeline) list.get(i);
                            }
                        }
                        boolean pendingDiscontinuity = owner.pendingDiscontinuity;
                        // unset time
                        long position = -9223372036854775807L;
                        if (pendingDiscontinuity) {
                            // If the update targets the same period and its requested position
                            // equals the current position, reportDiscontinuity becomes false and no discontinuity
                            // is reported.
                            if (((PlaybackInfo) update.playbackInfo).periodId.equals(owner.playbackInfo.periodId) && ((PlaybackInfo) update.playbackInfo).requestedPosition == owner.playbackInfo.position) {
                                reportDiscontinuity = false;
                            }
                            if (reportDiscontinuity) {
                                // For content periods, the requested position is shifted by the
                                // period's positionInWindow, so a request of 1000 with a
                                // positionInWindow of 500 gives 1500. Ad periods and empty
                                // timelines use the requested position unchanged.
                                if (!timeline.isEmpty() && !((PlaybackInfo) update.playbackInfo).periodId.isAd()) {
                                    PlaybackInfo info = (PlaybackInfo) update.playbackInfo;
                                    MediaPeriodKey id = info.periodId;
                                    long requestedPosition = info.requestedPosition;
                                    Object periodUid = id.periodUid;
                                    PeriodInfo period = owner.period;
                                    // getPeriod fills the owner's reused PeriodInfo for this uid,
                                    // and the line below reads its offset from that object.
                                    timeline.getPeriod(periodUid, period);
                                    position = requestedPosition + period.positionInWindow;
                                } else {
                                    position = ((PlaybackInfo) update.playbackInfo).requestedPosition;
                                }
                            }
                        } else {
                            reportDiscontinuity = false;
                        }
                        // Cleared before updatePlaybackInfo so the next batch starts without a
                        // stale flag. The stored reason is not cleared and is passed along as it
                        // stands.
                        owner.pendingDiscontinuity = false;
                        owner.updatePlaybackInfo((PlaybackInfo) update.playbackInfo, 1, reportDiscontinuity, owner.pendingDiscontinuityReason, position, -1);
                    }
                    return;
                }
            case 7:
                {
                    JobService service = (JobInfoSchedulerService) firstArg;
                    JobParameters parameters = (JobParameters) secondArg;
                    int ignored = JobInfoSchedulerService.a;
                    // Passing false for the reschedule argument tells the scheduler the job is
                    // finished and should not be retried.
                    service.jobFinished(parameters, false);
                    return;
                }
            case 8:
                {
                    MetricsListener owner = (MetricsListener) firstArg;
                    TrackChangeEvent event = (TrackChangeEvent) secondArg;
                    // Cases 8 to 12 each forward one platform metrics object to the owner's
                    // session unchanged. They differ only in the event type and the report method
                    // used.
                    owner.session.reportTrackChangeEvent(event);
                    return;
                }
            case 9:
                {
                    MetricsListener owner = (MetricsListener) firstArg;
                    NetworkEvent event = (NetworkEvent) secondArg;
                    owner.session.reportNetworkEvent(event);
                    return;
                }
            case 10:
                {
                    MetricsListener owner = (MetricsListener) firstArg;
                    PlaybackErrorEvent event = (PlaybackErrorEvent) secondArg;
                    owner.session.reportPlaybackErrorEvent(event);
                    return;
                }
            case 11:
                {
                    MetricsListener owner = (MetricsListener) firstArg;
                    PlaybackMetrics metrics = (PlaybackMetrics) secondArg;
                    owner.session.reportPlaybackMetrics(metrics);
                    return;
                }
            case 12:
                {
                    MetricsListener owner = (MetricsListener) firstArg;
                    PlaybackStateEvent event = (PlaybackStateEvent) secondArg;
                    owner.session.reportPlaybackStateEvent(event);
                    return;
                }
            case 13:
                {
                    EventDispatcher holder = (EventDispatcher) firstArg;
                    // acquires and releases the counters' lock
                    synchronized ((Counters) secondArg) {}
                    PlayerListener listener = holder.listener;
                    String tag = LogTags.tag;
                    AnalyticsCollector collector = listener.player.analytics;
                    // Builds the event time from the collector's current queued period and sends
                    // it with fixed event id 1013 and an EventAction of kind 22.
                    collector.sendEvent(collector.eventTime((MediaPeriodKey) collector.periodQueue.currentPeriod), 1013, new EventAction(22));
                    return;
                }
            case 14:
                {
                    Holder owner = (Holder) firstArg;
                    AudioEventInfo item = (AudioEventInfo) secondArg;
                    EventDispatcher dispatcher = ((AudioComponent) owner.target).eventDispatcher;
                    Handler handler = dispatcher.handler;
                    // Without a handler the audio event is dropped. With one, the event is
                    // re-posted to that handler's thread as an AudioEventTask of kind 9.
                    if (handler != null) {
                        handler.post(new AudioEventTask(dispatcher, item, 9));
                    }
                    return;
                }
            case 15:
                {
                    PlaylistTracker tracker = (PlaylistTracker) firstArg;
                    PlaylistItem item = (PlaylistItem) secondArg;
                    Holder owner = tracker.holder;
                    Uri uri = item.uri;
                    ((PlaylistSource) owner.target).tracker.bundles.get(uri).refresh(true);
                    return;
                }
            case 16:
                {
                    PlaylistBundle owner = (PlaylistBundle) firstArg;
                    Uri uri = (Uri) secondArg;
                    // The pending flag is cleared before load() starts, so load() sees that no
                    // load is pending.
                    owner.loadPending = false;
                    owner.load(uri);
                    return;
                }
            case 17:
                {
                    CaptureCallbacks owner = (CaptureCallbacks) firstArg;
                    TotalCaptureResult result = (TotalCaptureResult) secondArg;
                    // Listeners that return true are collected first and removed after the loop.
                    // Removing them from the HashSet during the for-each would throw
                    // ConcurrentModificationException.
                    HashSet removable = new HashSet<>();
                    HashSet<CaptureResultListener> listeners = owner.listeners;
                    // Every listener sees the result once. A listener that returns false stays
                    // registered for later results.
                    for (CaptureResultListener item : listeners) {
                        if (item.onCaptureResult(result)) {
                            removable.add(item);
                        }
                    }
                    if (!removable.isEmpty()) {
                        listeners.removeAll(removable);
                    }
                    return;
                }
            case 18:
                {
                    CameraController owner = (CameraController) firstArg;
                    String name = (String) secondArg;
                    owner.debugLog("Use case " + name + " INACTIVE", null);
                    LinkedHashMap<String, UseCaseAttachInfo> map = owner.attachState.attachInfos;
                    // An entry is removed only when it is neither active nor attached. An entry
                    // that is still attached keeps its place, only marked inactive.
                    if (map.containsKey(name)) {
                        UseCaseAttachInfo entry = map.get(name);
                        entry.active = false;
                        if (!entry.attached) {
                            map.remove(name);
                        }
                    }
                    // The session is updated even when the name was not found, so this kind also
                    // works as a plain refresh request.
                    owner.updateSession();
                    return;
                }
            case 19:
                ((ErrorListener) firstArg).onError((ErrorInfo) secondArg);
                return;
            case 20:
                {
                    Surface surface = (Surface) firstArg;
                    SurfaceTexture texture = (SurfaceTexture) secondArg;
                    // Releases the surface before the texture that backs it. Both references are
                    // unusable after this.
                    surface.release();
                    texture.release();
                    return;
                }
            case 21:
                ((SessionController) firstArg).submit((SessionRequest) secondArg);
                return;
            case 22:
                {
                    CameraPresenceSource owner = (CameraPresenceSource) firstArg;
                    ResultCompleter callback = (ResultCompleter) secondArg;
                    try {
                        // Each id is wrapped in its own one-element list, and the list keeps the
                        // order that getCameraIdList returned.
                        String[] ids = ((CameraLister) owner.cameraManager).getCameraIdList();
                        ArrayList list = new ArrayList<>(ids.length);
                        int length = ids.length;
                        for (; index < length; index++) {
                            String[] single = new String[1];
                            single[0] = ids[index];
                            ArrayList idList = CollectionsKt.arrayListOf(single);
                            list.add(new CameraIdentifier(idList, null));
                        }
                        Log.d("Camera2PresenceSrc",
                                "[FetchData] Refreshed camera list: " + CollectionsKt.joinToString(list, ", ", "", "", -1, "...", null));
                        // The source is updated before the completer, so anything reading the
                        // source after the future completes sees the new list. A failure takes the
                        // same order with a null list and the error.
                        owner.update(list, null);
                        callback.set(list);
                    } catch (CameraAccessFailure e) {
                        Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", e);
                        SourceError error = new SourceError(e);
                        owner.update(null, error);
                        callback.setException(error);
                    }
                    return;
                }
            case 23:
                {
                    ImageOutput owner = (ImageOutput) firstArg;
                    ValueHolder holder = (ValueHolder) secondArg;
                    // Releases the output first and then clears the holder's flag, so the flag
                    // reads false only after release has run. The writer in the holder is closed
                    // only if one was set.
                    owner.release();
                    ((AtomicBoolean) holder.second).set(false);
                    ImageWriter writer = (ImageWriter) holder.first;
                    if (writer != null) {
                        writer.close();
                    }
                    return;
                }
            case 24:
                {
                    RecordingSession owner = (RecordingSession) firstArg;
                    RecordingListener listener = (RecordingListener) owner.listener;
                    CountDownLatch latch = (CountDownLatch) secondArg;
                    try {
                        // The factory returns the encoder and its MediaFormat as a pair. The
                        // capture is built from the same config and format, so both sides agree on
                        // the audio parameters.
                        EncoderFactory factory = owner.encoderFactory();
                        RecordConfig config = (RecordConfig) owner.config;
                        Pair pair = factory.create(config, owner);
                        AudioEncoder encoder = (AudioEncoder) pair.getFirst();
                        MediaFormat format = (MediaFormat) pair.getSecond();
                        AudioCapture recorder = new AudioCapture(config, format);
                        owner.recorder = recorder;
                        recorder.audioRecord.startRecording();
                        owner.encoder = encoder;
                        encoder.start();
                        owner.onRecordingStarted();
                        // Releases a waiting caller once recording and encoding have started. The
                        // second countDown in finally then has no effect, because the count is
                        // already zero.
                        latch.countDown();
                        // Runs until the owner reports that recording has stopped. Each pass
                        // handles a pause, skips an empty read or encodes one buffer.
                        while (owner.isRecording()) {
                            // while paused, report it and wait until resumed
                            if (owner.encoder != null && owner.paused.get()) {
                                listener.events.emit(RecordState.PAUSE);
                                owner.resumeSignal.acquire();
                                continue;
                            }
                            AudioCapture capture = (AudioCapture) owner.recorder;
                            byte[] data = capture.read();
                            // A read that returns no bytes is skipped rather than passed to the
                            // encoder, and the loop polls again.
                            if (data.length == 0) {
                                continue;
                            }
                            AudioEncoder activeEncoder = owner.encoder;
                            activeEncoder.encode(data);
                        }
                    } catch (Exception e) {
                        // Any failure during setup or the loop, including an interrupted acquire,
                        // is reported to the listener. finally still stops the recording.
                        listener.onError(e);
                    } finally {
                        // Releases the latch even when setup failed before the first countDown, so
                        // a caller waiting on it is never left blocked.
                        latch.countDown();
                        owner.stopRecording();
                    }
                    return;
                }
            case 25:
                {
                    JsChannelProxy owner = (JsChannelProxy) firstArg;
                    String text = (String) secondArg;
                    WebViewApi api = owner.api;
                    ResultBuilder builder = new ResultBuilder(15);
                    InstanceHolder holder = api.registrar;
                    // The message is sent only when the instance manager still tracks this proxy.
                    // Otherwise the error helper is called with a missing-instance code and the
                    // message is not sent.
                    if (!((InstanceTracker) holder.instanceManager).containsInstance(owner)) {
                        com.google.android.gms.internal.mlkit_genai_speech.c_2.z("missing-instance-error",
                                "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        MessageChannel channel = (MessageChannel) holder.messenger;
                        MessageCodec codec = holder.codec();
                        // Sends the proxy and the text as a two-element list on the named channel
                        // with the registrar's codec. The reply goes to a ReplyAdapter of kind 21
                        // that wraps the new ResultBuilder.
                        new MessageSender(channel, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec,
                                null).send(CollectionsKt.listOf(owner, text), new ReplyAdapter(builder, 21));
                    }
                    return;
                }
            case 26:
                ((TypefaceCallback) firstArg).onTypefaceReady((Typeface) secondArg);
                return;
            case 27:
                {
                    PendingReply options = (PendingReply) firstArg;
                    byte[] bytes = (byte[]) secondArg;
                    CallResult result = (CallResult) options.result;
                    // The result may already be null, and then the bytes are dropped without
                    // error.
                    if (result != null) {
                        result.success(bytes);
                    }
                    return;
                }
            case 28:
                {
                    ValueHolder holder = (ValueHolder) firstArg;
                    RecordState recordState = (RecordState) secondArg;
                    CallResult result = (CallResult) holder.first;
                    if (result != null) {
                        // Replies with the state's value field, not the enum itself, and only when
                        // a result is still held.
                        result.success(recordState.value);
                    }
                    return;
                }
            default:
                {
                    // Any kind not listed above arrives here and must carry a ValueHolder and an
                    // Exception. The error is reported as code "-1" with the exception's message
                    // and the exception itself.
                    ValueHolder holder = (ValueHolder) firstArg;
                    Throwable error = (Exception) secondArg;
                    CallResult result = (CallResult) holder.first;
                    if (result != null) {
                        result.error("-1", error.getMessage(), error);
                    }
                    return;
                }
        }
    }
}

/*
 * Runs TaskDispatcher, where the kind number chooses which operation run performs on its two
 * arguments, against the classes each kind serves. The test class is itself the player and
 * analytics listener, and each callback it receives becomes a string in events, which is checked
 * after the main looper is idled. The connectivity test broadcasts network changes and collects
 * the monitor's classes in seen. The recording tests run kind 24 on a thread of its own, feed
 * microphone read sizes from the reads queue through ShadowAudioRecord and watch the states list.
 */
package app.task;

import static org.junit.Assert.*;
import static android.net.ConnectivityManager.*;
import static android.telephony.TelephonyManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.metrics.*;
import android.net.*;
import android.os.*;
import android.telephony.*;

import app.audio.*;
import app.common.Holder;
import app.events.EventDispatcher;
import app.listeners.RecordingListener;
import app.media.MediaTimeline;
import app.metrics.*;
import app.player.*;
import app.playlist.*;
import app.plugin.RecordingSession;
import app.recording.RecordConfig;
import app.shared.PlaybackInfoUpdate;
import app.source.MediaPeriodKey;
import app.state.StateHolder;
import app.streaming.PlaylistBundle;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/** TaskDispatcher kinds from media3 (0-2, 6, 8-16) and from the record plugin (24). */
@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherMediaTest implements PlayerImpl.Listener, AnalyticsCollector.Listener {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> events = new ArrayList<>();

    private static void run(int kind, Object first, Object second) {
        // Each call builds a fresh dispatcher and runs it on the calling thread.
        new TaskDispatcher(kind, first, second).run();
    }

    private static void idle() {
        // Runs everything already posted to the main looper, which is where handler-posted
        // callbacks land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void onTimelineChanged(MediaTimeline timeline, int reason) {
        events.add("timeline " + reason);
    }

    public void onPositionDiscontinuity(int reason, long position) {
        events.add("discontinuity " + reason + " at " + position);
    }

    public void onAudioDisabled(Object time) {
        events.add("disabled " + ((AnalyticsCollector.EventTime) time).period);
    }

    public void onAudioTrackReleased(Object time, Object config) {
        events.add("released " + ((AudioEventInfo) config).sampleRate);
    }

    @Test
    public void backgroundStateReachesTheForeground() {
        // The holder's callback receives the old and new foreground state and records them as
        // "old->new".
        StateHolder holder = new StateHolder(1, new HandlerWrapper(main), (old, now) -> events.add(old + "->" + now));
        holder.pendingOperations = 1;
        // Kind 0 applies the transform at once to the background state (1 + 41 = 42), but the
        // foreground copy and the callback wait for the main looper.
        run(0, holder, (StateTransform) state -> (Integer) state + 41);
        assertEquals(42, holder.state);
        idle();
        assertEquals(42, holder.foregroundState);
        assertEquals(List.of("1->42"), events);
    }

    @Test
    public void playbackInfoIsAppliedOnceEveryOperationIsAcknowledged() {
        MediaPeriodKey first = new MediaPeriodKey("p0", -1);
        PlayerImpl player = new PlayerImpl(new PlaybackInfo(new MediaTimeline("p0", 0L), first, 0, 0));
        player.sourceHolders.add(new SourceHolder());
        player.sourceHolders.add(new SourceHolder());
        player.listeners.add(this);
        // Three acknowledgements are outstanding; the first update acknowledges two, so nothing is
        // applied or reported until the second acknowledges the last one.
        player.pendingOperationAcks = 3;
        MediaTimeline a = new MediaTimeline("p0", 0L);
        MediaTimeline b = new MediaTimeline("p1", 500L);
        // The new info has two child timelines, one for each of the two source holders.
        PlaybackInfo info = new PlaybackInfo(new CompositeTimeline(a, b), new MediaPeriodKey("p1", -1), 0, 1000);
        run(6, player, new PlaybackInfoUpdate(info, 2, true, 1));
        assertEquals(1, player.pendingOperationAcks);
        assertTrue(events.isEmpty());
        // The second update carries no discontinuity of its own, yet the one from the first update
        // (reason 1) is reported once everything is applied.
        run(6, player, new PlaybackInfoUpdate(info, 1, false, 0));
        assertSame(info, player.playbackInfo);
        // Child timelines go to the source holders by index, so holder 1 gets b.
        assertSame(b, player.sourceHolders.get(1).timeline);
        // The reported position of 1500 equals b's 500 plus the info's 1000.
        assertEquals(List.of("timeline 1", "discontinuity 1 at 1500"), events);

        player.maskingWindowIndex = 1;
        // An empty timeline resets the masking window index to -1.
        run(6, player, new PlaybackInfoUpdate(new PlaybackInfo(new MediaTimeline(), first, 0, 0), 0, false, 0));
        assertEquals(-1, player.maskingWindowIndex);
        PlaybackInfo oneChild = new PlaybackInfo(new CompositeTimeline(a), first, 0, 0);
        // A composite with one child, set against two source holders, is rejected with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> run(6, player, new PlaybackInfoUpdate(oneChild, 0, false, 0)));
    }

    @Test
    public void audioEventsReachTheAnalyticsListeners() {
        PlayerImpl player = new PlayerImpl(new PlaybackInfo(new MediaTimeline(), null, 0, 0));
        MediaPeriodKey playing = new MediaPeriodKey("p0", -1);
        // The disabled event reports whatever period the analytics queue holds as current.
        player.analytics.periodQueue.currentPeriod = playing;
        player.analytics.listeners.add(this);
        PlayerListener listener = new PlayerListener(player);
        // Kind 13 with Counters records an event time under key 1013 and posts the disabled
        // callback for the playing period.
        run(13, new EventDispatcher(main, listener), new Counters());
        assertTrue(player.analytics.eventTimes.containsKey(1013));
        run(14, new Holder(new AudioComponent(new EventDispatcher(main, listener))), new AudioEventInfo(2, 48000, 12, 4096));
        // This component's dispatcher has no handler, and its 44100 release never reaches the
        // listeners, so only the 48000 one is recorded.
        run(14, new Holder(new AudioComponent(new EventDispatcher(null, listener))), new AudioEventInfo(2, 44100, 12, 4096));
        idle();
        assertEquals(List.of("disabled " + playing, "released 48000"), events);
    }

    @Test
    public void playlistRefreshLoadsNowOrAfterTheTargetDuration() throws Exception {
        File file = folder.newFile("media.m3u8");
        // A media playlist with a six-second target duration, which sets how long a repeated
        // refresh waits.
        Files.writeString(file.toPath(), "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg0.ts\n");
        Uri uri = Uri.fromFile(file);
        PlaylistTracker tracker = new PlaylistTracker();
        tracker.holder = new Holder(new PlaylistSource(tracker));
        // Runnable::run makes the load run on the calling thread, so the first refresh has
        // finished by the time run returns.
        PlaylistBundle bundle = new PlaylistBundle(uri, main, Runnable::run);
        tracker.bundles.put(uri, bundle);
        run(15, tracker, new PlaylistItem(uri));
        assertEquals(1, bundle.loadCount);
        assertTrue(bundle.playlist.contains("seg0.ts"));
        // A second refresh straight after the first is not loaded at once but marked pending.
        run(15, tracker, new PlaylistItem(uri));
        assertTrue(bundle.loadPending);
        // Six seconds of looper time let the delayed load run, which clears pending and counts a
        // second load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(bundle.loadPending);
        assertEquals(2, bundle.loadCount);
    }

    @Test
    public void metricsGoToThePlatformSession() {
        // Kinds 8 to 12 pass track, network, error, metrics and state events to the platform
        // playback session; the test has no assertions and passes as long as none of them throws.
        MetricsListener listener = new MetricsListener(context.getSystemService(MediaMetricsManager.class).createPlaybackSession());
        run(8, listener, new TrackChangeEvent.Builder(TrackChangeEvent.TRACK_TYPE_AUDIO).build());
        run(9, listener, new NetworkEvent.Builder().setNetworkType(NetworkEvent.NETWORK_TYPE_WIFI).build());
        run(10, listener, new PlaybackErrorEvent.Builder().setException(new java.io.IOException("offline"))
                .setErrorCode(PlaybackErrorEvent.ERROR_IO_NETWORK_UNAVAILABLE).build());
        run(11, listener, new PlaybackMetrics.Builder().setMediaDurationMillis(1000).build());
        run(12, listener, new PlaybackStateEvent.Builder().setState(PlaybackStateEvent.STATE_PLAYING).build());
    }

    /**
     * Field initialisers run in order for each test instance, so context is set before
     * connectivity fetches a service from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    private final List<Integer> seen = new ArrayList<>();

    /**
     * The shadow makes info the active network, and the broadcast reaches the monitor's receiver
     * when the main looper is idled.
     */
    private void connect(NetworkInfo info) {
        shadowOf(connectivity).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        idle();
    }

    private static NetworkInfo network(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void eachConnectivityChangeIsClassified() {
        // With Runnable::run, the monitor reports each class on the thread that handled the
        // broadcast, so seen is filled by the time connect returns.
        NetworkMonitor monitor = new NetworkMonitor(context, Runnable::run);
        monitor.listeners.add(seen::add);
        connect(network(TYPE_WIFI, 0));
        connect(network(TYPE_MOBILE, NETWORK_TYPE_EDGE));
        connect(network(TYPE_MOBILE, NETWORK_TYPE_UMTS));
        connect(network(TYPE_MOBILE, NETWORK_TYPE_NR));
        connect(null);
        connect(network(TYPE_ETHERNET, 0));
        // LTE asks the telephony display info, which tells 5G NSA (10) from plain 4G (5).
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(NETWORK_TYPE_LTE, 3 /* NR NSA */));
        connect(network(TYPE_MOBILE, NETWORK_TYPE_LTE));
        telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(NETWORK_TYPE_LTE, 0 /* none */));
        connect(network(TYPE_MOBILE, NETWORK_TYPE_LTE));
        // In order: Wi-Fi 2, EDGE 3, UMTS 4, NR 9, no network 1, Ethernet 7, then LTE with the NSA
        // display 10 and plain LTE 5.
        assertEquals(List.of(2, 3, 4, 9, 1, 7, 10, 5), seen);
    }

    private final RecordingListener listener = new RecordingListener();
    private final List<Object> states = new CopyOnWriteArrayList<>();
    /** Sizes of the next microphone reads; a read with nothing queued gives no bytes. */
    private final BlockingQueue<Integer> reads = new LinkedBlockingQueue<>();

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s, idling the main looper each time so that
        // events posted by the recording thread arrive before the condition is checked.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    private Thread start(RecordingSession session) throws InterruptedException {
        listener.events.onListen(null, states::add);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                Integer count = null;
                try {
                    // Waits up to 5 ms for a queued size and gives 0 bytes when none comes.
                    count = reads.poll(5, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
                return count == null ? 0 : count;
            }
        });
        CountDownLatch started = new CountDownLatch(1);
        // Kind 24 starts the session on a thread of its own and counts the latch down once the
        // start is over, so start returns even when the recording fails to begin.
        Thread thread = new Thread(new TaskDispatcher(24, session, started));
        thread.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        return thread;
    }

    @Test
    public void recordsWithPauseAndResumeIntoAWavFile() throws Exception {
        File file = folder.newFile("take.wav");
        RecordingSession session = new RecordingSession(new RecordConfig(file.getPath(), "wav", 16000, 1), listener);
        Thread thread = start(session);
        reads.addAll(List.of(100, 60));
        // A WAV file begins with a 44-byte header; reads of 100 and 60 bytes add 160 bytes of
        // audio.
        await(() -> file.length() == 44 + 160);
        session.pause();
        // Waiting for state 0 makes sure the pause has taken effect before 40 more bytes are
        // queued.
        await(() -> states.contains(0));
        reads.add(40);
        session.resume();
        // After the resume, those 40 bytes bring the audio to 200 bytes.
        await(() -> file.length() == 44 + 200);
        session.stop();
        thread.join(5000);
        // The states run recording, paused, recording again, then stopped: 1, 0, 1, 2.
        await(() -> states.equals(List.of(1, 0, 1, 2)));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // In the WAV header the sample rate sits at byte 24 and the data chunk size at byte 40.
        assertEquals(16000, header.getInt(24));
        assertEquals(200, header.getInt(40));
    }

    @Test
    public void aFailedStartIsReportedAndStillReleasesTheCaller() throws Exception {
        // An aacLc recording into an m4a file fails to start here with IllegalArgumentException,
        // and only the stopped state 2 is reported.
        RecordingSession session = new RecordingSession(new RecordConfig(folder.getRoot() + "/x.m4a", "aacLc", 16000, 1), listener);
        Thread thread = start(session);
        thread.join(5000);
        assertTrue(listener.lastError instanceof IllegalArgumentException);
        await(() -> states.equals(List.of(2)));
    }
}

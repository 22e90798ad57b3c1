/*
 * Runs PiiTaskRunner, built from a numeric kind and two operands, once per step and asserts on the
 * outcome each kind leaves on its operands. The seen list gathers values from listeners and
 * callbacks across the steps of a test, so its expected contents depend on that order. Camera
 * steps run on a direct executor with a main-looper handler, so the processor work they start is
 * done before the assertions.
 */
package app.tasks2;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.os.*;
import android.os.Process;
import android.util.Size;
import android.view.Surface;

import app.call.ChannelResultHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.concurrent.*;

/** PiiTaskRunner's library kinds: futures (0, 26), replies and events (1, 6), camera surfaces (2, 14-19, 28), Firebase (22-25). */
@RunWith(RobolectricTestRunner.class)
public class PiiTaskRunnerLibraryKindsTest {
    /**
     * Shared log for listener callbacks; later indexes count entries added by earlier steps.
     */
    private final List<Object> seen = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private static void run(int kind, Object first, Object second) {
        new PiiTaskRunner(kind, first, second).run();
    }

    @Test
    public void futuresRepliesAndEvents() throws Exception {
        j0.i<Object> completer = new j0.i<>(new j0.l_2<>());
        j0.l_2<Object> input = new j0.l_2<>();
        // After kind 0 the completer's future is done and the input future is cancelled.
        run(0, completer, input);
        assertTrue(completer.a.isDone() && input.isCancelled());

        T4.i<Object> future = new T4.i<>();
        // Kind 26 runs the callable and its value, 42, becomes the future's result.
        run(26, (Callable<Object>) () -> 42, new A5.c_2(future));
        assertEquals(42, future.get());

        ChannelResultHolder holder = new ChannelResultHolder();
        // An event sent before any listener subscribes is not replayed, so only state 2 is
        // recorded.
        run(6, holder, Map.of("state", 1));
        holder.onListen(null, seen::add);
        run(6, holder, Map.of("state", 2));
        holder.onListen(null, event -> { throw new IllegalStateException("detached"); });
        // A listener that throws does not make this run throw, and nothing is added to seen.
        run(6, holder, Map.of("state", 3));
        assertEquals(List.of(Map.of("state", 2)), seen);

        run(1, new K6.b_2(new b7.q() {
            public void success(Object value) {
                seen.add(value);
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        }), new ArrayList<>(List.of("cam0")));
        // Index 1 because seen already holds the state 2 map.
        assertEquals(List.of("cam0"), seen.get(1));
        Semaphore slots = new Semaphore(0);
        run(2, new t.Q0_2(slots), null);
        // The semaphore starts with no permits; kind 2 adds one.
        assertEquals(1, slots.availablePermits());
    }

    @Test
    public void surfaceProcessorsWireInputsAndOutputs() {
        Q.h_2 renderer = new Q.h_2();
        Q.f_2 processor = new Q.f_2(renderer, Runnable::run, main);
        A.Q0_2 request = new A.Q0_2(new Size(1280, 720), true);
        // With a renderer on which init was never called, kind 16 throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> run(16, new Q.f_2(new Q.h_2(), Runnable::run, main), request));
        renderer.init(5);
        request.transformationInfo = "rotation 90";
        run(16, processor, request);
        assertEquals(1, processor.M);
        assertEquals("rotation 90", renderer.inputTransformation);
        Q.a_2 snapshot = new Q.a_2();
        run(14, processor, snapshot);
        // The snapshot completes with 1 only after a frame arrives.
        processor.onFrameAvailable(null);
        assertEquals(Integer.valueOf(1), snapshot.done.getNow(null));
        // Closing the request brings the counter back from 1 to 0.
        request.close();
        assertEquals(0, processor.M);

        Q.o_2 output = new Q.o_2(new Surface(new SurfaceTexture(9)));
        run(15, processor, output);
        assertEquals(Set.of(output.surface), renderer.outputs);
        run(17, output, output.b);
        // Kind 17 closes the output and removes it from both the processor and the renderer.
        assertTrue(output.closed && processor.L.isEmpty() && renderer.outputs.isEmpty());

        R.c_2 dual = new R.c_2();
        dual.init(7, 8);
        R.e_2 both = new R.e_2(dual, Runnable::run, main);
        run(18, both, new A.Q0_2(new Size(640, 480), true));
        run(18, both, new A.Q0_2(new Size(640, 480), false));
        // Two requests, one with each flag value, set both fields and count two.
        assertEquals(2, both.I);
        assertNotNull(both.M);
        assertNotNull(both.N);
        run(19, both, output);
        assertEquals(Set.of(output.surface), dual.outputs);

        // Kind 28 has no assertion; it only has to run without throwing.
        run(28, new C.c_2(List.of(1, 2)), new A.v0_2(new A.G0_2() {}));
    }

    @Test
    public void firebaseProvidersEventsAndThreads() {
        S4.q<Object> provider = new S4.q<>(ready -> seen.add("handled " + ready.get()));
        run(22, provider, (s5.b_2<Object>) () -> "app");
        assertEquals("app", provider.get());
        // The provider takes a value once; a second set throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> run(22, provider, (s5.b_2<Object>) () -> "again"));

        S4.p_2<Object> set = new S4.p_2<>();
        run(23, set, (s5.b_2<Object>) () -> "early");
        assertEquals(Set.of("early"), set.get());
        // A value added after the first read still joins the set.
        run(23, set, (s5.b_2<Object>) () -> "late");
        assertEquals(Set.of("early", "late"), set.get());

        p5.b_2<Object> handler = event -> seen.add("event " + event.payload);
        // The event's payload reaches the handler, adding "event login".
        run(24, new AbstractMap.SimpleEntry<>(handler, "executor"), new p5.a_2<>(Object.class, "login"));

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
        run(25, new T4.a_2(Process.THREAD_PRIORITY_BACKGROUND, policy),
                (Runnable) () -> seen.add("priority " + Process.getThreadPriority(Process.myTid())));
        // The policy stays in force on this thread after the run, so the check reads the current
        // thread policy.
        assertEquals(policy.toString(), StrictMode.getThreadPolicy().toString());
        // "priority 10" shows the runnable ran at background priority.
        assertEquals(List.of("handled app", "event login", "priority 10"), seen);
    }
}

/*
 * Per call, the times the host refused (an ArrayDeque of epoch ms) and the user asks held until
 * the host answers. The store is its own lock; select takes out the asks a filter accepts.
 */
package app.store;

import app.pii.HeldAsk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class RefusalStore {
    public final HashMap refusalTimes = new HashMap();
    public final ArrayList heldAsks = new ArrayList();

    /** The int is the defaults mask of the Kotlin constructor; every field starts empty. */
    public RefusalStore(int defaults) {
    }

    /** Removes every held ask the filter accepts and returns (callId, (time, Detection)) for each, in order. */
    public ArrayList select(Function1 filter) {
        ArrayList out = new ArrayList();
        Iterator it = heldAsks.iterator();
        while (it.hasNext()) {
            HeldAsk ask = (HeldAsk) it.next();
            if ((Boolean) filter.invoke(ask)) {
                it.remove();
                out.add(new Pair(ask.callId, ask.entry));
            }
        }
        return out;
    }
}

/*
 * Stands for Firebase's CustomThreadFactory (minified T4.a_2): c is the priority and d the
 * StrictMode thread policy given to each thread it starts.
 */
package T4;

import android.os.StrictMode;

public class a_2 {
    public final int c;
    public final StrictMode.ThreadPolicy d;

    public a_2(int priority, StrictMode.ThreadPolicy policy) {
        c = priority;
        d = policy;
    }
}

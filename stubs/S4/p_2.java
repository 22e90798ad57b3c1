/*
 * Stands for Firebase components' LazySet (minified S4.p_2): providers queue in a until the set is
 * first read; from then on b holds the values and new providers are read at once.
 */
package S4;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class p_2<T> implements s5.b_2<Set<T>> {
    public Set<s5.b_2<T>> a = new LinkedHashSet<>();
    public volatile Set<T> b;

    @Override
    public synchronized Set<T> get() {
        if (b == null) {
            b = new LinkedHashSet<>();
            for (s5.b_2<T> provider : a) {
                b.add(provider.get());
            }
            a.clear();
        }
        return Collections.unmodifiableSet(b);
    }
}

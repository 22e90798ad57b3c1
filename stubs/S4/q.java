/*
 * Stands for Firebase components' OptionalProvider (minified S4.q): a is the handler waiting for
 * the provider, b the provider itself, which stays the shared empty provider d until set.
 */
package S4;

public class q<T> implements s5.b_2<T> {
    public static final s5.b_2<Object> d = () -> null;

    public s5.a_2<T> a;
    public s5.b_2<T> b;

    @SuppressWarnings("unchecked")
    public q(s5.a_2<T> handler) {
        a = handler;
        b = (s5.b_2<T>) (s5.b_2<?>) d;
    }

    @Override
    public T get() {
        return b.get();
    }
}

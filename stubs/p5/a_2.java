/*
 * Stands for Firebase's events.Event (minified p5.a_2): a payload of a given type.
 */
package p5;

public class a_2<T> {
    public final Class<T> type;
    public final T payload;

    public a_2(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }
}

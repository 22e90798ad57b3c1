/*
 * Stands for Firebase's events.EventHandler (minified p5.b_2): a(event) = handle.
 */
package p5;

public interface b_2<T> {
    void a(a_2<T> event);
}

/*
 * Stands for Firebase's Deferred.DeferredHandler (minified s5.a_2): e(provider) = handle, run once
 * the deferred provider becomes available.
 */
package s5;

public interface a_2<T> {
    void e(b_2<T> provider);
}

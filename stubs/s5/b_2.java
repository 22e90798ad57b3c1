/*
 * Stands for Firebase's inject.Provider (minified s5.b_2): get() supplies the value.
 */
package s5;

public interface b_2<T> {
    T get();
}

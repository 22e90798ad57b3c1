/*
 * Stands for androidx.core.util.Consumer (minified C0.a_2).
 */
package C0;

public interface a_2<T> {
    void accept(T value);
}

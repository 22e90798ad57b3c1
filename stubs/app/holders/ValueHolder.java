/*
 * Stands for a library's two-slot holder (a kotlin Pair-like pair of first and second).
 */
package app.holders;

public final class ValueHolder {
    public Object first;
    public Object second;

    public ValueHolder(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}

/*
 * Stands for kotlin.collections.ArrayDeque (minified C7.g_2), read through the internals callers
 * use: F is the circular element array, a the head index, G the size, m(i) folds an index past the
 * array's end back to its start and d() is the size. Element i is F[m(a + i)], as in the real
 * class; the array doubles when full.
 */
package C7;

import java.util.AbstractList;
import java.util.NoSuchElementException;

public final class g_2<E> extends AbstractList<E> {
    public Object[] F = new Object[10];
    public int a;
    public int G;

    public int m(int index) {
        return index >= F.length ? index - F.length : index;
    }

    public int d() {
        return G;
    }

    @Override
    public int size() {
        return G;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        if (index < 0 || index >= G) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + G);
        }
        return (E) F[m(a + index)];
    }

    public void addLast(E element) {
        if (G == F.length) {
            Object[] grown = new Object[F.length * 2];
            for (int i = 0; i < G; i++) {
                grown[i] = F[m(a + i)];
            }
            F = grown;
            a = 0;
        }
        F[m(a + G)] = element;
        G++;
        modCount++;
    }

    @Override
    public boolean add(E element) {
        addLast(element);
        return true;
    }

    public E first() {
        if (G == 0) {
            throw new NoSuchElementException("ArrayDeque is empty.");
        }
        return get(0);
    }

    public E removeFirst() {
        E element = first();
        F[a] = null;
        a = m(a + 1);
        G--;
        modCount++;
        return element;
    }
}

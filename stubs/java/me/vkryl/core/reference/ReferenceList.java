// Stands in for me.vkryl.core.reference.ReferenceList (the messenger X utility library, served by no
// package registry); written from the callers in this project.
package me.vkryl.core.reference;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Weakly held items: the list never keeps an item alive, and cleared references are dropped while
 * iterating.
 */
public class ReferenceList<T> implements Iterable<T> {

    private final ArrayList<WeakReference<T>> items = new ArrayList<>();

    public boolean add(T item) {
        for (WeakReference<T> ref : items) {
            if (ref.get() == item) {
                return false;
            }
        }
        items.add(new WeakReference<>(item));
        return true;
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int index;
            private T next;

            private void advance() {
                while (next == null && index < items.size()) {
                    T item = items.get(index).get();
                    if (item == null) {
                        items.remove(index);
                    } else {
                        next = item;
                        index++;
                    }
                }
            }

            @Override
            public boolean hasNext() {
                advance();
                return next != null;
            }

            @Override
            public T next() {
                advance();
                if (next == null) {
                    throw new NoSuchElementException();
                }
                T item = next;
                next = null;
                return item;
            }
        };
    }
}

package com.google.common.collect;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Guava's immutable list (as the code names it).
 */
public final class c_2<E> extends AbstractList<E> {
    private final List<E> items;

    private c_2(List<E> items) {
        this.items = items;
    }

    /** A list of the one element. */
    public static <E> c_2<E> m(E element) {
        return new c_2<>(Arrays.asList(element));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}

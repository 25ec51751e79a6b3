// Stand-in for the Crashlytics ImmutableList that the billing code uses as a plain list maker:
// an unmodifiable List of the given elements.
package com.google.firebase.crashlytics.internal.model;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

public final class ImmutableList<E> extends AbstractList<E> implements List<E> {
    private final List<E> elements;

    private ImmutableList(List<E> elements) {
        this.elements = elements;
    }

    @SafeVarargs
    public static <E> ImmutableList<E> from(E... elements) {
        return new ImmutableList<>(Arrays.asList(elements.clone()));
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }
}

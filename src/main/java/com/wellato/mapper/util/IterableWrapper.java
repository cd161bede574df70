package com.wellato.mapper.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Lazy views of an iterable whose items are converted while iterating.
 */
public final class IterableWrapper {

    private IterableWrapper() {
    }

    /**
     * Each iteration converts the items of the source again; nothing is copied. A null source gives
     * an empty iterable. Removal goes to the source iterator.
     */
    public static <S, T> Iterable<T> transformedIterable(final Iterable<S> source,
            final Function<? super S, ? extends T> transformer) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                final Iterator<S> iterator = source == null ? Collections.<S>emptyIterator() : source.iterator();
                return new Iterator<T>() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public T next() {
                        return transformer.apply(iterator.next());
                    }

                    @Override
                    public void remove() {
                        iterator.remove();
                    }
                };
            }
        };
    }
}

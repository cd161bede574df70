package com.solvavo.middleware.mapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Read-only view of a collection whose elements are converted only when iterated, so mapper
 * nodes can expose registry or data objects without copying them.
 *
 * @param <T> element type of the view
 * @param <S> element type of the source
 */
public class IterableWrapper<T, S> implements Iterable<T> {

    private final Iterable<? extends S> source;
    private final Function<? super S, ? extends T> transform;

    /**
     * View that wraps each source element in a new target object, made with the target's public
     * constructor that takes the source type.
     */
    public IterableWrapper(Class<? extends T> targetClass, Class<S> sourceClass, Iterable<? extends S> source) {
        this(source, constructorTransform(targetClass, sourceClass));
    }

    private IterableWrapper(Iterable<? extends S> source, Function<? super S, ? extends T> transform) {
        this.source = source != null ? source : Collections.<S>emptyList();
        this.transform = transform;
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<? extends S> sourceIterator = source.iterator();
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return sourceIterator.hasNext();
            }

            @Override
            public T next() {
                return transform.apply(sourceIterator.next());
            }
        };
    }

    private static <S, T> Function<S, T> constructorTransform(Class<? extends T> targetClass, Class<S> sourceClass) {
        final Constructor<? extends T> constructor;
        try {
            constructor = targetClass.getConstructor(sourceClass);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(targetClass.getName() + " has no public constructor taking "
                    + sourceClass.getName(), e);
        }
        return element -> {
            try {
                return constructor.newInstance(element);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot create " + constructor.getDeclaringClass().getName(), e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException("Cannot create " + constructor.getDeclaringClass().getName(), cause);
            }
        };
    }
}

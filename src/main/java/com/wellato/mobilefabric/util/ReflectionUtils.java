package com.wellato.mobilefabric.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * Reflection helpers that log failures instead of throwing them ("quietly": the result is null).
 */
public final class ReflectionUtils {

    private static final Logger LOGGER = Logger.getLogger(ReflectionUtils.class);

    private ReflectionUtils() {
    }

    /**
     * Creates an object of the named class with its no-argument constructor, loading the class with the
     * thread's context class loader (or this class's loader when there is none).
     *
     * @return the new object, or null when the name is blank or the class cannot be loaded or created
     */
    public static Object newInstanceQuietly(final String className) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = ReflectionUtils.class.getClassLoader();
        }
        return newInstanceQuietly(classLoader, className);
    }

    /**
     * Creates an object of the named class, loaded with the given class loader, with its no-argument
     * constructor.
     *
     * @return the new object, or null when the name is blank or the class cannot be loaded or created
     */
    public static Object newInstanceQuietly(final ClassLoader classLoader, final String className) {
        if (StringUtils.isBlank(className)) {
            LOGGER.E().errorLog(Logger.T, "No class name given to create an object from");
            return null;
        }
        try {
            final Class<?> clazz = Class.forName(className.trim(), true,
                    classLoader != null ? classLoader : ReflectionUtils.class.getClassLoader());
            return newInstanceQuietly(clazz);
        } catch (ClassNotFoundException | LinkageError e) {
            LOGGER.E().errorLog(Logger.T, "Could not load class {}", className, e);
            return null;
        }
    }

    /**
     * Creates an object of the class with its no-argument constructor.
     *
     * @return the new object, or null when the class is null or cannot be created
     */
    public static <T> T newInstanceQuietly(final Class<T> clazz) {
        if (clazz == null) {
            LOGGER.E().errorLog(Logger.T, "No class given to create an object from");
            return null;
        }
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.E().errorLog(Logger.T, "Could not create an object of class {}", clazz.getName(), e);
            return null;
        }
    }

    /**
     * All fields of the named class, the inherited ones included (those of the class first, then of its
     * superclasses).
     *
     * @return the fields, or null when the name is blank or the class cannot be loaded
     */
    public static Field[] getAllFields(final String className) {
        if (StringUtils.isBlank(className)) {
            return null;
        }
        final Class<?> clazz;
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) {
                classLoader = ReflectionUtils.class.getClassLoader();
            }
            clazz = Class.forName(className.trim(), false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            LOGGER.E().errorLog(Logger.T, "Could not load class {}", className, e);
            return null;
        }
        final List<Field> fields = new ArrayList<>();
        for (Class<?> current = clazz; current != null && current != Object.class; current = current
                .getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                fields.add(field);
            }
        }
        return fields.toArray(new Field[0]);
    }
}

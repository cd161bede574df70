package com.wellato.middleware.db.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance per DAO class, made with the class's no-argument constructor. DAOs keep no
 * state between calls, so sharing them is safe.
 */
public final class DAOFactory {

    private static final Map<Class<?>, Object> DAOS = new ConcurrentHashMap<>();

    private DAOFactory() {
    }

    public static <T> T getDAO(Class<T> daoClass) {
        return daoClass.cast(DAOS.computeIfAbsent(daoClass, DAOFactory::create));
    }

    private static Object create(Class<?> daoClass) {
        try {
            return daoClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create DAO " + daoClass.getName(), e);
        }
    }
}

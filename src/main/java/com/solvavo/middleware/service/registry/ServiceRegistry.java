package com.solvavo.middleware.service.registry;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide registry of service singletons. A registered implementation class is instantiated
 * once (no-argument constructor) and can then be looked up by its own class or by any interface it
 * implements, e.g. registerService(WorkflowManagerImpl.class) then getService(WorkflowManager.class).
 */
public final class ServiceRegistry {

    private static final Logger LOGGER = LogManager.getLogger(ServiceRegistry.class);

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceRegistry() {
    }

    /**
     * Creates the single instance of the implementation and maps it under the class and all its
     * interfaces; a later registration for the same interface replaces the earlier one.
     *
     * @throws IllegalArgumentException if the class cannot be instantiated
     */
    public static void registerService(Class<?> implementationClass) {
        Object instance;
        try {
            instance = implementationClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Unable to instantiate service " + implementationClass.getName(), e);
        }
        for (Class<?> key : keysOf(implementationClass)) {
            SERVICES.put(key, instance);
        }
        LOGGER.debug("Registered service {}", implementationClass.getName());
    }

    /**
     * The registered instance for the class or interface.
     *
     * @throws IllegalStateException if no implementation was registered for it
     */
    public static <T> T getService(Class<T> serviceType) {
        Object instance = SERVICES.get(serviceType);
        if (instance == null) {
            throw new IllegalStateException("No service registered for " + serviceType.getName());
        }
        return serviceType.cast(instance);
    }

    private static Set<Class<?>> keysOf(Class<?> implementationClass) {
        Set<Class<?>> keys = new LinkedHashSet<>();
        keys.add(implementationClass);
        for (Class<?> c = implementationClass; c != null && c != Object.class; c = c.getSuperclass()) {
            addInterfaces(c, keys);
        }
        return keys;
    }

    private static void addInterfaces(Class<?> type, Set<Class<?>> keys) {
        for (Class<?> iface : type.getInterfaces()) {
            if (keys.add(iface)) {
                addInterfaces(iface, keys);
            }
        }
    }
}

package com.wellato.adapter.sapjco.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the SAP destinations (connection properties by destination name) and serves them to the
 * SAP JCo runtime as its destination data provider. The JCo library is optional at run time, so it
 * is reached by reflection: {@link #registerDestinationProvider()} registers a provider with
 * com.sap.conn.jco.ext.Environment when that class is present; changed destinations are reported to
 * the JCo event listener.
 */
public class SapJcoDestinationProviderManager {

    private static final Logger LOGGER = LogManager.getLogger(SapJcoDestinationProviderManager.class);
    private static final String ENVIRONMENT = "com.sap.conn.jco.ext.Environment";
    private static final String PROVIDER = "com.sap.conn.jco.ext.DestinationDataProvider";

    private final Map<String, Properties> destinations = new ConcurrentHashMap<>();
    private volatile Object provider;
    private volatile Object eventListener;

    /** Adds or replaces a destination; a replaced destination with other properties is reported to JCo as updated. */
    public void addDestination(String name, Properties properties) {
        if (name == null || properties == null) {
            return;
        }
        Properties copy = new Properties();
        copy.putAll(properties);
        Properties previous = destinations.put(name, copy);
        if (previous != null && !previous.equals(copy)) {
            fireEvent("updated", name);
        }
    }

    /** The properties of a destination (a copy), or null. */
    public Properties getDestinationProperties(String name) {
        Properties properties = name == null ? null : destinations.get(name);
        if (properties == null) {
            return null;
        }
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    public void removeDestination(String name) {
        if (name != null && destinations.remove(name) != null) {
            fireEvent("deleted", name);
        }
    }

    /** Registers this manager as the JCo destination data provider (once; no-op without JCo). */
    public synchronized void registerDestinationProvider() {
        if (provider != null) {
            return;
        }
        try {
            Class<?> environment = Class.forName(ENVIRONMENT);
            Class<?> providerType = Class.forName(PROVIDER);
            if ((Boolean) environment.getMethod("isDestinationDataProviderRegistered").invoke(null)) {
                LOGGER.debug("A JCo destination data provider is already registered");
                return;
            }
            Object proxy = Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] { providerType },
                    new ProviderHandler());
            environment.getMethod("registerDestinationDataProvider", providerType).invoke(null, proxy);
            provider = proxy;
            LOGGER.info("SAP JCo destination data provider registered");
        } catch (ClassNotFoundException e) {
            LOGGER.warn("SAP JCo is not available; destinations are kept but not served");
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("Registering the SAP JCo destination data provider failed", e);
        }
    }

    /** Removes this manager's registration from JCo (no-op when not registered). */
    public synchronized void unregisterDestinationDataProvider() {
        if (provider == null) {
            return;
        }
        try {
            Class<?> environment = Class.forName(ENVIRONMENT);
            Class<?> providerType = Class.forName(PROVIDER);
            environment.getMethod("unregisterDestinationDataProvider", providerType).invoke(null, provider);
            LOGGER.info("SAP JCo destination data provider unregistered");
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("Unregistering the SAP JCo destination data provider failed", e);
        } finally {
            provider = null;
            eventListener = null;
        }
    }

    private void fireEvent(String method, String name) {
        Object listener = eventListener;
        if (listener == null) {
            return;
        }
        try {
            listener.getClass().getMethod(method, String.class).invoke(listener, name);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Reporting destination {} as {} failed", name, method, e);
        }
    }

    /** Answers the calls of JCo on the provider proxy. */
    private final class ProviderHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getDestinationProperties":
                    return getDestinationProperties((String) args[0]);
                case "supportsEvents":
                    return Boolean.TRUE;
                case "setDestinationDataEventListener":
                    eventListener = args[0];
                    return null;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "SapJcoDestinationProvider" + destinations.keySet();
                default:
                    return null;
            }
        }
    }
}

package com.wellato.adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * Registry of the adapter classes by adapter type, handing out one shared instance per type (an
 * adapter keeps its connections, so it must not be created per call).
 */
public final class DataAdapterFactory {

    /** The adapter types a service definition can name. */
    public enum DataAdapterType {
        KONY_SKYREST,
        KONY_DATABASE,
        KONY_AWSAPI_GATEWAY,
        KONY_INTEGRATION_SERVICE,
        CUSTOM;

        /** True when the text is this type's name, ignoring case and surrounding blanks. */
        public boolean nameEquals(String text) {
            return text != null && name().equalsIgnoreCase(text.trim());
        }
    }

    private static final Logger LOGGER = LogManager.getLogger(DataAdapterFactory.class);
    private static final DataAdapterFactory INSTANCE = new DataAdapterFactory();

    private final Map<String, Class<? extends DataAdapter>> adapterClasses = new ConcurrentHashMap<>();
    private final Map<String, DataAdapter> adapterInstances = new ConcurrentHashMap<>();

    private DataAdapterFactory() {
    }

    public static DataAdapterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the adapter class of a type. Registering another class for a type drops the
     * instance of the previous class.
     */
    public void registerDataAdapter(String adapterType, Class<? extends DataAdapter> adapterClass)
            throws DataAdapterException {
        if (adapterType == null || adapterClass == null) {
            throw new DataAdapterException("No data adapter class for type " + adapterType, null, 500, 0);
        }
        String key = key(adapterType);
        Class<? extends DataAdapter> previous = adapterClasses.put(key, adapterClass);
        if (previous != null && !previous.equals(adapterClass)) {
            adapterInstances.remove(key);
        }
    }

    /** The shared instance of the adapter registered for the type, created on first use. */
    public DataAdapter getDataAdapterInstance(String adapterType) throws DataAdapterException {
        if (adapterType == null) {
            throw new DataAdapterException("No data adapter type given", null, 500, 0);
        }
        String key = key(adapterType);
        DataAdapter adapter = adapterInstances.get(key);
        if (adapter != null) {
            return adapter;
        }
        Class<? extends DataAdapter> adapterClass = adapterClasses.get(key);
        if (adapterClass == null) {
            throw new DataAdapterException("No data adapter registered for type " + adapterType, null, 500, 0);
        }
        synchronized (adapterInstances) {
            adapter = adapterInstances.get(key);
            if (adapter == null) {
                try {
                    adapter = adapterClass.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new DataAdapterException("Cannot create data adapter " + adapterClass.getName(), e, 500, 0);
                }
                adapterInstances.put(key, adapter);
                LOGGER.debug("Created data adapter {} for type {}", adapterClass.getName(), adapterType);
            }
        }
        return adapter;
    }

    private static String key(String adapterType) {
        return adapterType.trim().toUpperCase();
    }
}

package com.solvavo.middleware.servlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.solvavo.middleware.common.CustomBackendRequestProvider;
import com.solvavo.middleware.servlet.utils.AnnotationParsingUtil;

/**
 * Process-wide holder of the custom backend request provider: the custom-code class annotated
 * with BackendRequestProvider, found by class-path scanning on first use. While none is found the
 * scan is repeated on the next call, so a provider deployed later is still picked up.
 */
public final class KonyCustomDataProviderManager {

    private static final Logger LOGGER = LogManager.getLogger(KonyCustomDataProviderManager.class);

    private static final KonyCustomDataProviderManager INSTANCE = new KonyCustomDataProviderManager();

    private volatile CustomBackendRequestProvider customDataProvider;

    private KonyCustomDataProviderManager() {
    }

    public static KonyCustomDataProviderManager getInstance() {
        return INSTANCE;
    }

    /** The provider, or null when no custom code declares one. */
    public CustomBackendRequestProvider getCustomDataProvider() {
        CustomBackendRequestProvider provider = customDataProvider;
        if (provider == null) {
            synchronized (this) {
                if (customDataProvider == null) {
                    customDataProvider = AnnotationParsingUtil.loadCustomDataProviderByAnnotation();
                    LOGGER.debug("Custom backend request provider: {}", customDataProvider);
                }
                provider = customDataProvider;
            }
        }
        return provider;
    }
}

/*
 * Declares how a caller reaches operation data and the helpers around an operation: it describes
 * an operation through the operation data builder, then passes the resulting OperationData to
 * getRequestBuilder to build a request. Other getters expose configuration parameters, custom
 * metrics, the result cache, event notification and identity handling.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.api.events.EventNotifier;
import com.solvavo.middleware.api.processor.IdentityHandler;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.registry.AppRegistryException;

public interface ServicesManager {
    /**
     * Fails with AppRegistryException when the operation cannot be resolved from the registry.
     */
    OperationData getOperationData() throws AppRegistryException;

    void updateOperation(String operation);

    ConfigurableParametersHelper getConfigurableParametersHelper();

    OperationDataBuilder getOperationDataBuilder();

    ServiceRequestBuilder getRequestBuilder(OperationData operationData);

    KonyCustomMetrics getKonyCustomMetrics();

    ResultCache getResultCache();

    EventNotifier getEventNotifier();

    IdentityHandler getIdentityHandler();
}

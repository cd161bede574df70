/*
 * Entry object that hands out per-call tools for one app cache: builders for operation data and
 * service requests, configuration access, and custom metrics. It keeps no state beyond the values
 * given at construction, and each factory method returns a new object.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;

public class ServicesManager {

    private AppCache appCache;
    private OperationData operationData;
    private MetricsBean metricsBean;

    public ServicesManager(AppCache appCache, OperationData operationData, MetricsBean metricsBean) {
        this.appCache = appCache;
        this.operationData = operationData;
	this.metricsBean = metricsBean;
    }

    /**
     * Used by ServicesManagerHelper; operationData and metricsBean stay null with this
     * constructor.
     */
    ServicesManager(AppCache appCache) {
        this.appCache = appCache;
    }

    public OperationData getOperationData() throws AppRegistryException {
        return this.operationData;
    }
    
    public ConfigurableParametersHelper getConfigurableParametersHelper() {
	return new ConfigurableParametersHelper();
    }

    public OperationDataBuilder getOperationDataBuilder() {
        return new OperationDataBuilder(appCache);
    }
    
    public ServiceRequestBuilder getRequestBuilder(OperationData serviceDataObject) {
	return new ServiceRequestBuilder(serviceDataObject);
    }
    public KonyCustomMetrics getKonyCustomMetrics() {
	return metricsBean.getKonyCustomMetrics();
    }
}

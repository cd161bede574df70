/*
 * Hands custom code its per-request collaborators, namely operation data, configuration helper,
 * builders, metrics, result cache, event access and identity handler, drawn from state given to
 * the constructor. getRequestBuilder passes each ServiceRequestBuilderImpl the tenant, cache
 * director and a request id taken from the device request data, or a random UUID when there is
 * none. updateOperation is the only method that replaces stored state, rebuilding the operation
 * data around a new operation id. Helpers, builders and result caches are created anew on each
 * call.
 */
package com.solvavo.middleware.api;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.api.events.EventManager;
import com.solvavo.middleware.api.events.EventNotifier;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.processor.IdentityHandler;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @see ServicesManager
 */
public class ServicesManagerImpl implements ServicesManager {

	private static final Logger LOGGER = LogManager.getLogger(ServicesManagerImpl.class);

	private TenantBean<AppCache> tenantBean;
	private OperationData operationData;
	private MetricsBean metricsBean;
	private ConfigurationProperties configurationProperties;
	private CacheDirector cacheDirector;
	private DeviceRequestData deviceRequestData;
	private IdentityHandler identityHandler;

	/**
	 * Constructor
	 * 
	 * @param tenantBean
	 * @param operationData
	 * @param cacheDirector 
	 * @param deviceRequestData 
	 */
	public ServicesManagerImpl(TenantBean<AppCache> tenantBean, OperationData operationData, MetricsBean metricsBean, ConfigurationProperties configurationProperties, CacheDirector cacheDirector, DeviceRequestData deviceRequestData, IdentityHandler identityHandler) {
		this.tenantBean = tenantBean;
		this.operationData = operationData;
		this.metricsBean = metricsBean;
		this.configurationProperties = configurationProperties;
		this.cacheDirector = cacheDirector;
		this.deviceRequestData = deviceRequestData;
		this.identityHandler = identityHandler;
	}
	@Override
	public OperationData getOperationData() throws AppRegistryException {
		return operationData;
	}

	@Override
	public ConfigurableParametersHelper getConfigurableParametersHelper() {
		// A new helper is built on every call over the stored configuration properties.
		return new ConfigurableParametersHelper(this.configurationProperties);
	}
	@Override
	public OperationDataBuilder getOperationDataBuilder() {
		// Passes a null HTTP method when no operation data was supplied, so this works even
		// without a current operation.
		return new OperationDataBuilderImpl(tenantBean.getAppCache(), operationData == null? null : operationData.getHttpMethod());
	}

	@Override
	public ServiceRequestBuilder getRequestBuilder(OperationData serviceDataObject) {
		// With device request data the id matches the incoming request, keeping log lines
		// correlated; without it each call produces a different UUID.
		String requestId = deviceRequestData != null ? deviceRequestData.getRequestId() : UUID.randomUUID().toString();
		LOGGER.debug("Request ID for this request is {}", requestId); 
		return new ServiceRequestBuilderImpl(serviceDataObject, tenantBean, cacheDirector, requestId);
	}

	@Override
	public KonyCustomMetrics getKonyCustomMetrics() {
		return metricsBean.getKonyCustomMetrics();
	}

	public void updateOperation(String operation) {
		// Unlike getOperationDataBuilder this needs non-null operation data; service id, version,
		// object id and HTTP method are kept and only the operation id changes.
		OperationDataBuilderImpl builder = new OperationDataBuilderImpl(tenantBean.getAppCache(), operationData.getHttpMethod());
		OperationData newOperationData = builder.withServiceId(operationData.getServiceId()).withVersion(operationData.getVersion()).withObjectId(operationData.getObjectId()).withOperationId(operation).buildQuietly();
		this.operationData = newOperationData;
	}

	@Override
	public ResultCache getResultCache() {
		// The log message is concatenated on every call, even when debug logging is off; each call
		// wraps the shared cache director in a new ResultCacheImpl.
		LOGGER.debug("Retrieving the result cache with cache type "+CacheProperties.CACHE_TYPE.getFromConfig());
		return new ResultCacheImpl(this.cacheDirector);
	}

	public DeviceRequestData getDeviceRequestData() {
		return this.deviceRequestData;
	}

	@Override
	public EventNotifier getEventNotifier() {
		// Notifier and manager come from the EventController singleton, not from any state held by
		// this instance.
		return EventController.getInstance().getEventNotifier();
	}

	public EventManager getEventManager() {
		return EventController.getInstance().getEventManager();
	}

	@Override
	public IdentityHandler getIdentityHandler() {
		return identityHandler;
	}

}

/*
 * A per-request handle that holds the tenant cache, current operation, metrics, configuration,
 * cache director, device request data and gateway wrapper, and builds helper objects from them on
 * demand. The constructor creates one TransactionInfo, which is shared by the database transaction
 * manager and by every request builder and object service invoker builder handed out here.
 * operationData is the only mutable input: updateOperation swaps it, and later calls that read it
 * (getServiceMonitor, getEventNotifier and the parent service name) see the new value. The
 * identity handler is created lazily, on first request, and only if a gateway wrapper was
 * supplied.
 */
package com.solvavo.middleware.api;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.rdbms.transaction.TransactionInfo;
import com.solvavo.middleware.api.events.EventManager;
import com.solvavo.middleware.api.events.EventNotifier;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.events.impl.EventNotifierWithOperationData;
import com.solvavo.middleware.api.processor.IdentityHandler;
import com.solvavo.middleware.api.processor.impl.IdentityHandlerImpl;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tracer.MiddlewareTracer;
import com.solvavo.middleware.tracer.MiddlewareTracerStore;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ServicesManagerImpl implements ServicesManager {

    private static final Logger LOGGER = Logger.getLogger(ServicesManagerImpl.class);

    private final TenantBean<AppCache> tenantBean;

    private OperationData operationData;

    private final MetricsBean metricsBean;

    private final ConfigurationProperties configurationProperties;

    private final CacheDirector cacheDirector;

    private final DeviceRequestData deviceRequestData;

    private IdentityHandler identityHandler;

    private DatabaseTransactionManager databaseTransactionManager;

    private TransactionInfo databaseTransactionInfo;

    private final MBAASGateWayWrapper mbaasGatewayWrapper;

    public ServicesManagerImpl(TenantBean<AppCache> tenantBean, OperationData operationData, MetricsBean metricsBean,
            ConfigurationProperties configurationProperties, CacheDirector cacheDirector,
            DeviceRequestData deviceRequestData, MBAASGateWayWrapper mbaasGatewayWrapper) {
        this.tenantBean = tenantBean;
        this.operationData = operationData;
        this.metricsBean = metricsBean;
        this.configurationProperties = configurationProperties;
        this.cacheDirector = cacheDirector;
        this.deviceRequestData = deviceRequestData;
        this.mbaasGatewayWrapper = mbaasGatewayWrapper;
        // This instance is shared, not copied, into each builder, so database work started through
        // any of them is tracked in the same TransactionInfo.
        this.databaseTransactionInfo = new TransactionInfo();
        this.databaseTransactionManager = new DatabaseTransactionManagerImpl(databaseTransactionInfo);
    }

    @Override
    public OperationData getOperationData() throws AppRegistryException {
        return operationData;
    }

    public DatabaseTransactionManager getDatabaseTransactionManager() {
        return databaseTransactionManager;
    }

    @Override
    public ConfigurableParametersHelper getConfigurableParametersHelper() {
        return new ConfigurableParametersHelper(configurationProperties);
    }

    @Override
    public OperationDataBuilder getOperationDataBuilder() {
        // Also works when no operation is set; the builder then gets a null HTTP method.
        return new OperationDataBuilderImpl(tenantBean.getAppCache(),
                operationData == null ? null : operationData.getHttpMethod());
    }

    @Override
    public ServiceRequestBuilder getRequestBuilder(OperationData serviceDataObject) {
        // Requests with device data reuse its id; otherwise each call gets a fresh random UUID, so
        // two builders from the same manager get different ids.
        String requestId = deviceRequestData != null ? deviceRequestData.getRequestId() : UUID.randomUUID().toString();
        LOGGER.D().debugLog(Logger.T, "Request ID for this request is {}", requestId);
        // Changes the caller's OperationData in place, marking this manager's operation as the
        // parent of the call being built.
        serviceDataObject.setParentServiceName(getParentServiceName());
        return new ServiceRequestBuilderImpl(serviceDataObject, tenantBean, cacheDirector, requestId,
                databaseTransactionInfo);
    }

    @Override
    public KonyCustomMetrics getKonyCustomMetrics() {
        return metricsBean.getKonyCustomMetrics();
    }

	public void updateOperation(String operation) {
		// Keeps the service id, version, object id and HTTP method, and changes only the operation
		// id. It needs operationData to be non-null.
		OperationData newOperationData = new OperationDataBuilderImpl(tenantBean.getAppCache(),
				operationData.getHttpMethod()).withServiceId(operationData.getServiceId())
						.withVersion(operationData.getVersion()).withObjectId(operationData.getObjectId())
						.withOperationId(operation).buildQuietly();
		
		operationData = newOperationData;
	}

	@Override
	public ResultCache getResultCache() {
		LOGGER.D().debugLog(Logger.T,
				"Retrieving the result cache with cache type " + CacheProperties.CACHE_TYPE.getFromConfig());
		// A new wrapper is created on each call, but all of them sit on the same cacheDirector.
		return new ResultCacheImpl(cacheDirector);
	}

    public DeviceRequestData getDeviceRequestData() {
        return this.deviceRequestData;
    }

    @Override
    public EventNotifier getEventNotifier() {
        // The notifier gets the operation set at call time; a later updateOperation does not reach
        // notifiers made before it.
        return new EventNotifierWithOperationData(operationData);
    }

    public EventManager getEventManager() {
        return EventController.getInstance().getEventManager();
    }

    @Override
    public IdentityHandler getIdentityHandler() {
        lazyInitializeIdentityHandlerIfNull();
        return identityHandler;
    }

    public ServiceMonitor getServiceMonitor() {
        // Dereferences operationData, so a manager built without one fails here.
        return new ServiceMonitorImpl(operationData.getServiceId(), metricsBean);
    }

    public ObjectServiceInvokerBuilder getObjectServiceInvokerBuilder(OperationData serviceDataObject) {
        String requestId = deviceRequestData != null ? deviceRequestData.getRequestId() : UUID.randomUUID().toString();
        LOGGER.D().debugLog(Logger.T, "Request ID for this request is {}", requestId);
        serviceDataObject.setParentServiceName(getParentServiceName());
        return new ObjectServiceInvokerBuilderImpl(serviceDataObject, tenantBean, cacheDirector, requestId,
                databaseTransactionInfo);
    }

    public MeteringService getMeteringService() {
        return new MeteringServiceImpl();
    }

    public MiddlewareTracer getTracer(Class<? extends Object> component, Map<String, String> constructorTags)
            throws FabricCustomCodeException {
        return MiddlewareTracerStore.getTracer(component, constructorTags);
    }

    private String getParentServiceName() {
        if (operationData != null) {
            // With no operation set, the metrics service name is used, and null if there are no
            // metrics either. Example: service "Orders", blank object id, operation "get", method
            // "GET" gives "Orders/get/GET"; with object id "Order" it gives "Orders/Order/GET".
            String operationName = StringUtils.isNotBlank(operationData.getObjectId()) ? operationData.getObjectId()
                    : operationData.getOperationId();
            // A missing HTTP method drops the last segment instead of adding "/null".
            String httpMethod = (operationData != null && operationData.getHttpMethod() != null)
                    ? ("/" + operationData.getHttpMethod()) : "";
            return operationData.getServiceId() + "/" + operationName + httpMethod;
        }
        if (metricsBean != null) {
            return metricsBean.getServiceName();
        }
        return null;
    }

    /**
     * With no gateway wrapper the field stays null, so getIdentityHandler returns null. The second
     * check, inside the lock, stops two threads that both saw null from each building a handler.
     */
    private void lazyInitializeIdentityHandlerIfNull() {
        if (identityHandler == null) {
            if (mbaasGatewayWrapper == null) {
                LOGGER.D()
                        .debugLog(Logger.T, "GatewayWrapper is null. Can not instantiate IdentityHandler");

                return;
            }
            synchronized (this) {
                if (identityHandler == null) {
                    identityHandler = new IdentityHandlerImpl(mbaasGatewayWrapper.getGateway());
				}
            }
        }
    }
}

/*
 * Holds the per-request state for one middleware call: identifiers, HTTP details, pass-through
 * flags, cache handles and the app cache. It also derives values from that state on demand.
 * getServiceId resolves a service id through three fallbacks, and the lookup that needs metadata
 * reads it from the app cache keyed by appId and apiVersion, so those fields and setAppCache must
 * be set before any metadata-dependent getter runs. getServiceInfoForTimerData builds a monitoring
 * map from the resolved values once and caches it. It then pushes service and operation names into
 * the logging DiagnosticContext on every call.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RequestContext {

    private String serviceId;
    private String requestedAppVersion;
    private String objectId;
    private String operationId;
    private String requestedmethod;
    private String requestOverrideMethod;
    private String appId;
    private String apiVersion;
    private String authHeader;
    private String securityLevel;
    private String requestedUrl;
    private String requestId;
    private String resourceName;
    private String requestType;
    private boolean bulkRequest;
    private boolean requestPassThrough;
    private boolean responsePassThrough;
    private boolean objectLevelCall = false;
    private MBAASLogicalUrlEnum logicalUrl;
    private AppCache appCache;
    private TenantBean<AppCache> tenantBean;
    private JsonElement rawJson;
    private MBAASGateWayWrapper gateWayWrapper;
    private boolean requestCacheSupported;
    private String serviceCategory;
    private CacheDirector cacheDirector;
    /**
     * Filled lazily on the first getServiceInfoForTimerData call and never cleared, so it reflects
     * the field values at that moment.
     */
    private final Map<String, String> serviceInfoForTimerData = new HashMap<>();

    /**
     * Read from the environment on each call rather than stored per request.
     */
    public boolean isGatewayEnabled() {
        return EnvironmentFactory.getEnvironment().isGatewayEnabled();
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public String getRequestedUrl() {
        return requestedUrl;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Appends appId directly to the logical URL's resource path with no separator, so a path
     * "/res/" and appId "Bank" give "/res/Bank". A NullPointerException is thrown if setLogicalUrl
     * was never called.
     */
    public String getResourceUrl() {
        return new StringBuilder(logicalUrl.getResourcePath()).append(getAppId()).toString();
    }

    public void setLogicalUrl(MBAASLogicalUrlEnum logicalUrl) {
        this.logicalUrl = logicalUrl;
    }

    public MBAASGateWayWrapper getGateWayWrapper() {
        return gateWayWrapper;
    }

    void setGateWayWrapper(MBAASGateWayWrapper gateWayWrapper) {
        this.gateWayWrapper = gateWayWrapper;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    public void setRequestedUrl(String requestedUrl) {
        this.requestedUrl = requestedUrl;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * Resolution order: a non-blank explicit serviceId wins. Otherwise the operation mapping for
     * objectId and operationId in the app metadata supplies it. Failing that, the object-service
     * fallback is used. The metadata path calls getAppMetadata up to four times, so appCache must
     * already be set.
     */
    public String getServiceId() {
        if (StringUtils.isNotBlank(serviceId)) {
            return serviceId;
        }else if (getAppMetadata() != null && getAppMetadata().getOperatonMapingByObjectId(this.objectId) != null
                && getAppMetadata().getOperatonMapingByObjectId(this.objectId).get(this.operationId) != null) {
            return ((Operationmapping) getAppMetadata().getOperatonMapingByObjectId(this.objectId).get(this.operationId))
                    .getServiceid();
        } else {
            return serviceIdForObjectServiceLevelCall();
        }
    }

    /**
     * A new key is built on each call from the current appId and apiVersion, so changing either
     * one changes which metadata getAppMetadata returns.
     */
    public AppVersion getAppVersion() {
        return new AppVersion(appId, apiVersion);
    }

    public String getRequestedAppVersion() {
        return requestedAppVersion;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Returns the operation id that getServiceId uses as the key into the object's operation
     * mapping.
     */
    public String getDefaultOperation() {
        return operationId;
    }

    public String getRequestedMethod() {
        return requestedmethod;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    void setRequestedAppVersion(String requestedAppVersion) {
        this.requestedAppVersion = requestedAppVersion;
    }


    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setDefaultOperation(String operationId) {
        this.operationId = operationId;
    }

    public void setRequestedMethod(String requestedmethod) {
        this.requestedmethod = requestedmethod;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    void setBulkRequest(boolean bulkRequest) {
        this.bulkRequest = bulkRequest;
    }

    public boolean isBulkRequest() {
        return bulkRequest;
    }

    public boolean isRequestpassthrough() {
        return requestPassThrough;
    }

    public void setRequestPassThrough(boolean requestPassThrough) {
        this.requestPassThrough = requestPassThrough;
    }

    public void setResponsePassThrough(boolean responsePassThrough) {
        this.responsePassThrough = responsePassThrough;
    }

    public boolean isResponsePassThrough() {
        return responsePassThrough;
    }

    public boolean isObjectLevelCall() {
        return objectLevelCall;
    }

    public void setObjectLevelCall(boolean objectCall) {
        this.objectLevelCall = objectCall;
    }

    public AppCache getAppCache() {
        return appCache;
    }

    public void setAppCache(AppCache appCache) {
        this.appCache = appCache;
    }

    /**
     * Looks up metadata in the app cache for the current app version and casts it to
     * ApplicationMetadata. A NullPointerException is thrown if appCache has not been set.
     */
    public ApplicationMetadata getAppMetadata() {
        return (ApplicationMetadata) appCache.getAppMetadata(getAppVersion());
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public JsonElement getRawJson() {
        return rawJson;
    }

    public void setRawJson(JsonElement rawJson) {
        this.rawJson = rawJson;
    }

    public TenantBean<AppCache> getTenantBean() {
        return tenantBean;
    }

    public void setTenantBean(TenantBean<AppCache> tenantBean) {
        this.tenantBean = tenantBean;
    }

    public boolean isRequestCacheSupported() {
        return requestCacheSupported;
    }

    public void setRequestCacheSupported(boolean requestCacheSupported) {
        this.requestCacheSupported = requestCacheSupported;
    }

    public String getServiceCategory() {
        return serviceCategory;
    }

    public void setServiceCategory(String serviceCategory) {
        this.serviceCategory = serviceCategory;
    }

    public CacheDirector getCacheDirector() {
        return cacheDirector;
    }

    public void setCacheDirector(CacheDirector cacheDirector) {
        this.cacheDirector = cacheDirector;
    }

    public String getRequestOverrideMethod() {
        return requestOverrideMethod;
    }

    public void setRequestOverrideMethod(String requestOverrideMethod) {
        this.requestOverrideMethod = requestOverrideMethod;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * Only the first call prepares the map, so fields changed afterwards are not reflected. The
     * diagnostic fields are re-added on every call. The internal map itself is returned, so
     * callers' edits change what later calls return.
     */
    public Map<String, String> getServiceInfoForTimerData() {
        if (serviceInfoForTimerData.isEmpty()) {
            prepareServiceInfoForTimerData();
        }
        addFieldsInDiagnosticContext();
        return serviceInfoForTimerData;
    }

    private void prepareServiceInfoForTimerData() {
        serviceInfoForTimerData.put(MonitoringProperties.SERVICE_NAME.getName(), getDefaultIfNull(getAppId()));
        serviceInfoForTimerData.put(MonitoringProperties.SERVICE_VERSION.getName(), getDefaultIfNull(getApiVersion()));

        // A non-blank objectId is used as the operation name ahead of the resolved service id.
        String operationName = StringUtils.isNotBlank(objectId) ? objectId : getServiceId();
        serviceInfoForTimerData.put(MonitoringProperties.OPERATION_NAME.getName(), getDefaultIfNull(operationName));

        serviceInfoForTimerData.put(MonitoringProperties.VERB.getName(), getDefaultIfNull(getRequestedMethod()));

        // getMetadata calls use getMetadata as their service type
        if ("getMetadata".equalsIgnoreCase(getServiceId())) {
            serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(),
                    "getMetadata");
        } else if (getAppMetadata() != null && getAppMetadata().getServiceMetadata(getServiceId()) != null) {
            // The service type comes from the metadata entry for the resolved service id, with
            // "unknown" used if that type is blank.
            serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(),
                    getDefaultIfNull(getAppMetadata().getServiceMetadata(getServiceId()).getService().getServiceType()));
        } else {
            // Reached when no metadata exists for the service. That includes the case where
            // appMetadata itself is null.
            serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(), "unknown");
        }

        // Category is derived from the service type stored just above. Orchestration types force
        // "Orchestration", overriding any category set through setServiceCategory.
        if (MonitoringUtils
                .isOrchestrationService(serviceInfoForTimerData.get(MonitoringProperties.SERVICE_TYPE.getName()))) {
            serviceInfoForTimerData.put(MonitoringProperties.SERVICE_CATEGORY.getName(),
                    "Orchestration");
        } else {
            serviceInfoForTimerData.put(MonitoringProperties.SERVICE_CATEGORY.getName(),
                    getDefaultIfNull(getServiceCategory()));
        }
    }

    private void addFieldsInDiagnosticContext() {
        // Version "1.0" logs the bare appId, for example "Bank". Any other version logs
        // "appId/version", for example "Bank/2.0". The operation name is taken from the
        // already-prepared map, so this must run after prepareServiceInfoForTimerData.
        String serviceNameToLog = StringUtils.equals("1.0", apiVersion) ? appId
                : String.format("%s/%s", appId, apiVersion);
        String opName = serviceInfoForTimerData.get(MonitoringProperties.OPERATION_NAME.getName());
        DiagnosticContext.addCustomFields("svc", serviceNameToLog);
        DiagnosticContext.addCustomFields("op", opName);
    }

    /**
     * With appId "Bank" and requestType "sync" this yields "Bank-sync". A blank requestType yields
     * "getMetadata", which the monitoring map then reports as service type "getMetadata".
     */
    private String serviceIdForObjectServiceLevelCall() {
        return StringUtils.isNotBlank(requestType) ? (appId + "-" + requestType)
                : "getMetadata";
    }

    /**
     * Null, empty and whitespace-only values all become "unknown", so every monitoring entry set
     * through this helper is non-blank.
     */
    private String getDefaultIfNull(String value) {
        return StringUtils.defaultIfBlank(value, "unknown");
    }

}

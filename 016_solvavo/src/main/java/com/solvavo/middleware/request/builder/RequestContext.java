/*
 * Holds the state of one incoming request while the middleware builds and runs it. This includes
 * the app, API version, object, operation, HTTP method and URL, the pass-through and bulk flags,
 * and handles to the app cache, tenant, gateway wrapper and cache director. Most members are plain
 * accessors, but a few values are derived on demand. getServiceId prefers an explicit id, then the
 * app metadata mapping, then a derived fallback. getAppMetadata resolves through appCache by appId
 * and apiVersion, so appCache must be set before either of them, or the timer-data map, is used.
 * The monitoring map is built once, and each read also pushes service and operation fields into
 * the diagnostic context.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.DiagnosticContextHelper;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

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
	 * Filled lazily by the first getServiceInfoForTimerData call. An empty map is the only marker
	 * that it still needs building, so later changes to appId, objectId and similar fields are not
	 * reflected once it is filled.
	 */
	private final Map<String, String> serviceInfoForTimerData = new HashMap<>();

    /**
     * Reads the process-wide environment setting rather than any field of this request, so every
     * context gives the same answer.
     */
    public boolean isGatewayEnabled() {
        return EnvironmentFactory.getEnvironment().isGatewayEnabled();
    }

    public String getSecurityLevel() {
        return this.securityLevel;
    }

    public String getAuthHeader() {
        return this.authHeader;
    }

    public String getRequestedUrl() {
        return this.requestedUrl;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getResourceName() {
        return this.resourceName;
    }

    public String getResourceUrl() {
        // Joins the logical URL's resource path and appId with no separator added between them.
        // setLogicalUrl must have been called first.
        return new StringBuilder(logicalUrl.getResourcePath()).append(getAppId()).toString();
    }

    public void setLogicalUrl(MBAASLogicalUrlEnum logicalUrl) {
        this.logicalUrl = logicalUrl;
    }

    public MBAASGateWayWrapper getGateWayWrapper() {
        return this.gateWayWrapper;
    }

    public void setGateWayWrapper(MBAASGateWayWrapper gateWayWrapper) {
        this.gateWayWrapper = gateWayWrapper;
    }

    public void setSecurityLevel(final String securityLevel) {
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
    /*
     * Service Id to be executed (live operation/metadata operation as per request).
     *
     */

    public String getServiceId() {
        // A whitespace-only id counts as blank and falls through to the metadata lookup.
        if(StringUtils.isNotBlank(this.serviceId)){
            return this.serviceId;
        }
        // Looks up the operation mapping for objectId, then the entry for operationId, and uses
        // that entry's service id. Each getAppMetadata call goes back to appCache, so appCache
        // must already be set here.
        if(getAppMetadata()!=null && getAppMetadata().getOperatonMapingByObjectId(objectId)!=null && getAppMetadata().getOperatonMapingByObjectId(objectId).get(operationId) !=null) {
            return getAppMetadata().getOperatonMapingByObjectId(objectId).get(operationId).getServiceid();
        }
        // Reached when there is no explicit id and no mapping, including when app metadata or the
        // object's mapping is absent.
        return serviceIdForObjectServiceLevelCall();        
    }

    /*
     * Requested App Id and version (excluding metadata version as per URL)
     *
     */

    public AppVersion getAppVersion(){
        // Built fresh on each call from appId and apiVersion. requestedAppVersion is not used
        // here, so metadata lookups follow those two fields.
        return  new AppVersion(appId,apiVersion);
    }

    public String getRequestedAppVersion(){
        return this.requestedAppVersion;
    }
    
    public String getObjectId(){
    	return this.objectId;
    }
    
    public String getDefaultOperation(){
    	return this.operationId;
    }
    
    public String getRequestedMethod() {
    	return this.requestedmethod;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Package-private, like setBulkRequest, so only code in this package can change it.
     */
    void setRequestedAppVersion(String appVersion){
        this.requestedAppVersion = appVersion;
    }

    public void setObjectId(String objectId){
    	this.objectId = objectId;
    }

    public void setDefaultOperation(String operationId){
    	this.operationId = operationId;
    }
    
    public void setRequestedMethod(String requestedmethod){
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

	public void setRequestPassThrough(final boolean requestPassThrough) {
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
	
	public ApplicationMetadata getAppMetadata() {
		// The cast assumes the cache holds ApplicationMetadata for this key. Changing appId or
		// apiVersion changes which entry is returned.
		return (ApplicationMetadata) appCache.getAppMetadata(getAppVersion());
	}

	
	public String getApiVersion() {
		return apiVersion;
	}

	
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public JsonElement getRawJson() {
		return this.rawJson;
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

	/**
	 * @return the requestType
	 */
	public String getRequestType() {
		return requestType;
	}

	/**
	 * @param requestType the requestType to set
	 */
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	
	/**
     * @return the service info used for timer data
     */
	public Map<String, String> getServiceInfoForTimerData() {
		// After the first build, the same mutable map instance is returned on every call, so
		// callers share it. The diagnostic context is refreshed on every call, not just the first.
		if (serviceInfoForTimerData.isEmpty()) {
			prepareServiceInfoForTimerData();
		}
		addFieldsInDiagnosticContext();
		return serviceInfoForTimerData;
	}

     private void prepareServiceInfoForTimerData() {
		serviceInfoForTimerData.put(MonitoringProperties.SERVICE_NAME.getName(),
				getDefaultIfNull(getAppId()));
		serviceInfoForTimerData.put(MonitoringProperties.SERVICE_VERSION.getName(),
				getDefaultIfNull(getApiVersion()));
		// objectId, when present, names the operation. Otherwise the full getServiceId resolution
		// is used, which may yield the derived fallback.
		String operationName = StringUtils.isNotBlank(objectId) ?  objectId : getServiceId();
        serviceInfoForTimerData.put(MonitoringProperties.OPERATION_NAME.getName(),
                getDefaultIfNull(operationName));
		serviceInfoForTimerData.put(MonitoringProperties.VERB.getName(),
				getDefaultIfNull(getRequestedMethod()));
		// Matches the "getMetadata" fallback from serviceIdForObjectServiceLevelCall, ignoring
		// case, and skips the metadata lookup.
		if ("getMetadata".equalsIgnoreCase(getServiceId())) {
            serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(), "getMetadata");
		} else {
			// A missing app metadata entry and a missing service entry both give the type
			// "unknown".
			if (getAppMetadata() != null) {
				if (getAppMetadata().getServiceMetadata(getServiceId()) != null) {
					serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(),
							getDefaultIfNull(getAppMetadata().getServiceMetadata(getServiceId()).getService().getServiceType()));
				} else {
					serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(),
							"unknown");
				}
			} else { 
				serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(),
						"unknown");
			}
		}
		// Must run after SERVICE_TYPE is stored, because the category is decided from that stored
		// type. An orchestration type overrides any serviceCategory that was set.
		if (MonitoringUtils.isOrchestrationService(
				serviceInfoForTimerData.get(MonitoringProperties.SERVICE_TYPE.getName()))) {
			serviceInfoForTimerData.put(MonitoringProperties.SERVICE_CATEGORY.getName(),
					"Orchestration");
		} else {
			serviceInfoForTimerData.put(MonitoringProperties.SERVICE_CATEGORY.getName(),
					getDefaultIfNull(getServiceCategory()));
		}
    }

    private void addFieldsInDiagnosticContext() {
		DiagnosticContextHelper.logCustomDiagnosticContext("svc",
				() -> StringUtils.equals("1.0", apiVersion) ? appId : String.format("%s/%s", appId, apiVersion));
        	DiagnosticContextHelper.logCustomDiagnosticContext("op",
				() ->serviceInfoForTimerData.get(MonitoringProperties.OPERATION_NAME.getName()));
    }

	private String serviceIdForObjectServiceLevelCall() {
		// When requestType is set and the URL is not a "/metadata/v1/" URL, the id is appId, a
		// hyphen, then requestType; for example "Orders" and "sync" give "Orders-sync".
		// StringUtils.contains returns false for a null URL, so a null URL also takes that branch.
		// Otherwise the id is "getMetadata".
		return (StringUtils.isNotBlank(requestType) && !StringUtils.contains(requestedUrl, "/metadata/v1/")) ? appId + "-" + requestType : "getMetadata";
    }

	private String getDefaultIfNull(String string) {
		// Null, empty and whitespace-only values all become "unknown".
		return StringUtils.defaultIfBlank(string, "unknown");
	}
}

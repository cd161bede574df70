/*
 * Holds the values of one request and derives a few more on demand. The service id falls back to
 * the operation mapping in the application metadata, and the resource URL joins the logical URL's
 * resource path with the app id. The monitoring tag map is built once from these values. The
 * gateway wrapper, requested app version and bulk flag have package-private setters, so only code
 * in this package can set them. appCache must be set before getAppMetadata or getServiceId looks
 * up metadata, and logicalUrl must be set before getResourceUrl, since both are dereferenced
 * directly.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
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

/**
 * Represents a context of a single request 
 *
 */

public class RequestContext {
	private String serviceId;
    private String requestedAppVersion;
    private String objectId;
    private String operationId;
    private String requestedmethod;
    private String appId;
    private String apiVersion;
    private String authHeader;
    private String securityLevel;
    private String requestedUrl;
    private String requestId;
    private String resourceName;
    private boolean bulkRequest;
    private boolean requestPassThrough, responsePassThrough;
    private boolean objectLevelCall = false;
    private MBAASLogicalUrlEnum logicalUrl;
    private AppCache appCache;
    private TenantBean<AppCache> tenantBean;
    private JsonElement rawJson;
    private MBAASGateWayWrapper gateWayWrapper;
    private boolean requestCacheSupported;
    private String serviceCategory;
    /**
     * Filled lazily by getServiceInfoForTimerData; the field is final, so every call returns the
     * same map instance, and later changes to the other fields do not refresh it once it holds
     * entries.
     */
    private final Map<String, String> serviceInfoForTimerData = new HashMap<String, String>();
    
    /**
     * Read from the global environment on every call, not from any value stored in this request.
     */
    public boolean isGatewayEnabled(){
    	return EnvironmentFactory.getEnvironment().isGatewayEnabled();
    }
    /**
	 * @return the securityLevel
	 */
	public String getSecurityLevel() {
		return securityLevel;
	}
	
	/**
	 * @return the authHeader
	 */
	public String getAuthHeader() {
		return authHeader;
	}
	
	/**
	 * @return the requestedUrl
	 */
	public String getRequestedUrl() {
		return requestedUrl;
	}
	
	/**
	 * @return the requestId
	 */
	public String getRequestId() {
		return requestId;
	}
	
	/**
	 * @return the resourceName
	 */
	public String getResourceName() {
		return resourceName;
	}	
    public String getResourceUrl()
    {
    	// The app id is appended with no separator, so a resource path P and app id A give exactly
    	// P followed by A.
    	StringBuilder builder = new StringBuilder(logicalUrl.getResourcePath());
    	builder.append(getAppId());
    	return builder.toString();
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
	/**
	 * @param securityLevel the securityLevel to set
	 */
	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}
	
	/**
	 * @param authHeader the authHeader to set
	 */
	public void setAuthHeader(String authHeader) {
		this.authHeader = authHeader;
	}
	
	/**
	 * @param requestedUrl the requestedUrl to set
	 */
	public void setRequestedUrl(String requestedUrl) {
		this.requestedUrl = requestedUrl;
	}
	
	/**
	 * @param requestId the requestId to set
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	/**
	 * @param resourceName the resourceName to set
	 */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
	/**
	 * @return the serviceId
	 */
	public String getServiceId() {
		// Resolution order: an explicitly set non-blank service id wins, then the operation
		// mapping found by objectId and operationId, then "getMetadata" when objectId is blank,
		// else null.
		if(StringUtils.isNotBlank(serviceId)){
    		return this.serviceId;
    	}
		// getAppMetadata is called up to four times here, and each call builds a new AppVersion
		// key and asks appCache again.
		if(getAppMetadata() != null && getAppMetadata().getOperatonMapingByObjectId(this.objectId) != null && getAppMetadata().getOperatonMapingByObjectId(this.objectId).get(this.operationId) != null){
    		return ((Operationmapping) getAppMetadata().getOperatonMapingByObjectId(this.objectId).get(this.operationId)).getServiceid();
    	}
    	// Example: a blank objectId with no mapping gives "getMetadata", while objectId "Account"
    	// with no mapping for the operation gives null.
    	if(StringUtils.isBlank(objectId)) return "getMetadata";
		return null;
	}

	/**
	 * @return the app version
	 */
	public AppVersion getAppVersion() {
		// Built from appId and apiVersion, not from requestedAppVersion, and a new instance is
		// returned on every call.
		return new AppVersion(this.appId,this.apiVersion);
	}

	/**
	 * 
	 * @return requestedAppVersion
	 */
	 public String getRequestedAppVersion() {
	        return requestedAppVersion;
	 }

	/**
	 * @return the objectId
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * @return the operationId
	 */
	public String getDefaultOperation() {
		// The stored operationId is the key getServiceId uses in the object's operation mapping.
		return operationId;
	}

	/**
	 * @return the requestedmethod
	 */
	public String getRequestedMethod() {
		return requestedmethod;
	}

	/**
	 * @param serviceId the serviceId to set
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * 
	 * @param requestedAppVersion
	 */
	void setRequestedAppVersion(String requestedAppVersion) {
        this.requestedAppVersion = requestedAppVersion;
	}

	
	/**
	 * @param objectId the objectId to set
	 */
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * @param operationId the operationId to set
	 */
	public void setDefaultOperation(String operationId) {
		this.operationId = operationId;
	}

	/**
	 * @param requestedmethod the requestedmethod to set
	 */
	public void setRequestedMethod(String requestedmethod) {
		this.requestedmethod = requestedmethod;
	}

	
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	/**
	 * @param bulkRequest the bulkRequest to set
	 */
	void setBulkRequest(boolean bulkRequest) {
		this.bulkRequest = bulkRequest;
	}
	/**
	 * @return the bulkRequest
	 */
	public boolean isBulkRequest() {
		return bulkRequest;
	}
	/**
	 * @return the requestPassThrough
	 */
	public boolean isRequestpassthrough() {
		return requestPassThrough;
	}
	/**
	 * @param requestPassThrough the requestPassThrough to set
	 */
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
	public ApplicationMetadata getAppMetadata(){
		// The value returned by the cache is cast to ApplicationMetadata, keyed by the AppVersion
		// built from appId and apiVersion.
		return (ApplicationMetadata) this.appCache.getAppMetadata(getAppVersion()); 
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
	
	public Map<String, String> getServiceInfoForTimerData() {
		// prepareServiceInfoForTimerData always puts at least five keys, even when their values
		// are null, so it runs once and the first call fixes the values.
		if(serviceInfoForTimerData.isEmpty()) {
			prepareServiceInfoForTimerData();
		}
		return serviceInfoForTimerData;
	}
	
	private void prepareServiceInfoForTimerData() {
		serviceInfoForTimerData.put(MonitoringProperties.SERVICE_NAME.getName(), getAppId());
		serviceInfoForTimerData.put(MonitoringProperties.SERVICE_VERSION.getName(), getApiVersion());
		// The operation name prefers objectId and only falls back to the derived service id when
		// objectId is blank.
		String operationName = StringUtils.isNotBlank(this.objectId) ? this.objectId : this.getServiceId();
		serviceInfoForTimerData.put(MonitoringProperties.OPERATION_NAME.getName(), operationName);
		serviceInfoForTimerData.put(MonitoringProperties.VERB.getName(), getRequestedMethod());
		// When the service id is "getMetadata" in any case, the type is set literally. Otherwise
		// it comes from the service metadata if found. If neither applies, no SERVICE_TYPE key is
		// added and the check below receives null.
		if("getMetadata".equalsIgnoreCase(getServiceId())) {
			serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(), "getMetadata");
		} else if(getAppMetadata() != null && getAppMetadata().getServiceMetadata(this.getServiceId()) != null){
				serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(), getAppMetadata().getServiceMetadata(this.getServiceId()).getService().getServiceType());
		}
		// The category is "Orchestration" whenever MonitoringUtils classes the service type as
		// orchestration. Otherwise it is the value given to setServiceCategory, which may be null.
		if(MonitoringUtils.isOrchestrationService(serviceInfoForTimerData.get(MonitoringProperties.SERVICE_TYPE.getName()))) {
			serviceInfoForTimerData.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Orchestration");
		} else {
			serviceInfoForTimerData.put(MonitoringProperties.SERVICE_CATEGORY.getName(), this.getServiceCategory());
		}
		
	}

}

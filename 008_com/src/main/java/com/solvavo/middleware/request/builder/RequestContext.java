/*
 * Holds the state of one middleware request and derives service and monitoring values from it.
 * Identifiers (app, API version, object, operation, method), pass-through flags and collaborators
 * such as the app cache, gateway wrapper and cache director are stored through setters; some
 * setters are package-private. getServiceId resolves a service id in this order: the explicit id,
 * then the app metadata's operation mapping, then a default built from appId and requestType.
 * getServiceInfoForTimerData builds a monitoring map once, then pushes "svc" and "op" entries into
 * the diagnostic context on every call. Set appCache, appId and apiVersion before calling these
 * getters, because the map is never rebuilt after it is first filled.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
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
	private String clientUUID;
	private String tokenId;

    /**
     * Reads the gateway flag from the current environment on each call instead of storing it, so
     * it is not per-request state.
     */
    public boolean isGatewayEnabled(){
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
    
    public String getResourceUrl(){
    	// Appends appId directly after the resource path with no separator, and throws
    	// NullPointerException if setLogicalUrl was never called.
    	return new StringBuilder(this.logicalUrl.getResourcePath()).append(this.getAppId()).toString();
    }

    public void setLogicalUrl(MBAASLogicalUrlEnum logicalUrl) {
        this.logicalUrl = logicalUrl;
    }
    
    public MBAASGateWayWrapper getGateWayWrapper() {

        return gateWayWrapper;
    }

    public void setGateWayWrapper(MBAASGateWayWrapper gateWayWrapper) {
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
     * Method returns serviceId . If ServiceId is not passed in request URl by
     * user and no operation mapping is found, for Metadata default serviceId
     * is picked as getMetadata and for Object default serviceid is picked as
     * appid-requesttype
     * 
     * @return String serviceId
     */
    public String getServiceId() {
	// A blank or whitespace-only explicit id is treated as absent and falls through to the lookups
	// below.
	if (StringUtils.isNotBlank(this.serviceId)) {
	    return this.serviceId;
	}
	// Each getAppMetadata call queries appCache with a fresh AppVersion, so appCache must be set.
	// The mapping is looked up by objectId first and then by operationId.
	if (this.getAppMetadata() != null && 
	    this.getAppMetadata().getOperatonMapingByObjectId(objectId) != null && 
	    this.getAppMetadata().getOperatonMapingByObjectId(objectId).get(operationId) != null) {
	    return this.getAppMetadata().getOperatonMapingByObjectId(objectId).get(operationId).getServiceid();
	} else {
	    return this.serviceIdForObjectServiceLevelCall();
	}
    }
    
    /**
     * Builds a new AppVersion on every call, so it always reflects the current appId and
     * apiVersion.
     */
    public AppVersion getAppVersion(){
    	return new AppVersion(this.appId,this.apiVersion);
    }

    public String getRequestedAppVersion() {
	return requestedAppVersion;
    }

    public String getObjectId() {
	return objectId;
    }

    /**
     * The operationId field is exposed as the "default operation"; getServiceId and
     * getVerbNameForMonitoring also read it.
     */
    public String getDefaultOperation() {
	return operationId;
    }

    public String getRequestedMethod() {
	return this.requestedmethod;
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

    public void setDefaultOperation(String defaultOperation) {
        this.operationId = defaultOperation;    
    }
    public void setRequestedMethod(String requestedMethod) {
	this.requestedmethod = requestedMethod;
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

    public AppCache getAppCache  ()
    {
        return appCache;
    }

    public void setAppCache(AppCache appCache)
    {
        this.appCache = appCache;
    }
    
    public ApplicationMetadata getAppMetadata() {
	// Casts whatever the cache returns for this app version, and throws NullPointerException when
	// appCache is null.
	return (ApplicationMetadata) appCache.getAppMetadata(this.getAppVersion());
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
   * An empty map means "not prepared yet". Preparation always inserts entries, so it runs only
   * once per context, and callers get this live map rather than a copy.
   */
  private final Map<String, String> serviceInfoForTimerData = new HashMap<>();
  
  public Map<String, String> getServiceInfoForTimerData() {
	// For example, the first call fills SERVICE_NAME, SERVICE_VERSION, OPERATION_NAME, VERB,
	// SERVICE_TYPE and SERVICE_CATEGORY. Later calls skip this step even if setters have changed
	// fields since.
	if(serviceInfoForTimerData.isEmpty()) {
	  prepareServiceInfoForTimerData();
	}
	// Runs on every call, including cached ones, so the diagnostic context is refreshed wherever
	// monitoring data is requested.
	addFieldsInDiagnosticContext();
    return serviceInfoForTimerData;
  }

  public String getServiceCategoryForEvents() {
    // Goes through getServiceInfoForTimerData, so it prepares the map if needed and reflects the
    // state captured on the first preparation.
    return getServiceInfoForTimerData().get(MonitoringProperties.SERVICE_CATEGORY.getName());
  }

  public String getClientUUID() {
    return clientUUID;
  }

  public void setClientUUID(String clientUUID) {
    this.clientUUID = clientUUID;
  }

  public String getTokenId() {
    return tokenId;
  }

  public void setTokenId(String tokenId) {
    this.tokenId = tokenId;
  }

  private void prepareServiceInfoForTimerData() {
    serviceInfoForTimerData.put(MonitoringProperties.SERVICE_NAME.getName(), getDefaultIfNull(getAppId()));
    serviceInfoForTimerData.put(MonitoringProperties.SERVICE_VERSION.getName(), getDefaultIfNull(getApiVersion()));
    // A non-blank objectId takes priority over the resolved service id as the operation name.
    String operationName = StringUtils.isNotBlank(objectId)?objectId:getServiceId();
    serviceInfoForTimerData.put(MonitoringProperties.OPERATION_NAME.getName(), getDefaultIfNull(operationName));
    serviceInfoForTimerData.put(MonitoringProperties.VERB.getName(), getDefaultIfNull(getVerbNameForMonitoring()));
    // The metadata service is matched case-insensitively. Otherwise the type is taken from the app
    // metadata when the service is known there, and falls back to "unknown".
    if("getMetadata".equalsIgnoreCase(getServiceId()))
    	serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(), "getMetadata");
   else if (this.getAppMetadata() != null && this.getAppMetadata().getServiceMetadata(getServiceId()) != null) {
      // Checks presence with getServiceMetadata but reads the type from getService. A blank type
      // becomes "unknown".
      serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(), getDefaultIfNull(this.getAppMetadata().getService(getServiceId()).getServiceType()));
    } else {
      serviceInfoForTimerData.put(MonitoringProperties.SERVICE_TYPE.getName(), "unknown");
    }
    // The category is derived from the type just stored: orchestration types map to
    // "Orchestration", rules types map to "Rules", and anything else uses the stored
    // serviceCategory or "unknown".
    if (MonitoringUtils.isOrchestrationService(serviceInfoForTimerData.get(MonitoringProperties.SERVICE_TYPE.getName()))) {
      serviceInfoForTimerData.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Orchestration");
    } else if (MonitoringUtils.isRulesService(serviceInfoForTimerData.get(MonitoringProperties.SERVICE_TYPE.getName()))) {
      serviceInfoForTimerData.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Rules");
    } else {
      serviceInfoForTimerData.put(MonitoringProperties.SERVICE_CATEGORY.getName(), getDefaultIfNull(getServiceCategory()));
    }
  }

  private void addFieldsInDiagnosticContext() {
    DiagnosticContextHelper.logCustomDiagnosticContext("svc", () -> {
      // A "1.0" API version is omitted from the label. For example, appId "orders" with apiVersion
      // "2.0" yields "orders/2.0", while with "1.0" it yields "orders".
      return StringUtils.equals("1.0", apiVersion)?appId:String.format("%s/%s", appId, apiVersion);});
	  
	  
    // Reads OPERATION_NAME from the map, which getServiceInfoForTimerData has already filled
    // before calling this method.
    DiagnosticContextHelper.logCustomDiagnosticContext("op",
        () -> serviceInfoForTimerData.get(MonitoringProperties.OPERATION_NAME.getName()));
  }

  private String serviceIdForObjectServiceLevelCall() {
    // For example, appId "orders", requestType "read" and a URL without "/metadata/v1/" yield
    // "orders-read". A blank requestType or a metadata URL yields "getMetadata". A null URL counts
    // as non-metadata.
    return (StringUtils.isNotBlank(requestType) && (!StringUtils.contains(requestedUrl, "/metadata/v1/")))
        ? appId + "-" + requestType : "getMetadata";
  }

  private String getDefaultIfNull(String value) {
    // Null, empty and whitespace-only values all become "unknown", so every monitoring field has a
    // value.
    return StringUtils.defaultIfBlank(value, "unknown");
  }

  private String getVerbNameForMonitoring() {
    // A custom operationId, such as "customOp" that OperationEnum does not recognise, is reported
    // as the verb. A blank operationId, or one known to OperationEnum, falls back to the requested
    // method.
    return StringUtils.isNotBlank(operationId) && OperationEnum.getOperation(operationId) == null ? operationId : getRequestedMethod();
  }
    
}

/*
 * Holds the state of one middleware request: raw input parameters, query parameters, a
 * string-keyed custom map for flags and identifiers, a delta context map, the servlet request and
 * response, the processing strategy, payload metadata and the application metadata. Typed setters
 * and getters write and read the custom map under fixed keys, and the boolean getters fall back to
 * false when an entry is absent. Service metadata, object metadata and AppCache lookups all go
 * through the application metadata. That metadata must therefore be non-null before those calls.
 * getCopy produces new maps that share the same value objects, while the servlet objects are
 * handed out once by the getAndRemove methods.
 */
package com.solvavo.middleware.request.parser;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.RequestProcessingStrategy;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * This class has key-value pair of all the values extracted from the URL
 */
public class RequestData implements IRequestData {

	private Map<String, Object> inputParams = new HashMap<String, Object>();
	
	private Map<String, String> queryParamMap = new HashMap<String, String>();
	
	/**
	 * Values stored here are mixed: Boolean for flags, String for identifiers and AppVersion for
	 * the version, so each getter converts with toString, a cast or objectToBoolean.
	 */
	private Map<String,Object> customParams = new HashMap<String, Object>();
	
	private MBAASGateWayWrapper mbaasGateWayWrapper;
	
	/**
	 * Keyed by object name, as written by putDeltaContextParam.
	 */
	private Map<String,Object> deltaContextMap = new HashMap<String, Object>();
	
	private HttpServletRequest httpServletRequest;

	private HttpServletResponse httpServletResponse;
	
	private RequestProcessingStrategy requestProcessingStrategy;
	
	private InputPayloadMetadata inputPayloadMetadata;
	
	private ApplicationMetadata appMetadata;

	/**
	 * The constant names themselves, taken through name(), are the keys in customParams, so
	 * renaming a constant changes the stored key; appID, serviceID, objectID and operationId are
	 * separate string literals not covered here.
	 */
	public enum URL_PARAM_KEYS{
		 appVersion,
		 isServicesReq,
		 isMWServiceReq,
		 isAppServiceMetadata,
		 requestedMethod,
		 requestedApiVersion,
		 isRequestPassthrough,
		 isResponsePassthrough,
		 isHeadersPassthrough,
		 isObjectServiceRequest;
	}
	
	public RequestData(ApplicationMetadata appMetadata) {
		this.appMetadata = appMetadata;
	}
	
	public Map<String, Object> getInputParams() {
		return inputParams;
	}

	/**
	 * Replaces the map reference rather than copying it, so later putParam calls write into the
	 * caller's map.
	 */
	public void setInputParams(Map<String, Object> inputParams) {
		this.inputParams = inputParams;
	}
	
	public void putParam(String key, Object val){
		this.inputParams.put(key, val);
	}
	
	public Object getParam(String key){
		return this.inputParams.get(key);
	}
	
	public void putCustomParam(String key, Object val){
		this.customParams.put(key, val);
	}

	public Object getCustomParam(String key){
		return this.customParams.get(key);
	}

	public Map<String, String> getQueryParamMap() {
		return queryParamMap;
	}

	public void setQueryParamMap(Map<String, String> queryParamMap) {
		this.queryParamMap = queryParamMap;
	}

	public boolean isMwServiceRequest() {
		// A missing entry reads as false, so an unset flag and an explicit false look the same.
		Object param = customParams.get(URL_PARAM_KEYS.isMWServiceReq.name());
		return objectToBoolean(param);
	}

	public boolean isServicesRequest() {
		Object param = customParams.get(URL_PARAM_KEYS.isServicesReq.name());
		return objectToBoolean(param);
	}

	public String getAppId() {
		// Keys are case-sensitive literals ("appID", "serviceID", "objectID", "operationId"); a
		// getter and its setter must use the same spelling.
		Object param = customParams.get("appID");
		if(param != null)
			return param.toString();
		return null;
	}

	public void setAppId(String appId) {
		customParams.put("appID",appId);
	}

	public String getServiceId() {
		Object param = customParams.get("serviceID");
		if(param != null)
			return param.toString();
		return null;
	}

	public void setServiceId(String serviceId) {
		customParams.put("serviceID",serviceId);
	}
	
	/**
	 * No dedicated setter exists for this key; it is only filled through
	 * putCustomParam("objectID", ...).
	 */
	public String getObjectId() {
		Object param = customParams.get("objectID");
		if(param != null)
			return param.toString();
		return null;
	}

	public String getOperationId() {
		Object param = customParams.get("operationId");
		if(param != null)
			return param.toString();
		return null;
	}

	public boolean isMetadataRequest() {
		Object param = customParams.get(URL_PARAM_KEYS.isAppServiceMetadata.name());
		return objectToBoolean(param);
	}

	public AppVersion getAppVersion() {
		Object param = customParams.get(URL_PARAM_KEYS.appVersion.name());
		// Throws ClassCastException if something other than an AppVersion was stored under this
		// key via putCustomParam.
		if(param != null)
			return (AppVersion)param;
		return null;
	}
	
	public void setAppVersion(AppVersion appVersion) {
		customParams.put(URL_PARAM_KEYS.appVersion.name(),appVersion);
		
	}
	
	public String getRequestedAppVersion() {
        // Reads the requestedApiVersion key written by setRequestedApiVersion, despite the method
        // name.
        Object param = customParams.get(URL_PARAM_KEYS.requestedApiVersion.name());
        if(param != null)
            return param.toString();
        return null;
    }

	public void setRequestedMethod(String method) {
		customParams.put(URL_PARAM_KEYS.requestedMethod.name(),method);
		
	}
	
	public String getRequestedMethod() {
		Object param = customParams.get(URL_PARAM_KEYS.requestedMethod.name());
		if(param != null)
			return param.toString();
		return null;
	}
	
	public void setMetadataReq(boolean metadataRequest) {
		customParams.put(URL_PARAM_KEYS.isAppServiceMetadata.name(),metadataRequest);
		
	}

	public void setOperationId(String operationId) {
		customParams.put("operationId",operationId);
	}
	
	public void setIsServiceReq(boolean isServices){
		customParams.put(URL_PARAM_KEYS.isServicesReq.name(), isServices);
	}
	
	public void setIsMwService(boolean isMWServiceReq){
		customParams.put(URL_PARAM_KEYS.isMWServiceReq.name(), isMWServiceReq);
	}
	
	public void setRequestedApiVersion(String version){
		customParams.put(URL_PARAM_KEYS.requestedApiVersion.name(), version);
	}
	
	public void setRequestPassThrough(boolean isRequestPassThrough){
		customParams.put(URL_PARAM_KEYS.isRequestPassthrough.name(), isRequestPassThrough);
	}
	
	public void setResponsePassThrough(boolean isResponsePassThrough){
		customParams.put(URL_PARAM_KEYS.isResponsePassthrough.name(), isResponsePassThrough);
	}
	
	public void setHeaderPassThrough(boolean isHeadersPassThrough){
		customParams.put(URL_PARAM_KEYS.isHeadersPassthrough.name(), isHeadersPassThrough);
	}
	
	public boolean getRequestPassThrough(){
		Object object=customParams.get(URL_PARAM_KEYS.isRequestPassthrough.name());
		return objectToBoolean(object);
	}
	
	public boolean getResponsePassThrough(){
		Object object=customParams.get(URL_PARAM_KEYS.isResponsePassthrough.name());
		return objectToBoolean(object);
	}
	
	public boolean getHeaderPassThrough(){
		Object object=customParams.get(URL_PARAM_KEYS.isHeadersPassthrough.name());
		return objectToBoolean(object);
	}

	public Map<String, Object> getDeltaContextMap() {
		return deltaContextMap;
	}

	public void setDeltaContextMap(Map<String, Object> deltaContextMap) {
		this.deltaContextMap = deltaContextMap;
	}
	
	public void putDeltaContextParam(String objectName,Object deltaContextVal){
		deltaContextMap.put(objectName, deltaContextVal);
	}
	
	/**
	 * Produces a shallow copy in which the four maps are new, but their values are the same
	 * objects. The servlet request and response, processing strategy, payload metadata and gateway
	 * wrapper are not carried over and stay null in the copy. Only appMetadata is shared.
	 */
	public RequestData getCopy() {
		RequestData clonedRequestData = new RequestData(this.appMetadata);
		Map<String, Object> clonedInputParams = new HashMap<String, Object>();
		Map<String, String> clonedQueryParamMap  = new HashMap<String, String>();
		Map<String,Object> clonedCustomParams = new HashMap<String, Object>();
		Map<String,Object> clonedDeltaContextParams = new HashMap<String, Object>();
		
		clonedInputParams.putAll(inputParams);
		clonedQueryParamMap.putAll(queryParamMap);
		clonedCustomParams.putAll(customParams);
		clonedDeltaContextParams.putAll(deltaContextMap);
		
		clonedRequestData.setInputParams(clonedInputParams);
		clonedRequestData.setQueryParamMap(clonedQueryParamMap);
		// Assigned directly because customParams has no setter.
		clonedRequestData.customParams = clonedCustomParams;
		clonedRequestData.setDeltaContextMap(clonedDeltaContextParams);
		
		return clonedRequestData;
	}

	public boolean isRequestAtObjectServiceLevel() {
		// Like the other flag getters, a missing entry yields false.
		Object param = customParams.get(URL_PARAM_KEYS.isObjectServiceRequest.name());
		return objectToBoolean(param);
	
	}
	

	
    public ServiceMetadata getServiceMetadata() {
        // Throws NullPointerException when appMetadata is null; a null service id is passed
        // straight through to the metadata lookup.
        return getAppMetadata().getServiceMetadata(getServiceId());
    }
    
    public ObjectMetadata getObjectMetadata() {
    	return getAppMetadata().getObjectMetadata(getObjectId());
    }

	public ApplicationMetadata getAppMetadata() {
		return appMetadata;
	}

	public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
		
	}
	
	public HttpServletResponse getAndRemoveHttpServletResponse() {
		// Hands out the response and clears the field, so a second call returns null until
		// setHttpServletResponse is called again.
		HttpServletResponse response = this.httpServletResponse;
		this.httpServletResponse = null;
		return response;
	}
	
	public void setHttpServletResponse(HttpServletResponse httpServletResponse) {
		this.httpServletResponse = httpServletResponse;
	}
	
	public HttpServletRequest getAndRemoveHttpServletRequest() {
		// Same one-time handoff as the response: the field is nulled after being read.
		HttpServletRequest rq = this.httpServletRequest;
		this.httpServletRequest = null;
		return rq;
	}
	
	public void setRequestProcessingStrategy(RequestProcessingStrategy requestProcessingStrategy) {
		this.requestProcessingStrategy = requestProcessingStrategy;
	}

	public RequestProcessingStrategy getRequestProcessingStrategy() {
		return this.requestProcessingStrategy;
	}
	
	public InputPayloadMetadata getInputPayloadMetadata() {
		return inputPayloadMetadata;
	}
	
	public void setInputPayloadMetadata(InputPayloadMetadata inputPayloadMetadata) {
		this.inputPayloadMetadata = inputPayloadMetadata;
	}
	
	/**
	 * Replaces the metadata used by getServiceMetadata, getObjectMetadata and getAppCache for
	 * every later call.
	 */
	public void setAppMetadata(ApplicationMetadata appMetadata) {
		this.appMetadata = appMetadata;
		
	}
	
	public MBAASGateWayWrapper getMbaasGateWayWrapper() {
		return mbaasGateWayWrapper;
	}

	public void setMbaasGateWayWrapper(MBAASGateWayWrapper mbaasGateWayWrapper) {
		this.mbaasGateWayWrapper = mbaasGateWayWrapper;
	}
	
	/**
	 * Boolean.valueOf on the string form is true only for "true" in any letter case, so
	 * Boolean.TRUE or "TRUE" give true, while "yes", "1" or null give false.
	 */
	private boolean objectToBoolean(Object param){
		if(param != null)
			return Boolean.valueOf(param.toString());
		return false;
	}
	
	/**
	 * Delegates to the application metadata.
	 * 
	 * @return The AppCache to be used for this request
	 */
	public AppCache getAppCache() {
		return getAppMetadata().getAppCache();
	}
}

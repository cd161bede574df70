/*
 * Holds the per-request parse state in three maps: inputParams, queryParamMap and customParams.
 * Nearly all typed accessors read and write customParams, using either an enum constant's name or
 * a fixed literal such as "appID" as the key. Boolean getters parse the stored value's string form
 * and return false when the key is absent. String getters return null when it is absent.
 */
package com.solvavo.middleware.request.parser;

import com.solvavo.commons.vo.AppVersion;

import java.util.HashMap;
import java.util.Map;

public class RequestData {

	/**
	 * Constants are used through name() as map keys, so renaming one changes the stored key.
	 * operationId's name equals the literal key used by get/setOperationId, so both spellings
	 * reach the same entry.
	 */
	public enum URL_PARAM_KEYS{
		appVersion,
		isServicesReq,
		isMWServiceReq,
		objectid,
		operationId,
		isAppServiceMetadata,
		requestedMethod,
		/**
		 * requested version of the app service, if not specified default version
		 * runtime version
		 */
		requestedApiVersion,
		isRequestPassthrough,
		isResponsePassthrough,
		isHeadersPassthrough;
	}
	/**
	 * Filled through putParam and read through getParam; these values are separate from the
	 * customParams entries.
	 */
	private Map<String, Object> inputParams = new HashMap<>();
	private Map<String, String> queryParamMap = new HashMap<>();
	/**
	 * Values here are of mixed types (Boolean, String, AppVersion), so each getter converts or
	 * casts its own entry.
	 */
	private Map<String, Object> customParams = new HashMap<>();
	public Map<String, Object> getInputParams() {
		return inputParams;
	}

	public void setInputParams(Map<String, Object> inputParams) {
		// Replaces the reference rather than copying, so later putParam calls write into the
		// caller's map; passing null makes putParam throw.
		this.inputParams = inputParams;
	}
	public void putParam(String key,Object val){
		inputParams.put(key, val);
	}
	public Object getParam(String key){
		return inputParams.get(key);
	}
	public void putCustomParam(String key,Object val){
		this.customParams.put(key, val);
	}
	public Object getCustomParam(String key){
		return customParams.get(key);
	}
	public Map<String, String> getQueryParamMap() {
		return queryParamMap;
	}
	public void setQueryParamMap(Map<String, String> queryParamMap) {
		this.queryParamMap = queryParamMap;
	}

	public boolean isMwServiceRequest(){
		Object param = customParams.get(URL_PARAM_KEYS.isMWServiceReq.name());
		if(param!=null){
			// Boolean.valueOf(String) is true only for "true" in any case, so a stored "yes"
			// yields false.
			return Boolean.valueOf(param.toString());
		}
		return false;
	}
	public boolean isServicesRequest(){
		Object param = customParams.get(URL_PARAM_KEYS.isServicesReq.name());
		if(param!=null){
			return Boolean.valueOf(param.toString());
		}
		return false;
	}

	public String getAppId(){
		// Kept apart from the AppVersion's own appId; a caller that sets one must set the other to
		// keep them aligned.
		Object param = customParams.get("appID");
		if(param!=null){
			return param.toString();
		}
		return null;
	}

	public void setAppId(String appId){
		customParams.put("appID", appId);
	}

	public String getServiceId(){
		Object param = customParams.get("serviceID");
		if(param!=null){
			return param.toString();
		}
		return null;
	}

	public void setServiceId(String serviceId){
		customParams.put("serviceID", serviceId);
	}

	public String getObjectId(){
		// Reads the exact key "objectID", so any writer must use the same case.
		Object param = customParams.get("objectID");
		if(param!=null){
			return param.toString();
		}
		return null;
	}
	
	public String getOperationId(){
		Object param = customParams.get("operationId");
		if(param!=null){
			return param.toString();
		}
		return null;
	}
	
	public boolean isMetadataRequest(){
		Object param = customParams.get(URL_PARAM_KEYS.isAppServiceMetadata.name());
		if(param!=null){
			return Boolean.valueOf(param.toString());
		}
		return false;
	}
	
	public AppVersion getAppVersion(){
		Object param = customParams.get(URL_PARAM_KEYS.appVersion.name());
		if(param!=null){
			// Throws ClassCastException if something other than an AppVersion was stored under
			// this key; setAppVersion is the only writer in this class.
			return (AppVersion)param;
		}
		return null;
	}
	
	public void setAppVersion(AppVersion appVersion){
		customParams.put(URL_PARAM_KEYS.appVersion.name(),appVersion);
	}

	public String getRequestedAppVersion(){
		// Reads the entry written by setRequestedApiVersion, not a separate app-version key.
		Object param = customParams.get(URL_PARAM_KEYS.requestedApiVersion.name());
		if(param!=null){
			return (String)param.toString();
		}
		return null;
	}
	
	public void setRequestedMethod(String method){
		customParams.put(URL_PARAM_KEYS.requestedMethod.name(),method);
	}
	public String getRequestedMethod(){
		Object param = customParams.get(URL_PARAM_KEYS.requestedMethod.name());
		if(param!=null){
			return param.toString();
		}
		return null;
	}
	
	public void setMetadataReq(boolean metadataRequest){
		// Stored as a Boolean and read back by isMetadataRequest.
		customParams.put(URL_PARAM_KEYS.isAppServiceMetadata.name(),metadataRequest);
	}
	
	public void setOperationId(String operationId){
		customParams.put("operationId", operationId);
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
	
	/**
	 * Each passthrough getter returns false until its setter runs, for example when no registry
	 * service was found.
	 */
	public boolean getRequestPassThrough(){
		Object object = customParams.get(URL_PARAM_KEYS.isRequestPassthrough.name());
		if(object!=null){
			return Boolean.valueOf(object.toString());
		}
		return false;
	}
	
	public boolean getResponsePassThrough(){
		Object object = customParams.get(URL_PARAM_KEYS.isResponsePassthrough.name());
		if(object!=null){
			return Boolean.valueOf(object.toString());
		}
		return false;
	}
	
	public boolean getHeaderPassThrough(){
		Object object = customParams.get(URL_PARAM_KEYS.isHeadersPassthrough.name());
		if(object!=null){
			return Boolean.valueOf(object.toString());
		}
		return false;
	}

}

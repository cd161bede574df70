/*
 * Carries the state of one middleware request through parsing, validation and processing: input
 * parameters, query parameters, a custom-parameter map of values derived from the URL, a
 * delta-context map, the servlet request and response, and processing helpers. Most typed
 * accessors are views over the custom-parameter map, keyed either by a URL_PARAM_KEYS name or by a
 * fixed string, so a setter and its getter only pair up when they use the same key. Flags read as
 * false when unset. getCopy gives a new set of maps, so parameters can change on the copy without
 * touching this instance's maps.
 */
package com.solvavo.middleware.request.parser;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.RequestProcessingStrategy;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * POJO- Holds Input Params, query Params and parameters derived from URL.
 */
public class RequestData {
	/**
	 * Keys with which data derived from URL will be stored
	 */
	public static enum URL_PARAM_KEYS {
		/**
		 * Each constant's name() is used as a key into customParams, and flag constants are read
		 * back through objectToBoolean, so an absent flag reads as false.
		 */
		appVersion, isServicesReq, isMWServiceReq, objectid, operationId, isAppServiceMetadata,
		requestedMethod, requestedApiVersion,
		/**
		 * Denotes whether the request we received from consumer is to be passed downstream as it is or not
		 */
		isRequestPassthrough,
		/**
		 * Denotes whether the response has to be returned as the response obtained from downstream or not
		 */
		isResponsePassthrough,
		/**
		 * Denotes whether the headers we received from consumer has to be passed downstream as it is or not
		 */
		isHeadersPassthrough,
		/**
		 * Denotes whether the request we received from the consumer is a request to object service or not.
		 */
		isObjectServiceRequest
	};

	
	/**
	 * The getter returns this live map rather than a copy, and setInputParams swaps the reference,
	 * so a map fetched earlier stops reflecting later puts after a replacement.
	 */
	private Map<String, Object> inputParams = new HashMap<String, Object>();
	private Map<String, String> queryParamMap = new HashMap<String, String>();
	/**
	 * Only store behind the typed getters and setters below, mixing enum-name keys with the
	 * literal keys appID, serviceID, objectID and operationId.
	 */
	private Map<String, Object> customParams = new HashMap<String, Object>();

    private Map<String, Object> deltaContextMap = new HashMap<String, Object>();

	/**
	 * Held only until handed off through getAndRemoveHttpServletRequest or
	 * getAndRemoveHttpServletResponse, which clear the field.
	 */
	private HttpServletRequest httpServletRequest;
	private HttpServletResponse httpServletResponse;
	private RequestProcessingStrategy requestProcessingStrategy;
	private InputPayloadMetadata inputPayloadMetadata;
	private ApplicationMetadata appMetadata;

	private MBAASGateWayWrapper mbaasGateWayWrapper;

	public RequestData(ApplicationMetadata appMetadata) {
		this.appMetadata = appMetadata;
	}

	public Map<String, Object> getInputParams() {
		return inputParams;
	}

	/**
	 * Replaces the internal input params map
	 * 
	 * @param inputParams
	 *            the inputParams to set
	 */
	public void setInputParams(Map<String, Object> inputParams) {
		this.inputParams = inputParams;
	}

	/**
	 * Adds an input param. Null values also can be added.
	 */
	public void putParam(String key, Object val) {
		// HashMap accepts null values, so getParam returns null both for a stored null and for a
		// missing key.
		inputParams.put(key, val);
	}

	public Object getParam(String key) {
		return inputParams.get(key);
	}

	

	public void putCustomParam(String key, Object val) {
		customParams.put(key, val);
	}


	public Object getCustomParam(String key) {
		return customParams.get(key);
	}


	public Map<String, String> getQueryParamMap() {
		return queryParamMap;
	}

	public void setQueryParamMap(Map<String, String> queryParamMap) {
		this.queryParamMap = queryParamMap;
	}

	/**
	 * @return the mWService
	 */
	public boolean isMwServiceRequest() {
		// Example: setIsMwService(true) stores Boolean.TRUE, whose toString "true" maps back to
		// true; with nothing stored the result is false.
		Object param = customParams.get(URL_PARAM_KEYS.isMWServiceReq.name());
		return objectToBoolean(param);
	}

	/**
	 * @return the service
	 */
	public boolean isServicesRequest() {
		Object param = customParams.get(URL_PARAM_KEYS.isServicesReq.name());
		return objectToBoolean(param);
	}

	/**
	 * Returns appID
	 */
	public String getAppId() {
		// Any stored object is turned into text with toString, so a non-String value still comes
		// back as a string.
		Object param = customParams.get("appID");
		if (param != null) {
			return param.toString();
		}
		return null;
	}

	public void setAppId(String appId) {
		customParams.put("appID", appId);
	}

	/**
	 * Returns serviceID
	 */
	public String getServiceId() {
		Object param = customParams.get("serviceID");
		if (param != null) {
			return param.toString();
		}
		return null;
	}

	public void setServiceId(String serviceId) {
		customParams.put("serviceID", serviceId);
	}

	/**
	 * Returns objectID
	 */
	public String getObjectId() {
		// Reads the literal key objectID, the same value getObjectMetadata uses for its lookup.
		Object param = customParams.get("objectID");
		if (param != null) {
			return param.toString();
		}
		return null;
	}

    /**
     * returns operationID
     */
    public String getOperationId() {
        // The literal "operationId" equals URL_PARAM_KEYS.operationId.name(), so both spellings
        // reach the same entry.
        Object param = customParams.get("operationId");
        if (param != null) {
            return param.toString();
        }
        return null;
    }

	public boolean isMetadataRequest() {
		Object param = customParams.get(URL_PARAM_KEYS.isAppServiceMetadata.name());
		return objectToBoolean(param);
	}

	public AppVersion getAppVersion() {
		Object param = customParams.get(URL_PARAM_KEYS.appVersion.name());
		if (param != null) {
			// The stored value must be an AppVersion, or this cast throws ClassCastException.
			return (AppVersion) param;
		}
		return null;
	}

	public void setAppVersion(AppVersion appVersion) {
		customParams.put(URL_PARAM_KEYS.appVersion.name(), appVersion);
	}

	public String getRequestedAppVersion() {
		// Reads the requestedApiVersion key, which is written by setRequestedApiVersion.
		Object param = customParams.get(URL_PARAM_KEYS.requestedApiVersion.name());
		if (param != null) {
			return param.toString();
		}
		return null;
	}

	public void setRequestedMethod(String meth) {
		customParams.put(URL_PARAM_KEYS.requestedMethod.name(), meth);
	}

	public String getRequestedMethod() {
		Object param = customParams.get(URL_PARAM_KEYS.requestedMethod.name());
		if (param != null) {
			return param.toString();
		}
		return null;
	}

	public void setMetadataReq(boolean isMetadataReq) {
		customParams.put(URL_PARAM_KEYS.isAppServiceMetadata.name(), isMetadataReq);
	}

	public void setOperationId(String operationId) {
		customParams.put("operationId", operationId);
	}

	public void setIsServiceReq(boolean isServiceReq) {
		customParams.put(URL_PARAM_KEYS.isServicesReq.name(), isServiceReq);
	}

	public void setIsMwService(boolean isMWService) {
		customParams.put(URL_PARAM_KEYS.isMWServiceReq.name(), isMWService);
	}
	


	public void setRequestedApiVersion(String requestedApiVersion) {
		customParams.put(URL_PARAM_KEYS.requestedApiVersion.name(), requestedApiVersion);
	}
	
	public void setRequestPassThrough(boolean isRequestPassThrough) {
		customParams.put(URL_PARAM_KEYS.isRequestPassthrough.name(), isRequestPassThrough);
	}
	
	public void setResponsePassThrough(boolean isResponsePassThrough) {
		customParams.put(URL_PARAM_KEYS.isResponsePassthrough.name(), isResponsePassThrough);
	}
	
	public void setHeaderPassThrough(boolean isHeadersPassThrough) {
		customParams.put(URL_PARAM_KEYS.isHeadersPassthrough.name(), isHeadersPassThrough);
	}
	
	public boolean getRequestPassThrough() {
		// Defaults to false when the flag was never set.
		Object object =customParams.get(URL_PARAM_KEYS.isRequestPassthrough.name());
		return objectToBoolean(object);

	}
	
	public boolean getResponsePassThrough() {
		Object object =customParams.get(URL_PARAM_KEYS.isResponsePassthrough.name());
		return objectToBoolean(object);

	}
	
	public boolean getHeaderPassThrough() {
		Object object =customParams.get(URL_PARAM_KEYS.isHeadersPassthrough.name());
		return objectToBoolean(object);
	}



    public Map<String, Object> getDeltaContextMap() {
        return deltaContextMap;
    }

    public void setDeltaContextMap(Map<String, Object> deltaContextMap) {
        this.deltaContextMap = deltaContextMap;
    }

    public void putDeltaContextParam(String objectName, Object deltaContextVal) {
        deltaContextMap.put(objectName, deltaContextVal);
    }

    /**
     * Returns Copy of the object
     *
     * @return RequestData
     */
    public RequestData getCopy() {
        // The copy gets new maps, so adding or removing keys on one side does not affect the
        // other, but putAll copies references, so the map values and appMetadata stay shared. The
        // servlet request and response, processing strategy, payload metadata and gateway wrapper
        // are not carried over and are null in the copy.
        RequestData clonedRequestData = new RequestData(appMetadata);
        Map<String, Object> clonedInputParams = new HashMap<String, Object>();
        Map<String, String> clonedQueryParamMap = new HashMap<String, String>();
        Map<String, Object> clonedCustomParams = new HashMap<String, Object>();
        Map<String, Object> clonedDeltaContextParams = new HashMap<String, Object>();
        clonedInputParams.putAll(inputParams);
        clonedQueryParamMap.putAll(queryParamMap);
        clonedCustomParams.putAll(customParams);
        clonedDeltaContextParams.putAll(deltaContextMap);
        clonedRequestData.setInputParams(clonedInputParams);
        clonedRequestData.setQueryParamMap(clonedQueryParamMap);
        // Assigned directly because the class has no setter for customParams.
        clonedRequestData.customParams = clonedCustomParams;
        clonedRequestData.setDeltaContextMap(clonedDeltaContextParams);
        return clonedRequestData;
    }
	
	public boolean isRequestAtObjectServiceLevel() {
		Object param = customParams.get(URL_PARAM_KEYS.isObjectServiceRequest.name());
		return objectToBoolean(param);
	}
	public ServiceMetadata getServiceMetadata() {
		String serviceId = getServiceId();
		// Requires appMetadata to be set; a null service id is passed straight to the lookup.
		return getAppMetadata().getServiceMetadata(serviceId);
	
	}
	
	public ObjectMetadata getObjectMetadata() {
		String objectId = getObjectId();
		return getAppMetadata().getObjectMetadata(objectId);
	
	}

	/**
	 * @return the appMetadata
	 */
	public ApplicationMetadata getAppMetadata() {
		return appMetadata;
	}
    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public HttpServletResponse getAndRemoveHttpServletResponse() {
    	// Hands the response over once: the field is cleared, so a second call returns null and
    	// this object no longer holds the reference.
    	HttpServletResponse temp = httpServletResponse;
    	httpServletResponse = null;
    	return temp;
    }

    public void setHttpServletResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    public HttpServletRequest getAndRemoveHttpServletRequest() {
    	HttpServletRequest rq = httpServletRequest;
    	httpServletRequest = null;
        return rq;
    }

	public void setRequestProcessingStrategy(RequestProcessingStrategy requestProcessingStrategy) {
		this.requestProcessingStrategy = requestProcessingStrategy;
	}

	public RequestProcessingStrategy getRequestProcessingStrategy() {
		return requestProcessingStrategy;
	}

	public InputPayloadMetadata getInputPayloadMetadata() {
		return inputPayloadMetadata;
	}

	public void setInputPayloadMetadata(InputPayloadMetadata inputPayloadMetadata) {
		this.inputPayloadMetadata = inputPayloadMetadata;
	}
	public void setAppMetadata(ApplicationMetadata appMetadata) {
		this.appMetadata = appMetadata;
	}

	public MBAASGateWayWrapper getMbaasGateWayWrapper() {
		return mbaasGateWayWrapper;
	}

	public void setMbaasGateWayWrapper(MBAASGateWayWrapper mbaasGateWayWrapper) {
		this.mbaasGateWayWrapper = mbaasGateWayWrapper;
	}

	private boolean objectToBoolean(Object param) {
		if (param != null) {
			// Boolean.valueOf gives true only for the text "true", ignoring case: Boolean.TRUE and
			// "TRUE" give true, while "yes" or "1" give false.
			return Boolean.valueOf(param.toString());
		}
		return false;
	}

	
}

/*
 * Turns an incoming servlet request into a RequestData in two phases. parseUri fills in the
 * request method, the URL segments, the operation id, the app version and the passthrough flags.
 * parseRequestPayload then decodes the body, but only when the request passthrough flag set in the
 * first phase is off, so the two calls must run in that order. Subclasses choose which URL segment
 * maps to which key through getUrlKeysInorder and must supply setOperationName. The other
 * protected steps are hooks they may replace. Passthrough flags come from the service
 * configuration found in the tenant's app cache.
 */
package com.solvavo.middleware.request.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.DataAdapterFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.validator.ObjectServiceRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractRequestParser  implements RequestParser{
	
	private static final Logger logger = Logger.getLogger(AbstractRequestParser.class);
	
	/**
	 * The single-argument overloads start from a fresh RequestData, so nothing from an earlier
	 * parse carries over.
	 */
	public RequestData parseUri(HttpServletRequest request) {
		return parseUri(new RequestData(null), request);
	}
	
	public RequestData parseRequestPayload(HttpServletRequest request) throws DataAccessException{
		return parseRequestPayload(new RequestData(null), request);
	}
	
	/**
	 * A null requestData is replaced by a fresh one, so callers may pass null. The decoded body is
	 * stored as the "jsondata" input param. If a "queryparams" input param is present, its string
	 * form is parsed as a JSON object and flattened into the query-param map. A value that is not
	 * a JSON object makes getAsJsonObject throw.
	 */
	public RequestData parseRequestPayload(RequestData requestData,HttpServletRequest request) throws DataAccessException{
		logger.debug("inside parseRequestPaylaod(RequestData requestData,HttpServletRequest request)");
		if(requestData == null){
			requestData = new RequestData(null);
		}
		// With request passthrough on, the body is neither read nor decoded here, and no
		// "jsondata" param is added.
		if(!requestData.getRequestPassThrough()){
			JsonObject payload = ObjectServiceUtil.getDecodePayloadfromInputStream(request, requestData);
			requestData.putParam("jsondata", payload);
			if(requestData.getParam("queryparams")!=null){
				JsonParser parser = new JsonParser();
				String value = requestData.getParam("queryparams").toString();
				JsonObject JsonObject = parser.parse(value).getAsJsonObject();
				convertJsonToQueryParams(JsonObject, requestData);
			}
		}
		return requestData;
	}
	
	/**
	 * Flattens nested objects by recursing into them and keeping only the leaf key, without any
	 * parent prefix. For {"a":{"b":"1"},"b":"2"}, both leaves go under "b", and whichever entry is
	 * visited last wins. Non-object values go through Gson's getAsString, which throws for JSON
	 * null and for arrays that do not hold exactly one element.
	 */
	private void convertJsonToQueryParams(JsonObject json, RequestData requestData){
		Set<Map.Entry<String, JsonElement>> entrySet = json.entrySet();
		for (Map.Entry<String, JsonElement> entry : entrySet) {
			String key = entry.getKey();
			JsonElement jsonElement = entry.getValue();
			if(jsonElement.isJsonObject()){
				JsonObject jsonObject = jsonElement.getAsJsonObject();
				convertJsonToQueryParams(jsonObject,requestData);
			}
			else{
				String value = jsonElement.getAsString();
				requestData.getQueryParamMap().put(key, value);
			}
		}
	}
	
	/**
	 * The order matters. The method must be set before setOperationName, which reads it in
	 * subclasses. URL params must come before setAppVersion, which reads appID. App version and
	 * operation id must both exist before setPassthrough, which needs them for the service lookup.
	 */
	public RequestData parseUri(RequestData requestData,HttpServletRequest request){
		logger.debug("inside parseUri(RequestData requestData,HttpServletRequest request)");
		setRequestedMethod(request, requestData);
		setServletsPathAndUrlParams(requestData,request.getRequestURI(),request.getContextPath());
		setOperationName(requestData, request);
		setAppVersion(requestData, request);
		setPassthrough(requestData, request);
		return requestData;
	}
	
	/**
	 * The lookup runs only when app version, object id and operation id are all present, and a
	 * tenant app cache with metadata for that version exists. Otherwise the flags stay unset and
	 * their getters read false. Any exception is logged and swallowed, with the same result.
	 */
	protected void setPassthrough(RequestData requestData,HttpServletRequest request){
		try{
			AppVersion appVersion = requestData.getAppVersion();
			String objectId = requestData.getObjectId();
			String operationId = requestData.getOperationId();
			if(appVersion!=null && objectId!=null && operationId!=null){
				AppCache appCache = getAppCache(request);
				ApplicationMetadata appMetadata = appCache != null ? appCache.<ApplicationMetadata>getAppMetadata(appVersion) : null;
				if(appMetadata!=null){
					String serviceId = ObjectServiceUtil.getServiceId(appMetadata, objectId, operationId);
					Service service = appMetadata.getService(serviceId);
					if(service!=null){
						String adapterType = service.getServiceConfig().getConfigParamValue("adaptertype");
						// For services whose "adaptertype" config names the integration-service
						// adapter, the flags are read from the service returned by
						// MiddlewareUtils.getIntegrationServiceFromSDO instead of the
						// object-service entry.
						if(DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.toString().equals(adapterType)){
							service = MiddlewareUtils.getIntegrationServiceFromSDO(appVersion.getAppId(), serviceId, appVersion.getVersion(),service);
						}
						setPassthrough(request, requestData, service);
					}
				}
			}
			
		}
		catch (Exception ex) {
			logger.error("error occured in setPassthrough ",ex);
		}
	}
	
	/**
	 * Copies all three passthrough flags from the service configuration.
	 */
	protected void setPassthrough(HttpServletRequest request, RequestData requestData,Service service){
		requestData.setRequestPassThrough(MiddlewareUtils.isRequestPassThrough(service));
		requestData.setHeaderPassThrough(MiddlewareUtils.isHeadersPassThrough(service));
		// A request parameter type=bytes forces response passthrough on, even when the service
		// does not ask for it.
		requestData.setResponsePassThrough(MiddlewareUtils.isResponsePassThrough(service) || "bytes".equals(request.getParameter("type")));
	}
	
	/**
	 * A non-blank X-Kony-API-Version header wins and is also recorded as the requested API
	 * version. When the header is blank, the runtime version comes from MiddlewareUtils for the
	 * app id, and no requested version is stored. Either way an AppVersion is always stored, even
	 * when appId or version is null.
	 */
	protected void setAppVersion(RequestData requestData,HttpServletRequest request){
		String version = request.getHeader("X-Kony-API-Version");
		String appId = requestData.getAppId();
		logger.debug("Setting app version");
		if(StringUtils.isBlank(version)){
			logger.debug("app version not mentioned in the request, verifying for the availble version");
			version = MiddlewareUtils.getRuntimeVersion(getAppCache(request), appId);
			logger.debug("considered version: "+version+" as default");
		}
		else{
			logger.debug("found app version in request: "+version);
			requestData.setRequestedApiVersion(version);
		}
		requestData.setAppVersion(new AppVersion(appId, version));
	}
	
	protected abstract void setOperationName(RequestData requestData,HttpServletRequest httpServletRequest);	
	
	/**
	 * The URI is split on "/" after ObjectServiceUtil.removeSlashAtFirst, and segment i is stored
	 * under key i. The loop stops at whichever list is shorter, so extra segments are ignored and
	 * missing ones leave their keys unset. Keys that are empty strings all share the custom param
	 * "", so only the last such segment remains there.
	 */
	protected void setUrlParams(String requestURI,RequestData requestData) {
		logger.debug("inside setUrlParams(String requestURI, RequestData requestData)");
		requestURI = ObjectServiceUtil.removeSlashAtFirst(requestURI);
		String[] split = requestURI.split("/");
		List<String> urlKeys = getUrlKeysInorder();
		for(int i=0;i< split.length && urlKeys.size()>i;i++){
			String key = urlKeys.get(i);
			String val = split[i];
			requestData.putCustomParam(key, val);
		}

	}
	
	protected void setServletsPathAndUrlParams(RequestData requestData,String requestURI,String contextPath){
		requestData.setMetadataReq(isMetadataRequest());
		logger.debug("inside setServletsPathAndUrlParams(RequestData requestData,String requestURI,String contextPath)");
		setUrlParams(requestURI, requestData);
	}
	
	/**
	 * With the base order, segments s0/s1/s2/s3/s4/s5 give appID=s3 and objectID=s5. Index 4 is
	 * the segment RequestFormatType reads as the format type, so no named key keeps it.
	 */
	protected List<String> getUrlKeysInorder(){
		return Arrays.asList("","","","appID","","objectID");
	}
	
	public boolean isMetadataRequest(){
		return false;
	}
	

	/**
	 * Returns a new validator instance on every call.
	 */
	public RequestValidator getValidator(){
		logger.debug("instatiating  ObjectServiceRequestValidator");
		return new ObjectServiceRequestValidator();
	}
	
	/**
	 * The app cache of the request's tenant (the "tenantBean" request attribute), or null when the
	 * request carries none.
	 */
	private static AppCache getAppCache(HttpServletRequest request) {
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
		return tenantBean != null ? tenantBean.getAppCache() : null;
	}

	/**
	 * A non-blank override method from ObjectServiceUtil.getOverrideMethod replaces the servlet's
	 * HTTP method. Operation mapping in subclasses therefore sees the overridden value.
	 */
	protected void setRequestedMethod(HttpServletRequest httpServletRequest,RequestData requestData){
		String overrideMethod = ObjectServiceUtil.getOverrideMethod(httpServletRequest);
		String method = httpServletRequest.getMethod();
		logger.debug("requested method " + method);
		if(StringUtils.isNotBlank(overrideMethod)){
			logger.debug("found X-HTTP-Method-Override header: "+overrideMethod);
			method = overrideMethod;
		}
		requestData.setRequestedMethod(method);
	}

}

package com.solvavo.middleware.utilities;

import java.util.HashSet;
import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.OperationDataBuilderImpl;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import javax.servlet.ServletContext;
import com.solvavo.middleware.common.KonyThreadContext;
import java.io.Closeable;
import java.io.IOException;
import java.util.Hashtable;
import com.google.gson.JsonObject;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.CriteriaBuilder;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.DeviceRequestData;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.ServicesManagerImpl;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterConnector;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.DefaultEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.tenant.TenantBean;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MiddlewareUtils {

	private static final Logger LOGGER = LogManager.getLogger(MiddlewareUtils.class);
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(MiddlewareUtils.class);
	private static final boolean isDebugEnabled = logger.isDebugEnabled();
	private final static Pattern MISSING_DATASET_PATTERN = Pattern.compile("(#foreach[\\s]\\$(.*?)[\\s|<])");
	// search for characters having %{2hex}{2hex}
	private static final Pattern PERCENTS_PATTERN = Pattern.compile("(%)([0-9a-fA-F])([0-9a-fA-F])");
	// Characters rejected in file paths: \/:*?<>|
	private final static Pattern FILE_BLACKLIST_PATTERN = Pattern.compile("([\\\\/:*?<>|])");
	private final static int MW_SUCCESS_RESPONSE_CODE = 0;
	
	/**
	 * 
	 * <p>It is to mask the XML response values .it will pick from the Element masking list.</p>
	 * 
	 * @param response XML response from integration services or adapters. 
	 * @return resulting XML response with all masked values
	 *
	 */
	public static String maskResponse(String response) {							
		// Each configured element is applied in turn, so the result of one masking pass is the
		// input of the next.
		if (!MiddlewareValidationListener.getResponseElementMaskList().isEmpty()) {
			for (String element: MiddlewareValidationListener.getResponseElementMaskList())
			{
				response = maskXMLElement(response, element);
			}
		}
		return response;
	}
	
	/**
	 * <p>This method will use applying regular expression pattern on the response</p>
	 * 
	 * @param response response
	 * @param element element 
	 * @return mask XMLElement
	 *
	 */
	public static String maskXMLElement(String response, String element) {
		// The element name is inserted into the regex as it stands, so any regex metacharacters in
		// a mask-list entry are treated as pattern syntax.
		String startElement = "<([^:]+:)?" + element + ">";
		String endElement = "</([^:]+:)?" + element + ">";
		// The content match [^<]* only covers elements holding plain text; an element with child
		// elements does not match and is left unmasked.
		String regex =  startElement + "([^<]*)" + endElement;
		// Group 1 of the regex is the optional namespace prefix of the start tag and group 3 that
		// of the end tag; group 2 is the element text, which is dropped. Example:
		// "<ns:pin>1234</ns:pin>" becomes "<ns:pin>****</ns:pin>".
		String replaceString = new StringBuilder("<$1").append(element).append(">").append("****").append("</$3").append(element).append(">").toString();
		return response.replaceAll(regex, replaceString);
	}
	
	/**
	 * <p>This method takes the response in JSON object form and
	 * make it JSON String for the masked values</p>
	 * 
	 * @param jsonObject it may be JSONObject or JSONArray
	 * @return masked JSON response
	 * @throws JSONException
	 *
	 */
	public static String maskJSONResponse(Object jsonObject)
				throws JSONException {		
		StringBuilder jsonRes = new StringBuilder();
		maskJSON(jsonObject, jsonRes);
		return jsonRes.toString();
	}

	/**
	 * <p>This method take the service object and checks that is any key which specified in masking list,
 	 * that can not be present in UI response </p>

	 * @param service
	 * @return true if any of the parameter in response mask list found in service
	 * 			false if there is no scope of leak of sensitive data
	 */

	public static boolean isSecureParamsPresent(Service service) {
		
		boolean present = false;
		List<Param> params = service.getServiceOutput().getParams();
		if(params != null) {
			for(Param param : params) {
				if(MiddlewareValidationListener.getKeyList().contains(param.getName())) {
					present = true;
					break;
				}
			}
		}

		if(!present){
			// Datasets are searched only when no top-level output param matched.
			List<Dataset> datasets = service.getServiceOutput().getDatasets();
			if (datasets != null) {
				for (Dataset dataset : datasets) {
					if (MiddlewareValidationListener.getKeyList().contains(dataset.getId())) {
						present = true;
						break;
					}
					// getParams() is iterated without a null check, so a dataset with no param
					// list throws here.
					List<Param> paramList = dataset.getParams(); 

					// This break only leaves the inner param loop; the dataset loop keeps running
					// even after a match is found.
					for(Param param : paramList) {
						if(MiddlewareValidationListener.getKeyList().contains(param.getName())) {
							present = true;
							break;
						}
					}
				}
			}
		}

		return present;
	}	

	public static com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id){
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);
		// Empty or null input gives an empty dataset that carries the given id.
		if(jsonString==null || jsonString.length()==0)
			return dataset;
		try
		{
			// An object form takes only its first key: that key becomes the dataset id and its
			// value must be an array, otherwise the cast throws ClassCastException, which the
			// catch below does not handle.
			if (jsonString.startsWith("{")) {
				JSONObject jsonObject = new JSONObject(jsonString);
				Iterator<String> itr=jsonObject.keys();
				if(itr.hasNext()){
					String key=itr.next();
					dataset.setId(key);
					JSONArray jsonArray= (JSONArray)jsonObject.get(key);
					convertJSONArray2Dataset(jsonArray,dataset);
				}
			} else if (jsonString.startsWith("[")) {
				convertJSONArray2Dataset(new JSONArray(jsonString),dataset);
			}else
				LOGGER.error("JSON string is not starting with { or [");
		}catch(org.json.JSONException jExe){
			LOGGER.error("JSON to Dataset conversion exception",jExe);
		}
		return dataset;
	}
	
	/**
	 * Builds the output by hand: keys are written unquoted and nested values are masked in the
	 * same way, so masking applies to keys at every level and the result is not strict JSON.
	 */
	private static void maskJSON(JSONObject jsonDocument, StringBuilder json) throws JSONException {
		json.append("{");
		Iterator<String> jsonItr = jsonDocument.keys();
		while(jsonItr.hasNext()) {
			String child = jsonItr.next();
			if (MiddlewareValidationListener.getResponseElementMaskList().contains(child)) {
				// A masked key keeps its name and only its value is replaced, e.g. {"pin":"1"}
				// gives {pin:*******}.
				json.append(child + ":*******");
			} else {
				json.append(child + ":");
				maskJSON(jsonDocument.get(child), json);
			}
			// A separator is added only while more keys remain, so no trailing comma is written.
			json.append(jsonItr.hasNext() ? "," : "");
		}
		json.append("}");
	}

	private static void maskJSON(JSONArray jsonDocument, StringBuilder json) throws JSONException {
		json.append("[");
		// Array elements are separated by commas, e.g. [1,2] gives [1,2].
		for (int i = 0; i < jsonDocument.length(); i++) {
			json.append(i > 0 ? "," : "");
			maskJSON(jsonDocument.get(i), json);
		}
		json.append("]");
	}

	/**
	 * Dispatches on the runtime type; a null element adds nothing to the output.
	 */
	private static void maskJSON(Object jsonObj, StringBuilder json) throws JSONException {
		if(jsonObj instanceof JSONObject) {
			maskJSON((JSONObject) jsonObj, json);
		} else if (jsonObj instanceof JSONArray) {
			maskJSON((JSONArray) jsonObj, json);
		} else if (jsonObj != null) {
			json.append(jsonObj.toString());
		}
	}
	
	private static void convertJSONArray2Dataset(final JSONArray jsonArray, com.solvavo.middleware.dataobject.Dataset dataset) throws JSONException	{
		if (jsonArray == null)
			return;

		JSONObject jsonObj;

		for (int idx =0; idx < jsonArray.length(); idx++){
			// Every array element must be a JSON object; a scalar element throws
			// ClassCastException.
			jsonObj = (JSONObject) jsonArray.get(idx);
			Record record = new Record();
			// A nested array becomes a child dataset named after its key; any other value,
			// including nested objects, becomes a string param.
			for (String chKey : jsonObj.keySet()) //Child Element
			{
				Object obj = jsonObj.get(chKey);
				if (obj instanceof JSONArray){
					com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset(chKey);
					//Executing through each dataset of records. 
					for(int i=0;i<((JSONArray)obj).length();i++){
						Record rec = new Record();
						JSONObject jsonOb = (JSONObject) ((JSONArray) obj).get(i);
						for (String chhKey : jsonOb.keySet())
						{
							Object innerObj = jsonOb.get(chhKey);
							if(innerObj instanceof JSONArray){
								com.solvavo.middleware.dataobject.Dataset innerDataset = new com.solvavo.middleware.dataobject.Dataset(chhKey);
								convertJSONArray2Dataset((JSONArray)innerObj,innerDataset);	
								rec.addDataset(innerDataset);
							}else{
								rec.addParam(createParamFromJson(chhKey, jsonOb));
							}
						}
						// Skip empty records.
						if( rec.getAllParams().size() >0 || rec.getAllDatasets().size() > 0 )
							dset.addRecord(rec);
					}
					record.addDataset(dset);
				}else{
					record.addParam(createParamFromJson(chKey, jsonObj));
				}
			}
			// Top-level records are always added, even when they are empty.
			dataset.addRecord(record);
		}
	}
	
	/**
	 * Rewrites each "#foreach $dataset" shorthand in a velocity template into
	 * "#foreach ($rec in $dataset.records) " so that velocity can iterate the dataset records.
	 */
	public static String replaceMissingDatasets(String tvalue) {
		String did = null;
		int startIndex=0;
		int endIndex=0;
		// The pattern matches "#foreach", one whitespace character, "$name" and then a whitespace
		// or "<" (or "|") terminator; group 2 is the dataset name.
		Matcher matcher = MISSING_DATASET_PATTERN.matcher(tvalue);
		
		if(matcher.find()){
			LOGGER.debug("got :{}|",matcher.group());
			did = matcher.group(2);
			startIndex = matcher.start();
			endIndex = matcher.end();
			String str = "($rec in $"+did+".records) ";
			// The matched terminator character is written back after the rewrite. The rewritten
			// text no longer matches the pattern, which is what ends the recursion. Example:
			// "#foreach $acct<" becomes "#foreach ($rec in $acct.records) <".
			tvalue = tvalue.substring(0,startIndex) + "#foreach " + str.toString() + tvalue.substring(endIndex - 1);
			// Each occurrence costs one recursive call, so call depth grows with the number of
			// shorthands in the template.
			return replaceMissingDatasets(tvalue);
		}
		return tvalue;
	}
	
	/**
	 * Returns a content-type header related string for a Middleware service
	 * @param configMap Configuration map for the service
	 * @param defaultContentType Default content-type header string to return if a content-type is not found in the config map
	 * @return Either the content-type defined in the configMap, or the defaultContentType String
	 */
	public static String getContentType(Map<String, ?> configMap, String defaultContentType){	    
	    String contentType = defaultContentType;
	    // Only the exact lower-case key is tried first, then the exact title-case key; any other
	    // casing falls back to the default. A blank value also falls back.
	    if(configMap != null && configMap.get("content-type") != null && ((String)configMap.get("content-type")).length() > 0){
	        contentType = (String)configMap.get("content-type");
	    }else if(configMap != null && configMap.get("Content-Type") != null && ((String)configMap.get("Content-Type")).length() > 0){
	        contentType = (String)configMap.get("Content-Type");
	    }
	    LOGGER.debug("returning content-type = {}", contentType);
	    return contentType;
	}
	
	/**
	 * Checks if Amazon S3 support is enabled
	 * @return true if AmazonS3 based cloud migrated application
	 */
	public static boolean isAmazonS3Support() {
		return EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment;
	}

	/**
	 * Check if On Premise MobileFabric Environment
	 * @return true/false
	 */
	public static boolean isOnPremMobileFabEnvironment() {
		return EnvironmentFactory.getEnvironment() instanceof OnPremiseMobileFabricEnvironment;
	}

	/**
	 * Check if the default environment is configured.
	 * @return true/false
	 */
	public static boolean isDefaultEnvironment() {
		return EnvironmentFactory.getEnvironment() instanceof DefaultEnvironment;
	}
	
	public static String getResponseJsonString(int opstatus,int httpStatusCode,String msg)throws JSONException { 		   
		Result result = new Result();
		result.addOpstatusParam(opstatus);
		result.addHttpStatusCodeParam(httpStatusCode);
		if(MiddlewareUtils.MW_SUCCESS_RESPONSE_CODE != opstatus){
			result.addErrMsgParam(msg);
		}else{
			result.addStringParam("msg", msg);
		}
		return ResultToJSON.convert(result);
	}
	
	public static String prepareDestKey(Map<Object, Object> props) {
		// Sort the map entries by key.
		Map<Object, Object> treeMap = new TreeMap<>(props);
		return DigestUtil.digest(treeMap.toString());
	}	
	
	/**
	 * Get the Request Id from HttpServletRequest
	 * @param req HttpRequest
	 * @return requestId
	 */
	public static String getRequestId(HttpServletRequest req){	
		return RequestUtils.getRequestId(req);
	}
	
	//srcURL : http://203.0.113.10:9082/qws/test, destHostName : https://bank.example/test/integrationservices
	//srcURL : http://203.0.113.10:9082/test, destHostName : https://bank.example
	
	public static String replaceHostNameInURL(String srcURL, String destHostName) {
		int proInd = srcURL.indexOf("//") + 2;
		int resourceIndex = srcURL.indexOf('/', proInd);
		String resources = resourceIndex == -1 ? "" : srcURL.substring(resourceIndex);

		return destHostName + resources;
	}
	
	
	/**
	 * Populate Configuration map from service level and application level configuration parameters.
	 * @param service
	 * @return configMap
	 */

	public static Map<String, Object> populateConfigMap(Service service) {
		return populateConfigMap(service, getServiceMetadata(service));
	}
	
	public static Map<String, Object> populateConfigMap(Service service, ServiceMetadata serviceMetadata) {
		Map<String, Object> configMap = null;
		try {
			if (service != null) {
				Map<String, ConfigParam> appConfigParams = null;
				if (serviceMetadata != null) {
					// The map from the metadata is written into directly, so the keys added below
					// land in that metadata's own map.
					configMap = serviceMetadata.getServiceConfigParamMap();
					appConfigParams = serviceMetadata.getAppConfigParams();
				} else {
					configMap = new HashMap<String, Object>();
				}

				boolean serviceInputPassThru = isRequestPassThrough(service);
				boolean serviceOutputPassThru = isResponsePassThrough(service);
				configMap.put("isReqPassThru", String.valueOf(serviceInputPassThru));
				configMap.put("isResPassThru", String.valueOf(serviceOutputPassThru));

				// A blank flag counts as encrypted, so password params are decrypted by default.
				boolean passEncrypted = StringUtils.isNotBlank(service.getPasswordEncrypted())
						? Boolean.parseBoolean(service.getPasswordEncrypted()) : true;

				List<ConfigParam> serviceConfigParams = service.getServiceConfig().getServiceConfig();
				if (serviceConfigParams != null) {
					for (ConfigParam configParam : serviceConfigParams) {
						prepareConfigMap(configMap, passEncrypted, configParam);
					}
				}

				if (appConfigParams != null && !appConfigParams.isEmpty()) {
					Set<Entry<String, ConfigParam>> configParamSet = appConfigParams.entrySet();
					for (Entry<String, ConfigParam> configParamMap : configParamSet) {
						ConfigParam param = configParamMap.getValue();
						// The condition is equivalent to "absent or mapped to non-null", so
						// app-level params overwrite service-level values of the same name; only a
						// key already mapped to null is kept.
						if (!configMap.containsKey(param.getName())
								|| (configMap.containsKey(param.getName()) && configMap.get(param.getName()) != null)) {
							prepareConfigMap(configMap, passEncrypted, param);
						}
					}
				}
			}
		} catch (Exception e) {
			MaskUtils.maskTrace(e.getMessage(), e);
		}
		return configMap;
	}

	private static void prepareConfigMap(Map<String, Object> configMap, boolean passEncrypted, ConfigParam param) {
		if (param != null) {
			String value = param.getValue();
			// Only these four exact, case-sensitive names are decrypted; every other param is
			// stored as given.
			if (passEncrypted
					&& (param.getName().equals("pwd") || param.getName().equals("proxypwd")
							|| param.getName().equals("password") || param.getName().equals("proxypassword"))) {
				value = EncryptDecryptText.decryptTextLegacy(value);
			}
			configMap.put(param.getName(), value);
		}
	}
	
	/**
	 * Populate the config map with additional configurations.
	 * 
	 * @param serviceMetadata
	 * @param request
	 * @param configMap
	 */

	public static void populateAdditionalConfig(ServiceMetadata serviceMetadata, DataControllerRequest request,
			Map<String, Object> configMap) {

		String appId = serviceMetadata.getAppId();
		String serviceId = serviceMetadata.getService().getId();	
		configMap.put("appID", appId);
		
		String apiVersion = serviceMetadata.getVersion();
		if(StringUtils.isBlank(apiVersion)){
			// Fall back to the runtime version of the app
			apiVersion = MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), appId);
		}
		configMap.put("X-Kony-API-Version", apiVersion);	
		configMap.put("serviceID", serviceId);									
		LOGGER.debug("REQUEST_ID {}", (Object) request.getAttribute("requestID"));
		Object requestId = request.getAttribute("requestID");
		// The request id falls back to the underlying servlet request's attribute when the wrapper
		// has none.
		if(requestId == null && request.getOriginalRequest() != null) {
			requestId = ((ServletRequest)request.getOriginalRequest()).getAttribute("requestID");
		}
		// Log the REQUEST_ID
		LOGGER.debug("REQUEST_ID {}",requestId);														
		configMap.put("requestID", requestId);

		// The channel is put even when null, unlike the keys below, which are put only when
		// present.
		configMap.put("channel", request.getParameter("channel"));
		putIfNotNull(configMap, "useragent", request.getHeader("user-agent"));
		
		// Passing false means no session is created; session keys are added only when a session
		// already exists.
		Session session = request.getSession(false);
		if(session != null){
			LOGGER.debug("SESSION_ID {}", session.getId());
			configMap.put("SESSIONID", session.getId());	
			putIfNotNull(configMap, "deviceID", session.getAttribute("deviceID"));
			putIfNotNull(configMap, "deviceWidth", session.getAttribute("deviceWidth"));												
			putIfNotNull(configMap, "deviceHeight", session.getAttribute("deviceHeight"));										
		}
	}	
	
	/**
	 * Returns whether a service's request is in pass through mode or not.
	 * @param service
	 * @return
	 */
	public static boolean isRequestPassThrough(Service service) {
		if (service != null && service.getServiceInput() != null) {
			// The API proxy connector type always counts as pass-through, whatever the service
			// input says.
			return service.getServiceInput().isPassthrough() || "APIProxyConnector".equalsIgnoreCase(service.getServiceType());		
		}
		return false;
	}
	
	/**
	 * Returns whether a service's response is in pass through mode or not.
	 * @param service
	 * @return
	 */
	public static boolean isResponsePassThrough(Service service) {
		if (service != null && service.getServiceOutput() != null) {
			return service.getServiceOutput().isPassthrough() || "APIProxyConnector".equalsIgnoreCase(service.getServiceType());
		}
		return false;
	}

	/**
	 * Returns whether a service's headers is in pass through mode or not.
	 * 
	 * @param service
	 * @return
	 */
	public static boolean isHeadersPassThrough(Service service) {
		if (service != null) {
			if ("APIProxyConnector".equalsIgnoreCase(service.getServiceType())){
				return true;		
			}else if (service.getServiceInput() != null) {
				// Only the first header decides; the list is not null-checked.
				List<Header> hParams = service.getServiceInput().getHeaders();
				if (!hParams.isEmpty()) {
					Header header = hParams.get(0);
					if (header.isPassthrough()) {
						// Returns true only; a first header that is not pass-through falls through
						// to false.
						return header.isPassthrough();
					}
				}
			}
		}
		return false;
	}
	
    /**
     * Returns the runtime version of the application, or "1.0" when none is available.
     */
    public static String getRuntimeVersion(AppCache appCache, String appId) {
		
    	// A missing cache or a blank cached version both give "1.0".
    	String availableHigherVersion = appCache != null ? appCache.getRuntimeVersion(appId) : null;
       if(StringUtils.isBlank(availableHigherVersion)) {
           availableHigherVersion = "1.0";
       }

       return availableHigherVersion;
    }
	
    /**
     * Returns highest platform version available for the application
     * @param appCache
     * @param appId
     * @return
     */
    public static String getApplicationAvailableHigherVersion(AppCache appCache, String appId) {
    	// Returns null for a blank app id or a missing cache.
    	return StringUtils.isNotBlank(appId) && appCache != null ? appCache.getServiceVersionCache().getHighestVersion(appId) : null;
    }

	private static Service getService(AppVersion appVersion, String serviceId, AppCache appCache)throws AppRegistryException {
		ApplicationMetadata appMeta = (ApplicationMetadata) appCache.getAppMetadata(appVersion);
		Service serviceObj = null;
		// The null-metadata case throws here, so the following null check always holds.
		if(appMeta == null){
			throw new AppRegistryException(Opstatus.PROCESSOR_APPID_MISSING);
		}
		if(appMeta != null){
			serviceObj = getService(appMeta, serviceId);
        }
		if(serviceObj == null){
			throw new AppRegistryException(Opstatus.PROCESSOR_SERVICEID_MISSING);
        }

		return serviceObj;
	}
	
	/**
	 * Gets service object from application metadata
	 * @param applicationMetadata
	 * @param serviceId
	 * @return
	 */
	private static Service getService(ApplicationMetadata applicationMetadata, String serviceId) {
		// Assumes the service id exists in the metadata; an unknown id throws NullPointerException
		// instead of returning null.
		return applicationMetadata.getServiceMetadata(serviceId).getService();		
	}

	/**
	 * This method returns ServiceMetadata object
	 * @param service
	 * @return
	 */
	public static ServiceMetadata getServiceMetadata(Service service) {
		return (ServiceMetadata)service.getCustomObjMap().get("serviceMetadataKey");
	}
	
		/**
	 * This method returns service object for the service value passed in SDO service
	 * @param appId
	 * @param serviceId
	 * @param apiVersion
	 * @param service
	 * @return
	 * @throws AppRegistryException
	 */
	public static Service getIntegrationServiceFromSDO(String appId, String serviceId, String apiVersion, Service service)throws AppRegistryException {
		
		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
		ConfigParam configParam = service.getServiceConfig().getConfigParam("service");
		String configValue = configParam.getValue();
		// Only the first two dot-separated parts are read; for "a.b.c" the app is "a" and the
		// service is "b", and "c" is ignored. The passed appId, serviceId and apiVersion are
		// always replaced.
		String[] tokens = configValue.split("\\.");
		// If the config value has only serivce ID, then use current app ID.
		// If the config value contains APP_ID.SRVC_ID notation, use the provided appId explicitly. 
		if (tokens.length == 1) {
			appId = serviceMetadata.getAppId();
			serviceId = tokens[0];
		} else {
			appId = tokens[0];
			serviceId = tokens[1];
		}
		
		// A version set on the config param wins over the target app's runtime version.
		if (configParam.getApiVersion() != null) {
			apiVersion = configParam.getApiVersion();
		} else {
			apiVersion = MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), appId);
		}
		
		AppVersion appVersion = new AppVersion(appId, apiVersion); 
		// Throws AppRegistryException when the target app version or service cannot be found.
		service = MiddlewareUtils.getService(appVersion, serviceId, serviceMetadata.getAppMetadata().getAppCache());
		return service;
	}
	
	/**
	 * Prepares the criteria from the input datamap
	 * @param criteria
	 * @param inputMap
	 * @return criteria
	 * @throws DataAdapterException
	 */
	public static Criteria prepareCriteria(Criteria criteria, HashMap<String, String> inputMap) throws DataAdapterException{
		// The passed criteria is only null-checked; it is always replaced by the one built from
		// inputMap.
		if(criteria == null){
			criteria = new Criteria();
		}
		
		StringBuilder sbCriteria = new StringBuilder();
		
		LOGGER.debug("prepareCriteria()");
		
		if (inputMap != null){
			for(String key : inputMap.keySet()){
				// Only keys starting with "$" that have non-null values become criteria terms,
				// joined as "$key=value&...". Order follows the HashMap, so it is not stable.
				if (key.startsWith("$") && inputMap.get(key) != null){
					if(sbCriteria.length() > 0)
						sbCriteria.append("&");
					
					String value = inputMap.get(key);
					String encodedValue = EncodeUtils.encode(value);
					sbCriteria.append(key).append("=").append(encodedValue);
					
				}
					
			}
		}
		
		CriteriaBuilder criteriaBuilder = CriteriaBuilderFactory.create(sbCriteria.toString());
		criteria = criteriaBuilder.getCriteria();
		
		return criteria;
		
	}
	
	/**
	 * @param filePath Path to object to be fetched or uploaded, This path is to be sanitized
	 * @return true if the incoming dir does not contain any illegal chars and does not with try to go up the directory structure
	 */
	public static boolean isFilePathValid(String filePath) {
		LOGGER.debug("Validating file path - {}", filePath);

		Matcher m;
		// Check for any illegal chars
		m = FILE_BLACKLIST_PATTERN.matcher(filePath);

		if (m.find()) {
			LOGGER.debug("Invalid directory - contains illegal character: {}", m.group());
			return false;
		}

		// Check for directory traversal
		if (filePath.contains("../") || filePath.contains("..\\")) {
			return false;
		}

		// Reject percent-encoded sequences
		Matcher m1 = PERCENTS_PATTERN.matcher(filePath);
		if(m1.find()) {
			return false;
		}
		
		//Prevent invalid characters such as unprintable charcters \r\n
		int ch = hasInvalidChars(filePath);
		if(ch != -1) {
			LOGGER.debug("Invalid file path - contains unprintable character: {}", ch);
			return false;
		}			
		return true;
	}
	
	/**
	 * @param filePath Path to object to be fetched or uploaded, This path is to be sanitized
	 * @return true if the incoming dir does not contain any illegal chars and does not with try to go up the directory structure
	 */
	public static boolean isDirPathValid(String filePath){
		return MiddlewareIOUtils.isDirPathValid(filePath);
	}
	
	/**
	 * Returns the first character outside printable ASCII (32-126), or -1 if there is none.
	 */
	private static int hasInvalidChars(String s) {
		for (int i=0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// The returned value is the character code, e.g. 10 for a newline.
			if (ch < 32 || ch > 126) {
				return ch;
			}
		}
		return -1;
	}	
	
	/**
	 * Checks whether the passed appId pattern is correct or not. 
	 * <ul>
	 * 	<li>Regex pattern: [A-Za-z]{1}[A-Za-z0-9_-]{3,29}</li>
	 * 	<li>startsWith: [A-Za-z]</li>
	 * 	<li>atleast 4 characters length</li>
	 * 	<li>disallow special characters @&*%$#!</li>
	 * </ul>
	 * 
	 * @param appId
	 * @return true after appId match the pattern. Otherwise false
	 */	
	public static boolean isValidServiceName(String appId){
	     // The whole string must match: one letter, then 3 to 29 letters, digits, "_" or "-", so 4
	     // to 30 characters in total. A null id throws.
	     return appId.matches("[a-zA-Z]{1}[a-zA-Z0-9_-]{3,29}");
	}	

	/**
	 * Check whether incoming service is being routed as a binary operand.
	 * Returns true if incoming service request has the operand as binary else false
	 */
	public static boolean isBinaryOperand(Map<String, Object> config) {
		if (config != null) {
			String opCode = (String) config.get("opcode");
			return DataAdapterConnector.OPCODE.queryBinary.toString().equals(opCode) || DataAdapterConnector.OPCODE.createBinary.toString().equals(opCode)
					|| DataAdapterConnector.OPCODE.updateBinary.toString().equals(opCode) || DataAdapterConnector.OPCODE.deleteBinary.toString().equals(opCode);
		}
		return false;
	}
	
	@SuppressWarnings("serial")
	public static Map<String, Object> convertToLowerCaseMap(Map<String, Object> map) {
		Map<String, Object> lowerCaseHeaderMap = createCaseInsensitiveMap();
		if (map != null) {
			for (Entry<String, Object> entry : map.entrySet()) {
				lowerCaseHeaderMap.put(entry.getKey(), entry.getValue());
			}
		}
		return lowerCaseHeaderMap;
	}

	@SuppressWarnings("serial")
	private static <T> HashMap<String,T> createCaseInsensitiveMap() {
		// Keys are lower-cased only in get and put; containsKey, remove and putAll bypass this and
		// still see the raw key.
		return new HashMap<String,T>() {
			@Override
			public T get(Object key){
				// Lower-casing uses the default locale.
				return super.get(key==null ? null : key.toString().toLowerCase());
			}
			
			@Override
			public T put(String key, T value){
		        return super.put(key==null ? null : key.toLowerCase(), value);
			}
		};
	}
	
	/**
	 * This method will return the tenantID from the current environment domain URL
	 * 
	 * @param environmentUrl
	 * @return tenantID
	 */
	public static String getTenantIDFromURL(String environmentUrl) {

		if (environmentUrl != null) {
			try {
				// The tenant-id is the first dot-separated part of the host
				return new URI(environmentUrl).getHost().split("\\.")[0];
			} catch (URISyntaxException e) {
				LOGGER.error("Unable to parse the Environment URL");
			}
		}
		return null;
	}

	/**
	 * Get HTTP Servlet request wrapper
	 * 
	 * @param req Original request
	 * @param isRequestPassthrough
	 * @return KHttpServletRequestWrapper
	 */
	public static KHttpServletRequestWrapper getKHttpServletRequestWrapper(HttpServletRequest req, boolean isRequestPassthrough) {
		// An existing wrapper is reused as it is, so the passthrough flag given here is ignored
		// for it.
		return (req instanceof KHttpServletRequestWrapper) ? (KHttpServletRequestWrapper) req
				: new KHttpServletRequestWrapper(req, isRequestPassthrough);
	}

	/**
	 * Get HTTP Servlet request Response
	 * 
	 * @param response HttpServletResponse
	 * @return KHttpServiceResponseWrapper
	 */
	public static KHttpServletResponseWrapper getKHttpServletResponseWrapper(HttpServletResponse response) {
		return response instanceof KHttpServletResponseWrapper ? (KHttpServletResponseWrapper) response : new KHttpServletResponseWrapper(response);
	}

	/***
	 * Returns the date in <yyyy-MM-dd> format if its time of day is midnight,
	 * otherwise as an xsd:dateTime string.
	 * 
	 */
	public static String getFormattedDateString(Date value) {
		// Midnight is checked in the JVM default time zone, so the same instant can give either
		// format depending on that zone.
		Date date = new Date(value.getTime());
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Milliseconds are not checked, so 00:00:00.500 still formats as a date only.
		return cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
				&& cal.get(Calendar.SECOND) == 0 ? new SimpleDateFormat("yyyy-MM-dd").format(date)
						: DatatypeConverter.printDateTime(cal);
	}

	/**
	 * Gets device id
	 * 
	 * @param httpServletRequest
	 *            request
	 * @param isRequestPassthrough
	 *            isRequestPassthrough
	 * @return device id
	 */
	public static String getDeviceID(HttpServletRequest httpServletRequest, boolean isRequestPassthrough) {
		try {
			String deviceId = httpServletRequest.getHeader("X-Kony-DeviceId");
			if (StringUtils.isNotBlank(deviceId)) {
				return deviceId;
			}

			String xkonyReportingParams = getReportingParams(httpServletRequest, isRequestPassthrough);
			// Without a device id header, the id comes from the "did" field of the reporting
			// params JSON; a missing field throws and is logged, returning null.
			if (!StringUtils.isNotBlank(xkonyReportingParams)) {
				return null;
			}
			JSONObject json = new JSONObject(xkonyReportingParams);
			return json.getString("did");
		} catch (Exception ex) {
			LOGGER.error("Exception while parsing device id, name:- {}", ex.getMessage());
		}
		return null;
	}

	/**
	 * Reads Konyreportingparams from request
	 * 
	 * @param httpServletRequest
	 *            request
	 * @param isRequestPassthrough
	 *            isRequestPassthrough
	 * @return konyreportingparams String
	 */
	public static String getReportingParams(HttpServletRequest httpServletRequest, boolean isRequestPassthrough) {
		// Order: request attribute, then URL-decoded header, then request parameter; the parameter
		// is read only when the request is not pass-through.
		if (httpServletRequest.getAttribute("konyreportingparams") != null) {
			return (String) httpServletRequest.getAttribute("konyreportingparams");
		} else if (httpServletRequest.getHeader("X-Kony-ReportingParams") != null) {
			return EncodeUtils.decode(httpServletRequest.getHeader("X-Kony-ReportingParams"));
		} else if (!isRequestPassthrough) {
			return httpServletRequest.getParameter("konyreportingparams");
		}
		return null;
	}
	
	/**
	 * Reads Konyreportingparams from request
	 * 
	 * @param dataControllerRequest
	 *            request
	 * @param isRequestPassthrough
	 *            isRequestPassthrough
	 * @return konyreportingparams String
	 */
	public static String getReportingParams(DataControllerRequest dataControllerRequest, boolean isRequestPassthrough) {
		if (dataControllerRequest.getAttribute("konyreportingparams") != null) {
			return (String) dataControllerRequest.getAttribute("konyreportingparams");
		} else if (dataControllerRequest.getHeader("X-Kony-ReportingParams") != null) {
			return EncodeUtils.decode(dataControllerRequest.getHeader("X-Kony-ReportingParams"));
		} else if (!isRequestPassthrough) {
			return dataControllerRequest.getParameter("konyreportingparams");
		}
		return null;
	}

	/**
	 * API to get Headers in String
	 * 
	 * @param requestWrapper HttpServletRequest
	 * @return String
	 */
	public static String getHeadersAsString(final HttpServletRequest requestWrapper) {
		final StringBuilder builder = new StringBuilder();

		// Header values pass through MaskUtils before being written, one "name: value" line per
		// header.
		Enumerations.forEach(requestWrapper.getHeaderNames(), requestWrapper::getHeader,
				(final String headerKey, String headerValue) -> {
					headerValue = MaskUtils.maskParamValue(headerKey, headerValue);
					builder.append(headerKey).append(": ").append(headerValue).append('\n');
				});
		return builder.toString();
	}

	public static String sanitizeFolderName(String folderName) {
		// The comma in the class is literal, so commas are also replaced, along with "/", "\" and
		// ".".
		return folderName.replaceAll("[/,\\\\,.]", "_");
	}
	
	/**
	 * to get default headers
	 * 
	 * @return map of default headers
	 */
	public static Map<String, String> getDefaltHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Pragma", "no-cache");
		headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
		headers.put("Content-Type", "text/plain");
		return headers;
	}
	
	/**
	 * to get boolean value for whether web app based or not
	 * 
	 * @return boolean for web app
	 */
	public static boolean isWebApp() {
		return (boolean) ServerProperties.IS_SPA_WEB_APP.getFromConfig();
	}
	
	/**
	 * Check whether Job Notification Queue exist for current environment and it is enabled
	 * By default if no Queue service found will return false
	 * 
	 */
	public static boolean doesJobsQueueExist() {
		boolean doesQueueExists = false;
		if(MiddlewareUtils.isAmazonS3Support()) {
			QueueService queueService = EnvironmentFactory.getEnvironment().getQueueService();
			doesQueueExists = queueService != null && queueService.isJobsNotificationQueueConfigured();
		}
		LOGGER.debug("Job Notification Queue exists in current environment: {}", doesQueueExists);
		return doesQueueExists;
	}
	
	/**
	 * Gets headers string from the provided headers map
	 * @param headers
	 * @return
	 */
	public static String getFormattedStringFromHeadersMap(final Map<String, String> headers) {
		final StringBuilder builder = new StringBuilder();
		if (headers != null && headers.size() > 0) {
			for (Entry<String, String> header : headers.entrySet()) {
				String headerValue = MaskUtils.maskParamValue(header.getKey(), header.getValue());
				builder.append(header.getKey()).append(": ").append(headerValue).append('\n');
			}
		}
		return builder.toString();
	}
	
	/**
	 * Gets App Version from the Service
	 * @param service
	 * @return
	 */

	public static AppVersion getAppVersionFromService(Service service) {

		ServiceMetadata serviceMetadata = getServiceMetadata(service);
		if (serviceMetadata != null) {
			ApplicationMetadata appMetadata = serviceMetadata.getAppMetadata();
			return appMetadata != null ? appMetadata.getApplicationVersion() : null;
		}
		return null;
	}
	
	/**
	 * Retrieves the associated jarModuleName from the provided service.
	 * 
	 * @param service
	 * @return
	 */
	public static String getJarModuleNameFromService(Service service) {
		
		ServiceMetadata serviceMetadata = getServiceMetadata(service);	
		String defaultJarModuleName = ClassLoaderProperties.DEFAULT_MODULE_NAME.getName();
		
		if (serviceMetadata != null && serviceMetadata.getAppMetadata() != null && StringUtils.isNotBlank(serviceMetadata.getAppMetadata().getJarModuleName())) {
				defaultJarModuleName = serviceMetadata.getAppMetadata().getJarModuleName();
		}
		
		LOGGER.debug("Associated jar module for the service [{}] is : [{}]", service.getId(), defaultJarModuleName);
		return defaultJarModuleName;
	}
	
	/**
	 * Retrieves the associated jarModuleName from the clientData.
	 * @param clientData
	 * @return jarModuleName associated to the object
	 */
	public static String getJarModuleName(Row clientData) {
		String jarModule = clientData.getMetadata().getObjectMetadata().getAppMetadata().getJarModuleName();
		if (StringUtils.isBlank(jarModule)) {
			jarModule = ClassLoaderProperties.DEFAULT_MODULE_NAME.getName();
		}		
		LOGGER.debug("Associated jar module for the object [{}] is : [{}]", clientData.getMetadata().getObjectName(), jarModule);
		return jarModule;
	}
	
	/**
	 * Updates the current running service information in the context.
	 * @param request
	 * @param appId
	 * @param apiVersion
	 * @param serviceId
	 */
	public static void updateCurrentServiceData(DataControllerRequest request, String appId, String apiVersion, String serviceId) {
		request.addRequestParam_("current_appID", appId);
		// The key name "curent_apiVersion" is used as it stands; readers must use the same
		// spelling.
		request.addRequestParam_("curent_apiVersion", apiVersion);
		request.addRequestParam_("current_serviceID", serviceId);
	}
	
	/**
	 * Logs the device response body
	 * 
	 * @param request request
	 * @param result response body
	 * @param isaddMetricParam value for metrics
	 */
	public static void logDeviceResponse(final ServletRequest request, final Object result,
			boolean isaddMetricParam) {
		// Streams and buffered entities are not logged, so their content is left unread.
		if (!(result instanceof BufferedHttpEntity || result instanceof InputStream)) {
			DevicePayloadLogger.log("Device Payload Response Body : %s", result);
			DeviceResponseData deviceResponseData = (DeviceResponseData) request.getAttribute("DeviceResLogBean");
			if (deviceResponseData != null) {
				JsonObject resultJson = DiagnosticLogService.convertToJSONQuietly(result);
				if (isaddMetricParam && resultJson != null) {
					MetricsBeanUtils.addParamToMetricsBean((HttpServletRequest) request, "mw_response_context_data",
							resultJson.toString());
				}
				deviceResponseData.setBody(resultJson);
				DiagnosticLogService.logDeviceResponseData((DeviceResponseData) request.getAttribute("DeviceResLogBean"));
			}
		} else {
			LOGGER.debug("Skipped logging device response.");
		}
	}
	
	/***
	 * API used to chec whether servicesWar is being used or not
	 */
	public static boolean isServicesWar() {

		final String contextPath = ServerProperties.SERVICES_CONTEXT_PATH.getFromConfig();
		// CONTEXT_PATH has a leading "/" stripped before the case-insensitive comparison; a null
		// SERVICES_CONTEXT_PATH throws.
		return contextPath.equalsIgnoreCase(
				StringUtils.stripStart(ServerProperties.CONTEXT_PATH.getFromConfig(), "/"));
	}
	
	/**
	 * to get the requested API version, falling back to the runtime version.
	 * 
	 * @param httpServletRequest
	 *            request
	 * @param appCache
	 *            appCache
	 * @param appId
	 *            appId
	 * @return API version String
	 */
	public static String getRequestedVersion(HttpServletRequest httpServletRequest, AppCache appCache, String appId) {
		String version = httpServletRequest.getHeader("X-Kony-API-Version");
		// An empty header falls back to the request attribute, and a blank result falls back to
		// the runtime version.
		if (StringUtils.isEmpty(version)) {
			version = (String) RequestUtils.getAttribute(httpServletRequest, "X-Kony-API-Version");
		}
		return StringUtils.isNotBlank(version) ? version : getRuntimeVersion(appCache, appId);
	}

	/**
	 * To create services manager
	 * 
	 * @param httpServletRequest
	 *            request
	 * @param tenantBean
	 *            tenantBean
	 * @param operationData
	 *            operationData
	 * @param metricsBean
	 *            metricsBean
	 * @param cacheDirector
	 *            cacheDirector
	 * @return services manager
	 */
	public static ServicesManager createServicesManager(HttpServletRequest httpServletRequest,
			TenantBean<AppCache> tenantBean, final OperationData operationData, final MetricsBean metricsBean,
			final CacheDirector cacheDirector) {
		LOGGER.debug("Creating services manager.");
		DeviceRequestData deviceRequestData = populateDeviceRequestData(httpServletRequest);
		return new ServicesManagerImpl(tenantBean, operationData, metricsBean, tenantBean.getConfigurationProperties(),
				cacheDirector, deviceRequestData, null);
	}

	/**
	 * Get content Type
	 * @return content type
	 */
	public static String getContentType() {
		return (boolean) ServerProperties.IS_RESPONSE_CONTENT_TYPE_PLAIN_TEXT
				.getFromConfig() ? "text/plain" : "application/json";
	}
	
	/**
	 * Based on the flag "KONY_SERVER_REMOVE_CONTENT_HEADER_IN_GET" the content-type header will
	 * be removed from the request in case of GET.
	 * 
	 * @param request
	 * 			  the request to which content header needs to be removed
	 * @param dcRequest
	 * 			  current request
	 */
	public static void removeContentTypeHeaderForGetIfRequested(HttpUriRequest request, DataControllerRequest dcRequest) {
		try {
			// A missing or unparsable property counts as false, so the header is kept.
			boolean removeHeader = Boolean.parseBoolean(dcRequest.getServicesManager().
					getConfigurableParametersHelper().getServerProperty("KONY_SERVER_REMOVE_CONTENT_HEADER_IN_GET"));
			if(removeHeader && "GET".equalsIgnoreCase(request.getMethod())) {
		        request.removeHeaders("Content-Type");
			}
		} catch (AppRegistryException e) {
			LOGGER.error("Error while fetching server parameters", e);
		}
	}
	
	/**
     * Returns the DataControllerRequest 'eventObserverID' param
     * @param dcr DataControllerRequest
     * @return  eventObserverID if found else return null
     */
	public static String getEventObserverID(DataControllerRequest dcr) {
		return dcr.getParameter("eventObserverID");
	}
	
	private static com.solvavo.middleware.dataobject.Param createParamFromJson(String key, JSONObject jsonObj){
		com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(key, "");
		// A JSON null becomes an empty string value, not the text "null".
		if(!jsonObj.isNull(key)) {
			param.setValue(jsonObj.get(key).toString());
		}
		MaskUtils.logDebugWithMasking("JSON key", param.getName(), param.getValue());
		return param;
	}
	
	/**
	 * put key, and value in  map if value is not null.
	 * 
	 * @param configMap map 
	 * @param key key for map
	 * @param value value for map 
	 */
	private static void putIfNotNull(Map<String, Object> configMap, String key, Object value) {
		LOGGER.debug("{} = {}", key, value);
		if (value != null) {
			configMap.put(key, value);
		}
	}
	
	/**
	 * Populate DeviceRequestData from the httpServletRequest
	 * @param httpServletRequest
	 * @return
	 */
	public static DeviceRequestData populateDeviceRequestData(HttpServletRequest httpServletRequest) {
		DeviceRequestData deviceRequestData = new DeviceRequestData();
		deviceRequestData.setRequestId(DiagnosticContext.getRequestId());
		// Without a request context, only the request id is filled in.
		RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(httpServletRequest, "requestcontext");
		if (requestContext != null) {
			String cacheId = (String) RequestUtils.getAttribute(httpServletRequest, "cacheid");
			String deviceId = getDeviceID(httpServletRequest, requestContext.isRequestpassthrough());
			String reportingParams = getReportingParams(httpServletRequest, requestContext.isRequestpassthrough());
			deviceRequestData.setDeviceId(deviceId);
			deviceRequestData.setReportingParams(reportingParams);
			deviceRequestData.setCacheId(cacheId);
		}
		return deviceRequestData;
	}
	
	private MiddlewareUtils(){
		
	}

	public static void logDebug(org.apache.log4j.Logger log, String messageString, Throwable t) {
		if (isDebugEnabled) {
			if (null != log)
				log.debug(messageString, t);
			else
				printOnSytsemStream("Warning logger passed to util is null");
		}
	}

	public static final void logDebug(org.apache.log4j.Logger logger, Throwable throwable, String messageString) {
		if (isDebugEnabled) {
			if (null != logger)
				logger.debug(messageString, throwable);
			else
				printOnSytsemStream("Warning logger passed to util is null");
		}
	}

	public static void logDebug(org.apache.log4j.Logger logger, String messageString) {
		logDebug(logger, messageString, null);
	}

	public static void maskTrace(String str, Exception e) {
		if (!MiddlewareValidationListener.isMaskTrace()) {
			logger.error(str, e);
		} else {
			logger.error(str);
		}
	}

	public static String maskString(String... values) {
		String maskedStr = null;
		StringBuilder buffer = new StringBuilder();
		try {
			for (int i = 0; i < values.length; i++) {
				buffer.append("****");
				if (i < (values.length - 1))
					buffer.append(",");
			}
			maskedStr = buffer.toString();
		} finally {
			buffer.delete(0, buffer.length());
		}
		return maskedStr;
	}

	public static final void logError(org.apache.log4j.Logger logger, Throwable throwable, String messageString) {
		if (null != logger)
			logger.error(messageString, throwable);
		else
			printOnSytsemStream("Warning logger passed to util is null");
	}

	public static void logError(com.wellato.log.adapter.Logger logger, Throwable e, String messageString) {
        if (null != logger)
            logger.error(messageString, e);
        else
            printOnSytsemStream("Warning logger passed to util is null");
    }

	public static void logError(org.apache.log4j.Logger errorLogger, Throwable e, String messageString, Throwable actualExceptions) {
		if (null != errorLogger)
			errorLogger.error(messageString, e);
		else
			printOnSytsemStream("Warning logger passed to util is null");
	}

	public static void logError(org.apache.log4j.Logger log, String messageString, Throwable throwable) {
		if (null != logger)
			logger.error(messageString, throwable);
		else
			printOnSytsemStream("Warning logger passed to util is null");
	}

	public static void logError(org.apache.log4j.Logger logger, String messageString) {
		logError(logger, messageString, null);

	}

	public static void logError(com.wellato.log.adapter.Logger konyLogger, String messageString, Throwable throwable) {
        if (null != konyLogger)
            konyLogger.error(messageString, throwable);
        else
            printOnSytsemStream("Warning logger passed to util is null");
    }

	public static void logError(com.wellato.log.adapter.Logger konyLogger, String messageString) {
        logError(konyLogger, messageString, null);

    }

	public static void closeStreams(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			MiddlewareUtils.logError(logger, "Exception while closing Stream ", e);
		}
	}

	public static void updateServiceTimeToRequest(DataControllerRequest request, long serviceTime, String serviceId) {
		HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();
		Hashtable<String, String> serviceTimesTable = null;
		String prevTime;

		if (originalRequest != null) {

			synchronized (originalRequest) {
				serviceTimesTable = (Hashtable<String, String>) originalRequest
						.getAttribute("serviceTimesTable");
				if (serviceTimesTable == null) {
					if (isDebugEnabled) {
						logger.debug("Creating Service Time Table and setting as Request Attribute");
					}
					serviceTimesTable = new Hashtable<String, String>();
					originalRequest.setAttribute("serviceTimesTable", serviceTimesTable);
				}
			}

			prevTime = serviceTimesTable.get(serviceId + "_" + "serviceTimeInMillis");
			if (prevTime == null) {
				serviceTimesTable.put(serviceId + "_" + "serviceTimeInMillis", serviceTime + "");
			} else {
				serviceTimesTable.put(serviceId + "_" + "serviceTimeInMillis", prevTime + "," + serviceTime);
			}
			originalRequest.setAttribute("serviceTimeInMillis", serviceTime);
			logger.info("Service Time (" + serviceTime + ") Added as Request Attribute");
		}
	}

	public static void logInfo(org.apache.log4j.Logger logger, String messageString) {
		if (null != logger)
			logger.info(messageString);
		else
			printOnSytsemStream("Warning logger passed to util is null");
	}

	public static void logInfo(com.wellato.log.adapter.Logger konyLogger, String messageString) {
    	if (null != logger)
			logger.info(messageString);
		else
			printOnSytsemStream("Warning logger passed to util is null");
    }

	public static void setDuration(DataControllerRequest request, long duration, String attribute) {
		HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();
		if (null != originalRequest) {
			originalRequest.setAttribute(attribute, duration);
		} else {
			request.setAttribute(attribute, duration);
		}
	}

	public static void addResponseHeaders(HttpServletResponse response, Map<String, String> headerMap) {
		String headerKey;
		String headerValue;
		if (null != headerMap && headerMap.size() > 0) {
			for (Iterator iterator = headerMap.keySet().iterator(); iterator.hasNext();) {
				headerKey = (String) iterator.next();
				headerValue = headerMap.get(headerKey);
				headerValue = headerValue == null ? "" : headerValue;
				response.setHeader(headerKey, headerValue);
			}
		}
	}

	public static String getTenantId() {
		return KonyThreadContext.getInstance().getDomainTenantMapper().getTenant();
	}

	public static void logFatal(org.apache.log4j.Logger logger, Throwable throwable) {
		if (null != logger)
			logger.fatal(throwable);
		else
			printOnSytsemStream("Warning logger passed to util is null");
	}

    /**
     * Create {@link ReadableTenantEnvManager} from the tenantEnvManager ServletContext attribute
     *
     * @param context
     * @return returns Readable tenantEnvManager
     */
    public static ReadableTenantEnvManager getReadableTenantEnvManager(ServletContext context) {
        return (ReadableTenantEnvManager) context.getAttribute("tenantEnvManager");
    }

    /**
     * Prepares {@link OperationData} object either for Services or Objects
     *
     * @param requestContext request context
     * @return operation data if request context is available; otherwise <b>"null"</b>
     */
    public static OperationData prepareOperationData (RequestContext requestContext) {
        LOGGER.debug("Inside prepareOperationData()");

        if (requestContext != null) {
            // Services and objects share service id and version; they differ only in how the
            // operation id is chosen below.
            OperationDataBuilder builder = new OperationDataBuilderImpl (requestContext.getAppCache(), requestContext.getRequestedMethod ());
            builder
                    .withServiceId(requestContext.getAppId())
                    .withVersion(requestContext.getApiVersion());

            if("ObjectService".equalsIgnoreCase(requestContext.getServiceCategory())) {
                builder.withObjectId(requestContext.getObjectId()).withOperationId(requestContext.getDefaultOperation());
            } else {
                // For non-object services the operation id is the request context's service id.
                builder.withOperationId(requestContext.getServiceId());
            }

            // buildQuietly is used so building does not throw here.
            return builder.buildQuietly();

        }else {
            return null;
        }

    }

    /**
     * Returns a new mutable map on each call, so callers may add or overwrite headers without
     * affecting others.
     */
    public static Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
        headers.put("Content-Type", "text/plain");
        return headers;
    }

    public static Set<String> splitAndRemoveBlank(String propertyName, String separator) {
    	LOGGER.info("Looking up for property : " + propertyName);
		String propertyValue = ConfigUtility.getProperty(propertyName, "");
		Set<String> splittedValues = new HashSet<>();
		if (StringUtils.isBlank(propertyValue)) {
			LOGGER.info("Unable to find the property " + propertyName);
		} else {
			LOGGER.info("Successfully found property " +  propertyName + " with value " + propertyValue);
			// The separator is a regex, so characters like '|' or '.' must be escaped by the
			// caller. Blank parts are dropped, and duplicates collapse in the set.
			String [] propertyValues = propertyValue.split(separator);
			if (propertyValues != null) {
				for (int i = 0; i < propertyValues.length; i++) {
					if (StringUtils.isNotBlank(propertyValues[i]))
						splittedValues.add(propertyValues[i]);
				}
			}
		}
		return splittedValues;
    }

	public static final void printOnSytsemStream(Object messageToPrint) {
		System.out.println(messageToPrint);
	}

	/**
	 * @param errorCode - String
	 * @param errorStr - String
	 * @param e - Exception
	 */
	public static void maskTrace(String errorCode, String errorStr, Exception e) {
		String ndcDelimiter = ConfigUtility.getProperty("ndc.delimiter", "\n");
		// The delimiter defaults to a newline, so the code and message sit on their own lines of
		// the log entry.
		maskTrace(ndcDelimiter + errorCode +ndcDelimiter+" "+ errorStr, e);
	}

    public static ServicesManager createServicesManager(HttpServletRequest httpServletRequest, TenantBean<AppCache> tenantBean,
            OperationData operationData, MetricsBean metricsBean, CacheDirector cacheDirector, MBAASGateWayWrapper mbaasGateWayWrapper, DeviceRequestData deviceRequestData) {
        LOGGER.debug("Creating services manager.");
        // An explicit metricsBean argument wins; the request attribute is only a fallback.
        if (metricsBean == null && httpServletRequest != null) {
            metricsBean = (MetricsBean) httpServletRequest.getAttribute("metricsBean");
        }
        // tenantBean must not be null, since its configuration properties are read here.
        return new ServicesManagerImpl(tenantBean, operationData, metricsBean, tenantBean.getConfigurationProperties(), cacheDirector, deviceRequestData, mbaasGateWayWrapper);
    }

	/**
	 * This method sets the response headers into http servlet response object.
	 * @param request
	 * @param response
	 * @param headerMap
	 */
	public static void addResponseHeaders(HttpServletRequest request, HttpServletResponse response, Map<String, String> headerMap){
		if (headerMap != null && headerMap.size() > 0) {
			// The limit is counted in bytes of the platform default charset, not in characters.
			// The default is 2048.
			int headerSizeLimit = ConfigUtility.getIntProperty("KONY_SERVER_HEADER_SIZE_LIMIT", 2048);
			for (String headerKey : headerMap.keySet()) {
				String headerValue = headerMap.get(headerKey);
				// CR and LF become spaces so a value cannot start a new header line. A null value
				// is sent as an empty header.
				headerValue = (headerValue == null) ? ""
						: headerValue.replace('\r', ' ')
								.replace('\n', ' ');
				if (isValidResponseHeader(headerKey, headerValue, headerSizeLimit)) {
					response.setHeader(headerKey, headerValue);
				}
			}
			// Diagnostics receive the original map, including headers skipped for size and before
			// CR/LF replacement.
			DiagnosticLogService.addResponseHeadersLogBean(request, headerMap);
		}
	}

	public static boolean isValidResponseHeader(String headerKey, String headerValue, int headerSizeLimit) {
		int headerSize = headerValue.getBytes().length;
		if (headerSize > headerSizeLimit) {
			LOGGER.debug(
					"Header value size exceeded, hence skipping adding to response. Param: " + headerKey + ", Size: "
							+ headerSize + ", Size limit: " + headerSizeLimit);
			return false;
		}
		return true;
	}
}

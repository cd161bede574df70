/*
 * Static helpers for masking sensitive values in log text, converting JSON into dataset records,
 * building service config maps, resolving app versions and services from an AppCache, reading
 * request, device and reporting data from servlet requests, and validating paths and names. The
 * class holds no instance state and has only a private constructor. Shared state comes from static
 * configuration (ConfigUtility properties and MiddlewareValidationListener's mask and key lists)
 * and from request attributes that several helpers read and write. In a typical flow,
 * populateConfigMap fills service and app config, populateAdditionalConfig adds request and
 * session data, and getService with getRuntimeVersion resolves a target service for an app
 * version.
 */
package com.solvavo.middleware.utilities;

import com.google.gson.JsonObject;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.CriteriaBuilder;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterConnector;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.DefaultEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MiddlewareUtils {

	private static final Logger LOGGER = Logger.getLogger(MiddlewareUtils.class);

	/**
	 * Matches "#foreach", exactly one whitespace character and a "$". Group 2 lazily captures up
	 * to the first whitespace, '|' or '<'. Inside the class the '|' is literal, and the terminator
	 * is part of the match.
	 */
	private static final String DID_PATTERN = "(#foreach[\\s]\\$(.*?)[\\s|<])";
	private static final Pattern PATTERN = Pattern.compile(DID_PATTERN);

	/**
	 * Directory paths may hold '/', '\' and ':', so only wildcard and redirection characters are
	 * blocked here.
	 */
	private static final Pattern DIR_BLACKLIST_PAT = Pattern.compile("([*?<>|])");
	/**
	 * Matches a percent sign followed by two hex digits, so any percent-encoded sequence such as
	 * "%41" makes a path invalid.
	 */
	private static final Pattern PERCENTS_PAT = Pattern.compile("(%)([0-9a-fA-F])([0-9a-fA-F])");
	/**
	 * Same as the directory list plus '\', '/' and ':'. A file path therefore cannot contain a
	 * separator or drive colon and must be a bare name.
	 */
	private static final Pattern FILE_BLACKLIST_PAT = Pattern.compile("([\\\\/:*?<>|])");

	/**
	 * @param values - String vararg - params of String
	 * @return String
	 */
	public static String maskString(String... values) {
		// Only the number of values is used, never their content: three arguments give
		// "****,****,****", one gives "****", none gives "".
		StringBuilder buffer = new StringBuilder();
		String maskedStr = null;
		try {
			for (int i = 0; i < values.length; i++) {
				buffer.append("****");
				if (i < values.length - 1) {
					buffer.append(",");
				}
			}
			maskedStr = buffer.toString();
		} finally {
			// toString has already copied the text, so clearing the builder does not change the
			// returned string.
			buffer.delete(0, buffer.length());
		}
		return maskedStr;
	}

	public static String maskResponse(final String response) {
		String maskedResponse = response;
		// Each configured element name is applied in turn to the output of the previous pass, so
		// every listed element ends up masked.
		if (!MiddlewareValidationListener.getResponseElementMaskList().isEmpty()) {
			for (String element : MiddlewareValidationListener.getResponseElementMaskList()) {
				maskedResponse = maskXMLElement(maskedResponse, element);
			}
		}
		return maskedResponse;
	}

	/**
	 * Mask an XML element value.
	 * The method looks for elements with either single-part qualified name (<element-name>) or in two part qualified name (<prefix:element-name>)
	 * @param response - the text of XML. 
	 * @param element - the name of the element. Can be either local name (<element-name>) or qualified name (<prefix:element-name>).
	 * @return the XML text with the element values masked
	 */
	public static String maskXMLElement(final String response, final String element) {
	    // The element name is inserted into the pattern unquoted, so regex metacharacters in it
	    // take their regex meaning.
	    final String startElement = new StringBuilder("<([^:]+:)?").append(element).append(">").toString();
	    final String endElement = new StringBuilder("</([^:]+:)?").append(element).append(">").toString();
	    // Groups are 1 = opening prefix, 2 = text, 3 = closing prefix. The text may not contain
	    // '<', so an element holding child elements is left unchanged.
	    final String regex = new StringBuilder(startElement).append("([^<]*)").append(endElement).toString();
	    // Prefixes are restored from groups 1 and 3. For element "pwd", "<ns:pwd>abc</ns:pwd>"
	    // becomes "<ns:pwd>****</ns:pwd>" and "<pwd>abc</pwd>" becomes "<pwd>****</pwd>".
	    final String replaceString = new StringBuilder("<$1").append(element).append(">").append("****").append("</$3").append(element).append(">").toString();
	    return response.replaceAll(regex, replaceString);
	}

	/**
	 * @param jsonObject - Object
	 * @return String
	 * @throws JSONException
	 */
	public static String maskJSONResponse(Object jsonObject) throws JSONException {
		StringBuilder jsonRes = new StringBuilder();
		// Any other input type, including null, leaves the builder empty and returns "".
		if (jsonObject instanceof JSONObject) {
			maskJSON((JSONObject) jsonObject, jsonRes);
		} else if (jsonObject instanceof JSONArray) {
			maskJSON((JSONArray) jsonObject, jsonRes);
		}
		return jsonRes.toString();
	}

	/**
	 * Writes unquoted keys in key:value form. Only this object's own keys are checked against the
	 * mask list; a nested object or array value is written through its toString, so keys inside it
	 * are not masked.
	 */
	private static void maskJSON(JSONObject jsonDocument, StringBuilder json) throws JSONException {
		json.append("{");
		Iterator<?> jsonItr = jsonDocument.keys();
		while (jsonItr.hasNext()) {
			Object child = jsonItr.next();
			// Example: with "pwd" in the list, {"pwd":"x","n":1} is written as {pwd:*******,n:1},
			// with key order following the object's iterator.
			if(MiddlewareValidationListener.getResponseElementMaskList().contains(child)) {
				json.append(child +":*******");
			}else {
				json.append(child + ":" + (jsonDocument).get(child.toString()));
			}
			json.append(jsonItr.hasNext() ? "," : "");
		}
		json.append("}");
	}

	/**
	 * Unlike the object form, elements that are objects or arrays are recursed into, so each
	 * object inside an array gets its own key check. Scalars are written with toString.
	 */
	private static void maskJSON(JSONArray jsonDocument, StringBuilder json) throws JSONException {
		json.append("[");
		for (int i = 0; i < jsonDocument.length(); i++) {
			if (jsonDocument.get(i) instanceof JSONObject) {
				maskJSON(jsonDocument.getJSONObject(i), json);
			} else if (jsonDocument.get(i) instanceof JSONArray) {
				maskJSON(jsonDocument.getJSONArray(i), json);
			} else {
				json.append(jsonDocument.get(i).toString());
			}
			json.append(i < jsonDocument.length() - 1 ? "," : "");
		}
		json.append("]");
	}

	/**
	 * @param errorCode - String
	 * @param errorStr - String
	 * @param e - Exception
	 */
	public static void maskTrace(String errorCode, String errorStr, Exception e) {
		// The delimiter defaults to a newline, so code "E1" with text "boom" logs "\nE1\n boom".
		String ndcDelimiter = ConfigUtility.getProperty("ndc.delimiter", "\n");
		maskTrace(ndcDelimiter + errorCode +ndcDelimiter+" "+ errorStr, e);
	}
	
	/**
	 * @param message - String
	 * @param e - Throwable
	 */
	public static void maskTrace(String message, Throwable e) {
		maskTrace(message, e, LOGGER);
	}


	/**
	 * @param message - String
	 * @param e - Throwable
	 * @param logger - Logger
	 */
	public static void maskTrace(String message, Throwable e, Logger logger) {
		// With mask.trace set to true, only the message is logged and the stack trace is dropped.
		// When the property is unset or false, both are logged.
		if (!ConfigUtility.getBoolean("mask.trace", false)) {
			logger.error(message, e);
		} else {
			logger.error(message);
		}
	}

	/**
	 * Searches output params first, then dataset ids, then each dataset's params, against
	 * MiddlewareValidationListener's key list. getServiceOutput must not be null, and each dataset
	 * must return a non-null param list.
	 */
	public static boolean isSecureParamsPresent(Service service) {
		boolean present = false;
		ArrayList<Param> params = service.getServiceOutput().getParams();
		if (params != null) {
			for (int idx = 0; idx < params.size(); idx++) {
				Param param = params.get(idx);

				if (MiddlewareValidationListener.getKeyList().contains(param.getName())) {
					present = true;
					break;
				}
			}
		}
		if (!present) {
			ArrayList<Dataset> datasets = service.getServiceOutput().getDatasets();
			if (datasets != null) {
				for (int idx = 0; idx < datasets.size(); idx++) {
					Dataset dataset = datasets.get(idx);
					if (MiddlewareValidationListener.getKeyList().contains(dataset.getId())) {
						present = true;
						break;
					}
					ArrayList<Param> paramList = dataset.getParams();
					for (int idy = 0; idy < paramList.size(); idy++) {
						Param param = paramList.get(idy);
						if (MiddlewareValidationListener.getKeyList().contains(param.getName())) {
							present = true;
							// This break only leaves the param loop. The outer loop keeps
							// scanning, but present stays true, so the result is unchanged.
							break;
						}
					}
				}
			}
		}
		return present;
	}

	/**
	 * 
	 * @param jsonString
	 *            JSON String
	 * @param id
	 *            Id that need to set in the dataset id
	 * @return Dataset generated from json string.
	 */
	public static com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);
		// Null or empty input yields an empty dataset that keeps the given id.
		if (jsonString == null || jsonString.length() == 0) {
			return dataset;
		}
		try {
			// Input is classified by its first character only, so leading whitespace falls into
			// the error branch and yields an empty dataset.
			if (jsonString.startsWith("{")) { // json string is starting with {(object)
				JSONObject jsonObject = new JSONObject(jsonString);
				Iterator<?> itr = jsonObject.keys();
				if (itr.hasNext()) {
					// Only the first key is used, and it replaces the id argument. Its value must
					// be a JSON array; otherwise the cast throws ClassCastException, which the
					// catch below does not handle.
					String key = (String) itr.next();
					dataset.setId(key);
					JSONArray jsonArray = (JSONArray) jsonObject.get(key);
					convertJSONArray2Dataset(jsonArray, dataset);
				}
			} else if (jsonString.startsWith("[")) { // json string is starting with [(array)
				JSONArray jsonArray = new JSONArray(jsonString);
				convertJSONArray2Dataset(jsonArray, dataset);
			} else {
				LOGGER.error("JSON string is not starting with { or [");
			}
		} catch (JSONException exception) {
			LOGGER.error("JSON to Dataset conversion exception", exception);
		}

		return dataset;
	}

	/**
	 * Each array element must be a JSON object and becomes one record, even when empty. Scalar
	 * values become params; array values become child datasets named by their key.
	 */
	private static void convertJSONArray2Dataset(JSONArray jsonArray,
			com.solvavo.middleware.dataobject.Dataset dataset) throws JSONException {
		if (jsonArray != null) {
			for (int idx = 0; idx < jsonArray.length(); idx++) {
				JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
				Record record = new Record();
				for (Iterator<?> it = jsonObj.keys(); it.hasNext();) {
					String key = (String) it.next();
					Object obj = jsonObj.get(key);
					if (obj instanceof JSONArray) {
						// The child dataset gets one record per object in the array. Inner arrays
						// recurse through this method, so nesting of any depth maps to datasets
						// within records.
						com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
						dset.setId(key);
						Record rec = new Record();
						for (int i = 0; i < ((JSONArray) obj).length(); i++) {
							rec = new Record();
							JSONObject innerObject = (JSONObject)((JSONArray)obj).get(i);
							Iterator<?> innerIterator = innerObject.keys();
							while (innerIterator.hasNext()) {
								String innerKey = (String) innerIterator.next();
								Object innerObj = innerObject.get(innerKey);

								if (innerObj instanceof JSONArray) {
									com.solvavo.middleware.dataobject.Dataset innerDataset = new com.solvavo.middleware.dataobject.Dataset();
									innerDataset.setId(innerKey);
									convertJSONArray2Dataset((JSONArray)innerObj, innerDataset);
									rec.addDataset(innerDataset);
								} else {
									com.solvavo.middleware.dataobject.Param p = new com.solvavo.middleware.dataobject.Param();
									p.setName(innerKey);
									// JSON null becomes an empty string. Any other non-array
									// value, including a nested object, is stored as its toString
									// text.
									if(!innerObject.isNull(innerKey)){
										p.setValue(innerObject.get(innerKey).toString());
									} else {
										p.setValue("");
									}
									// Masking here depends on the outer key, the child dataset's
									// name, being in the key list, not on the param's own name.
									if (MiddlewareValidationListener.getKeyList().contains(key)) {
										LOGGER.debug("JSON key :" + p.getName() + "  values : " + maskString(p.getValue()));
									} else {
										LOGGER.debug("JSON key :" + p.getName() + "  values : "  + p.getValue());
									}
									rec.addParam(p);
								}
							}
							// Unlike top-level records, an object with no keys adds no record
							// here, so an array of empty objects yields a child dataset with no
							// records.
							if(rec.getAllParams().size()> 0 || rec.getAllDatasets().size()>0){
								dset.addRecord(rec);		
							}
						}

						record.addDataset(dset);
					} else {
						com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param();
						param.setName(key);
						if(!jsonObj.isNull(key)){
							param.setValue(jsonObj.get(key).toString());
						} else {
							param.setValue("");
						}
						record.addParam(param);
					}
				}

				dataset.addRecord(record);
			}
		}
	}


	/**
	 * 
	 * @param text template text
	 * @return The modified template text
	 */
	public static String replaceMissingDatasets(String text) {
		/*
		 * Rewrites each "#foreach $id" into "#foreach ($rec in $id.records)".
		 */
		Matcher  matcher = PATTERN.matcher(text);
		// After a rewrite, the text at that spot reads "#foreach (", which no longer matches. Each
		// recursion therefore handles the next remaining occurrence, and the recursion ends when
		// none is left.
		if(matcher.find()) {
			LOGGER.debug("got :" + matcher.group() +"|");
			String did = matcher.group(2);
			int startIndex = matcher.start();
			int endIndex = matcher.end();

			// The matched terminator is consumed and replaced by the trailing space: "#foreach
			// $accts\n" becomes "#foreach ($rec in $accts.records) " followed by the rest of the
			// text.
			StringBuffer replacement = new StringBuffer("($rec in $").append(did).append(".records) ");
			text = text.substring(0, startIndex) +  "#foreach " + replacement.toString() + text.substring(endIndex);
			return replaceMissingDatasets(text);
		}
		return text;
	}

	public static String getContentType(Map<?,?> configMap, String defaultContentType) {
		String contentType = null;
		// The lower-case key wins over "Content-Type", and an empty value counts as missing.
		// Values must be Strings, or the cast throws ClassCastException. Example:
		// {"Content-Type":"text/xml"} gives "text/xml", while {"content-type":""} gives the
		// default.
		if ((configMap != null) && (configMap.get("content-type") != null) && (((String)configMap.get("content-type")).length() > 0)) {
			contentType = (String)configMap.get("content-type");
		} else if((configMap != null) && !configMap.isEmpty() && (configMap.get("Content-Type") != null) && (((String)configMap.get("Content-Type")).length() > 0)) {
			contentType = (String)configMap.get("Content-Type");
		} else {
			contentType = defaultContentType;
		}
		LOGGER.debug("returning content-type = " + contentType);
		return contentType;
	}
		
	/**
	 * Sets the duration attribute on the original request when it is
	 * available, otherwise on the given request.
	 * 
	 * @param request
	 * @param duration
	 * @param attribute
	 */	
	public static void setDuration(DataControllerRequest request, long duration, String attribute) {
		// Readers of the original servlet request see the value there. Locking that object
		// serializes writers that lock the same request. The long is stored boxed as a Long.
		HttpServletRequest originalRequest = (HttpServletRequest)request.getOriginalRequest();
		if (null != originalRequest) {
			synchronized (originalRequest) {
				originalRequest.setAttribute(attribute, duration);
			}
		} else {
			request.setAttribute(attribute, duration);			
		}
	}

	/**
	 * Sets the attribute on the original request when it is available,
	 * otherwise on the given request.
	 * 
	 * @param request
	 * @param value
	 * @param attribute
	 */	
	public static void setAttributeToRequest(DataControllerRequest request, String value, String attribute) {		
		// Same target choice and locking as setDuration, for string values.
		HttpServletRequest originalRequest = (HttpServletRequest)request.getOriginalRequest();
		if (null != originalRequest) {
			synchronized (originalRequest) {
				originalRequest.setAttribute(attribute, value);
			}
		} else {
			request.setAttribute(attribute, value);			
		}
	}
	
	/**
	 * Each environment test checks the class of EnvironmentFactory.getEnvironment() with
	 * instanceof, so subclasses of the tested class also pass.
	 */
	public static boolean isAmazonS3Support() {
		return EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment;
	}
	
	public static boolean isOnPremMobileFabEnvironment() {
		boolean isOnPremMobileFabEnvironment = EnvironmentFactory
				.getEnvironment() instanceof OnPremiseMobileFabricEnvironment;
		if (isOnPremMobileFabEnvironment) {
			LOGGER.debug("isOnPremMobileFabEnvironment is set to true");
		}
		return isOnPremMobileFabEnvironment;
	}
	
	public static boolean isDefaultEnvironment() {
		return EnvironmentFactory.getEnvironment() instanceof DefaultEnvironment;
	}
	
	public static String getResponseJsonString(String opstatus, int httpStatusCode, String msg) throws JSONException {
		Result result = new Result();
		// Both numbers are stored as strings typed "int". A null opstatus makes the equals call
		// below throw NullPointerException.
		result.addParam(getParam("opstatus", String.valueOf(opstatus), "int"));
		result.addParam(getParam("httpStatusCode", String.valueOf(httpStatusCode), "int"));
		// An opstatus of "0" puts the text under errmsg, and any other value puts it under msg.
		// For example, ("0", 200, "done") yields opstatus, httpStatusCode and errmsg params.
		if(opstatus.equals("0")) {
			result.addParam(getParam("errmsg", msg, "string"));
		}else {
			result.addParam(getParam("msg", msg, "string"));
			
		}
		return ResultToJSON.convert(result);
	}
	
	private static com.solvavo.middleware.dataobject.Param getParam(String name, String value, String type){
		return new com.solvavo.middleware.dataobject.Param(name, value, type);
	}

	/**
	 * Case-sensitive match against the constant names of MWConstants.DefaultResultParams.
	 */
	public static boolean isDefaultParam(String paramName) {
		for (MWConstants.DefaultResultParams param : MWConstants.DefaultResultParams.values()) {
			if (param.name().equals(paramName)) {
				return true;
			}
		}
		return false;
	}
	
	public static String prepareDestKey(Map<Object, Object> props) {
		//sort the attr/value pair before preparing the key
		Map<Object, Object> treeMap = new TreeMap<>(props);
		
		// TreeMap orders entries by key, so the same pairs in any insertion order give the same
		// string and digest; {b=2, a=1} becomes "{a=1, b=2}". Keys must be mutually comparable and
		// non-null.
		return DigestUtil.digest(treeMap.toString());
	}
	
	public static String getRequestId(HttpServletRequest req) {
		// Lookup order is the request attribute, then the request-id header, then a random UUID. A
		// found or generated id is stored back as the attribute, so later calls on the same
		// request return the same id.
		String requestID = (String)req.getAttribute("requestID");
		LOGGER.debug("RequestID : " + requestID);
		if(StringUtils.isBlank(requestID)) {
			requestID = req.getHeader("X-Kony-RequestId");
			LOGGER.debug("X_KONY_REQUESTID header : " + requestID);
			if(StringUtils.isBlank(requestID)) {
				requestID = UUID.randomUUID().toString();
				LOGGER.debug("Generated RequestID : " + requestID);
			}
			req.setAttribute("requestID", requestID);
		}
		
		return requestID;
	}
	
	public static String replaceHostNameInURL(String srcURL, String destHostName){
		String newURL = null;
		// When there is no "//", indexOf returns -1, so the search for the next '/' starts at
		// index 1. When no '/' follows the host, resourceIndex is -1 and the resource part is empty.
		int protocolIndex = srcURL.indexOf("//") + 2;
		int resourceIndex = srcURL.indexOf('/', protocolIndex);
		String resources = (resourceIndex == -1) ? "" : srcURL.substring(resourceIndex);
		newURL = destHostName + resources;
		return newURL;
	}

	/**
	 * This method sets the response headers into http servlet response object.
	 * @param request
	 * @param response
	 * @param headerMap
	 */
	public static void addResponseHeaders(HttpServletRequest request, HttpServletResponse response, Map<String, String> headerMap){
		// A null or empty map skips both header setting and diagnostic logging.
		if (headerMap != null && headerMap.size() > 0) {
			int headerSizeLimit = ConfigUtility.getIntProperty("KONY_SERVER_HEADER_SIZE_LIMIT", 2048);
			for (String headerKey : headerMap.keySet()) {
				String headerValue = headerMap.get(headerKey);
				// CR and LF become spaces so each value stays a single header line, and null
				// becomes an empty value.
				headerValue = (headerValue == null) ? ""
						: headerValue.replace('\r', ' ')
								.replace('\n', ' ');
				if (isValidResponseHeader(headerKey, headerValue, headerSizeLimit)) {
					// setHeader replaces any earlier value with the same name.
					response.setHeader(headerKey, headerValue);
				}
			}
			// The diagnostic log receives the map as passed, including entries skipped for size
			// and their original line breaks.
			DiagnosticLogService.addResponseHeadersLogBean(request, headerMap);
		}
	}

	public static boolean isValidResponseHeader(String headerKey, String headerValue, int headerSizeLimit) {
		// Size is counted in bytes of the platform default charset. A value exactly at the limit
		// is accepted, and one byte over is rejected. headerValue must not be null.
		int headerSize = headerValue.getBytes().length;
		if (headerSize > headerSizeLimit) {
			LOGGER.debug(
					"Header value size exceeded, hence skipping adding to response. Param: " + headerKey + ", Size: "
							+ headerSize + ", Size limit: " + headerSizeLimit);
			return false;
		}
		return true;
	}
	
	public static Map<String, Object> populateConfigMap(Service service) {
		return populateConfigMap(service, getServiceMetadata(service));
	}
	
	public static Map<String, Object> populateConfigMap(Service service, ServiceMetadata serviceMetadata) {
		// Writes pass-through flags and config values into the map from serviceMetadata, or into a
		// new map when there is none, and returns it. Any exception is logged through maskTrace,
		// and the map built so far is returned. A null service returns null.
		Map<String, Object> configMap = null;
		try {
			if (service != null) {

				Map<String, ConfigParam> appConfigParams = null;
				if (serviceMetadata != null) {
					configMap = serviceMetadata.getServiceConfigParamMap();
					appConfigParams = serviceMetadata.getAppConfigParams();
				} else {
					configMap = new HashMap<>();
				}
				boolean serviceInputPassThru = isRequestPassThrough(service);
				boolean serviceOutputPassThru = isResponsePassThrough(service);
				// The flags are stored as the strings "true" or "false".
				configMap.put("isReqPassThru", String.valueOf(serviceInputPassThru));
				configMap.put("isResPassThru", String.valueOf(serviceOutputPassThru));

				// A blank flag counts as encrypted, so password values are decrypted unless the
				// flag parses to false.
				boolean passEncrypted = (StringUtils.isNotBlank(service.getPasswordEncrypted()))
						? Boolean.parseBoolean(service.getPasswordEncrypted())
						: true;
				// If getServiceConfig returns null, the exception is caught below, and the map is
				// returned without service or app config values.
				ArrayList<ConfigParam> serviceConfigParams = service.getServiceConfig().getServiceConfig();
				if (serviceConfigParams != null && !serviceConfigParams.isEmpty()) {
					Iterator<ConfigParam> itr = serviceConfigParams.iterator();
					while (itr.hasNext()) {
						prepareConfigMap(configMap, passEncrypted, itr.next());
					}
				}

				// put appConfig to the configMap. app config overrides service config of the
				// same name, unless that name is already mapped to null.
				if (appConfigParams != null && !appConfigParams.isEmpty()) {
					Set<Map.Entry<String, ConfigParam>> configParamSet = appConfigParams.entrySet();
					for (Map.Entry<String, ConfigParam> configParamMap : configParamSet) {
						ConfigParam param = configParamMap.getValue();
						if (!configMap.containsKey(param.getName())
								|| !(configMap.get(param.getName()) == null))
							prepareConfigMap(configMap, passEncrypted, param);
					}
				}
			}
		} catch (Exception e) {
			maskTrace(e.getMessage(), e);
		}
		return configMap;
	}

	/**
	 * Only the exact, case-sensitive names pwd, proxypwd, password and proxypassword are
	 * decrypted. All other values are stored as given, and a later put for the same name replaces
	 * an earlier one.
	 */
	private static void prepareConfigMap(Map<String, Object> configMap, boolean passEncrypted, ConfigParam param) {
		if (param != null) {
			String value = param.getValue();
			if (passEncrypted
					&& (param.getName().equals("pwd")
							|| param.getName().equals("proxypwd")
							|| param.getName().equals("password")
							|| param.getName().equals("proxypassword"))) {
				value = EncryptDecryptText.decryptTextLegacy(value);
			}
			configMap.put(param.getName(), value);
		}
	}
	
	public static void populateAdditionalConfig(ServiceMetadata serviceMetadata,
			DataControllerRequest request, Map<String, Object> configMap) {
		
		// serviceMetadata and its service must not be null.
		String appId   = serviceMetadata.getAppId();
		String serviceId = serviceMetadata.getService().getId();
        
		configMap.put("appID", appId);
		String apiVersion = serviceMetadata.getVersion();
		// A blank metadata version falls back to the highest version cached for the app, or "1.0"
		// when there is none.
		if (StringUtils.isBlank(apiVersion)) {
			apiVersion = MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), appId);
		}
		configMap.put("X-Kony-API-Version", apiVersion);
		configMap.put("serviceID", serviceId);
		LOGGER.debug("REQUEST_ID " + request.getAttribute("requestID"));
		Object requestId = request.getAttribute("requestID");
		// The attribute set by getRequestId may live on the wrapped servlet request, so that
		// request is checked when this one has none.
		if (requestId == null && request.getOriginalRequest() != null) {
			requestId = ((ServletRequest)request.getOriginalRequest()).getAttribute("requestID");
		}
		LOGGER.debug("REQUEST_ID " + requestId);
		configMap.put("requestID", requestId);
		
		// channel is put even when the parameter is absent, so the key can map to null.
		configMap.put("channel", request.getParameter("channel"));
		String useragent = request.getHeader("user-agent");
		LOGGER.debug("USER_AGENT " + useragent);
		if (useragent != null) {
			configMap.put("useragent", useragent);
		}
		
		// When getSession(false) returns null, no session-derived keys are added.
		Session session = request.getSession(false);
		if (session != null) {
			LOGGER.debug("SESSION_ID " + session.getId());
			configMap.put("SESSIONID", session.getId());
			
			// The deviceID attribute must be an Integer and the size attributes Strings, or the
			// casts throw ClassCastException.
			Integer deviceID = (Integer) session.getAttribute("deviceID");
			if( deviceID != null) {
				configMap.put("deviceID", session.getAttribute("deviceID"));
			}
			
			String dWidth  = (String) session.getAttribute("deviceWidth");
			if( dWidth != null) {
				configMap.put("deviceWidth", dWidth);
			}
			
			String dHeight = (String) session.getAttribute("deviceHeight");
			if( dHeight != null) {
				configMap.put("deviceHeight",dHeight);
			}
			
			LOGGER.debug("DEVICE_ID " + deviceID);
			LOGGER.debug("DEVICE_WIDTH " + dWidth);
			LOGGER.debug("DEVICE_HEIGHT " + dHeight);
		}
	}
	
	public static boolean isRequestPassThrough(Service service) {
		if (service != null && service.getServiceInput() != null) {
			// A service type equal to "APIProxyConnector", in any case, counts as pass-through,
			// but only when the input is non-null. isResponsePassThrough applies the same rule to
			// the output.
			return service.getServiceInput().isPassthrough() || "APIProxyConnector".equalsIgnoreCase(service.getServiceType());
		} else {
			return false;
		}		
	}

	public static boolean isResponsePassThrough(Service service) {
		if (service != null && service.getServiceOutput() != null) {
			return service.getServiceOutput().isPassthrough() || "APIProxyConnector".equalsIgnoreCase(service.getServiceType());
		} else {
			return false;
		}
	}

	public static boolean isHeadersPassThrough(Service service) {
		if (service != null) {
			// Proxy services pass all headers. Otherwise only the first declared input header's
			// flag is consulted, and getHeaders must not return null.
			if ("APIProxyConnector".equalsIgnoreCase(service.getServiceType())) {
				return true;
			} else if (service.getServiceInput() != null) {
				List<Header> hParams = service.getServiceInput().getHeaders();
				if (!hParams.isEmpty()) {
					Header header = hParams.get(0);
					if (header.isPassthrough()) {
						return header.isPassthrough();
					}
				}
			}
		}
		return false;

	}
	
	public static String getRuntimeVersion(AppCache appCache, String appId) {
		String availableHigherVersion = getApplicationAvailableHigherVersion(appCache, appId);
		// A blank result means the app has no cached version, or none above 0.
		if (StringUtils.isBlank(availableHigherVersion))
			return "1.0";
		else
			return availableHigherVersion;
	}
	
	public static String getApplicationAvailableHigherVersion(AppCache appCache,String appId) {

		String resultVersion = null;
		//get all the apps in the cache. now check mapping for appid and version
		if(StringUtils.isNotBlank(appId) && appCache != null) {

			Iterator<AppVersion> iterator = appCache.getAllKeys().iterator();
			// Versions compare as doubles, but the original text is returned: "1.0", "2.50" and
			// "10" give "10", and "1.10" parses as 1.1, ranking below "1.9". Non-numeric versions
			// throw NumberFormatException. Values at or below 0 never win, and ties keep the first
			// one seen.
			double maxVersion = 0.0D;
			double aDouble;
			while (iterator.hasNext()) {
				AppVersion currElement = iterator.next();
				// A key with a blank version counts as "1.0".
				String version=StringUtils.isNotBlank(currElement.getVersion())? currElement.getVersion() : "1.0" ;
				if (appId.equalsIgnoreCase(currElement.getAppId())) {
					aDouble= Double.parseDouble(version);
					if (aDouble > maxVersion) {
						
						maxVersion = aDouble;
						resultVersion = version;
						
					}
				}
			}
		}
		
		return resultVersion;
	}
	
	public static boolean isAnyVersionExistForAppId(AppCache appCache, String appId) {
		// appCache and appId must not be null, and the match ignores case.
		Iterator<AppVersion> iterator = appCache.getAllKeys().iterator();
		while (iterator.hasNext()) {
			AppVersion currElement = iterator.next();

			if (appId.equalsIgnoreCase(currElement.getAppId())) {
				return true;
			}
		}
		return false;
	}

	public static Service getService(AppVersion appVersion, String serviceId, AppCache appCache) throws AppRegistryException {
		ApplicationMetadata appMeta = (ApplicationMetadata) appCache.getAppMetadata(appVersion);
		Service serviceObj = null;
		// 10101 means there is no metadata for the app version. 10102, formatted with serviceId,
		// means the metadata returned no service for that id.
		if (appMeta == null) {
			String errorCode = "10101";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			LOGGER.error(errorMessage);
			throw new AppRegistryException(errorCode, errorMessage);
		}
		if (appMeta != null)
			serviceObj = getService(appMeta, serviceId);

		if (serviceObj == null) {
			String errorCode = "10102";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			errorMessage = MessageFormat.format(errorMessage, serviceId);
			LOGGER.error(errorMessage);
			throw new AppRegistryException(errorCode, errorMessage);
		}
		return serviceObj;
	}

	public static Service getService(ApplicationMetadata applicationMetadata, String serviceId) {
		// The result of getServiceMetadata(serviceId) is dereferenced directly, so a null there
		// throws NullPointerException rather than reaching the caller's 10102 error.
		return applicationMetadata.getServiceMetadata(serviceId).getService();
	}

	public static ServiceMetadata getServiceMetadata(Service service) {
		// Returns null when the service has no entry under "serviceMetadataKey". The stored value
		// must be a ServiceMetadata.
		return (ServiceMetadata) service.getCustomObjMap().get("serviceMetadataKey");
	}
	
	public static Service getIntegrationServiceFromSDO(String appId, String serviceId, String apiVersion, Service service) throws AppRegistryException {
		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
		ConfigParam configParam = service.getServiceConfig().getConfigParam("service");
		String configValue = configParam.getValue();
		// The "service" config value is split on dots. "orders" targets service orders in this
		// service's app, "crm.orders" targets app crm and service orders, and tokens after the
		// second are ignored. A missing "service" param throws NullPointerException on getValue.
		String[] tokens = configValue.split("\\.");
		if (tokens.length == 1) {
			// default to same project as this service
			appId = serviceMetadata.getAppId();
			serviceId = tokens[0];
		} else {
			appId = tokens[0];
			serviceId = tokens[1];
		}
		
		// api version of the config param, else the highest cached version
		apiVersion = configParam.getApiVersion() != null? configParam.getApiVersion() : getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), appId);
		AppVersion appVersion = new AppVersion(appId, apiVersion);

		return getService(appVersion, serviceId, serviceMetadata.getAppMetadata().getAppCache());
	}
	
	/**
	 * This method is used to prepare criteria object for the criteria passed.
	 * 
	 * @param criteria
	 *            existing criteria object
	 * @param inputMap
	 *            inputs
	 * @return
	 * @throws DataAdapterException
	 */
	public static Criteria prepareCriteria(Criteria criteria, HashMap<String, String> inputMap)
			throws DataAdapterException {
		if (criteria == null) {
			criteria = new Criteria();
		}
		StringBuilder sbCriteria = new StringBuilder();

		LOGGER.debug("prepareCriteria()");
		if (inputMap != null) {
			// Criteria := $<value>=<value> & $ <value>=<value> & $
			// <value>=<value> ...
			for (String key : inputMap.keySet()) {
				// Only keys starting with "$" whose values are non-null are used. Keys are written
				// as given, values go through EncodeUtils.encode, and pairs are joined by "&" in
				// HashMap order. Example: {"$id":"5", "name":"x", "$q":null} gives "$id=5".
				if (key.startsWith("$")) {

					if (inputMap.get(key) == null) {
						continue;
					}
					if (sbCriteria.length() > 0) {
						sbCriteria.append("&");
					}
					String value = inputMap.get(key);
					String encodedValue = EncodeUtils.encode(value);
					sbCriteria.append(key).append("=").append(encodedValue);
				}
			}
		}
		// An empty map, or one without "$" keys, passes an empty string to the builder.
		CriteriaBuilder criteriaBuilder = CriteriaBuilderFactory.create(sbCriteria.toString());
		return criteriaBuilder.getCriteria();
	}

	/**
	 * Validates whether file path is valid or not
	 *
	 * @param filePath
	 * @return true if valid
	 */
	public static boolean isFilePathValid(String filePath) {

		LOGGER.debug("Validating file path - " +filePath);

		// Checks run in order: forbidden characters, "../" or "..\" sequences, percent-encoded
		// bytes, then characters outside printable ASCII, and the first failure returns false.
		// "report.txt" passes, while "a/b.txt" and "x%20y" fail.
		Matcher blacklistMatcher = FILE_BLACKLIST_PAT.matcher(filePath);
		if (blacklistMatcher.find()) {
			LOGGER.debug("Invalid directory - contains illegal character: " + blacklistMatcher.group());
			return false;
		}

		if ((filePath.contains("../")) || (filePath.contains("..\\"))) {
			return false;
		}

		Matcher percentMatcher = PERCENTS_PAT.matcher(filePath);

		if (percentMatcher.find()) {
			return false;
		}

		int invalidChar = hasInvalidChars(filePath);
		if (invalidChar != -1) {
			LOGGER.debug("Invalid file path - contains unprintable character: " + invalidChar);
			return false;
		}
		return true;
	}

	/**
	 * Validates whether directory path is valid or not
	 * 
	 * @param filePath
	 * @return true if valid
	 */
	public static boolean isDirPathValid(String filePath) {

		LOGGER.debug("Validating directory path - " + filePath);

		// Unlike file paths, separators and ':' are allowed, so "C:\data\in" and "a/b" pass while
		// "a/../b" and "a*b" fail.
		Matcher blacklistMatcher = DIR_BLACKLIST_PAT.matcher(filePath);
		if (blacklistMatcher.find()) {
			LOGGER.debug("Invalid directory - contains illegal character: " + blacklistMatcher.group());
			return false;
		}

		if ((filePath.contains("../")) || (filePath.contains("..\\"))) {
			return false;
		}

		Matcher percentMatcher = PERCENTS_PAT.matcher(filePath);

		if (percentMatcher.find()) {
			return false;
		}

		int invalidChar = hasInvalidChars(filePath);
		if (invalidChar != -1) {
			LOGGER.debug("Invalid file path - contains unprintable character: " + invalidChar);
			return false;
		}
		return true;
	}

	/**
	 * Returns the code of the first character outside 32..126, such as 9 for a tab or 233 for 'é'.
	 * Returns -1 when every character is printable ASCII.
	 */
	private static int hasInvalidChars(String s) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < 32 || ch > 126) {
				return ch;
			}
		}
		return -1;
	}

	public static boolean isValidServiceName(String appId) {
		// service name must be minimum 4 characters and
		// must be start with alphabets
		return appId.matches("[a-zA-Z]{1}[a-zA-Z0-9_-]{3,29}");
	}
	
	public static boolean isBinaryOperand(Map<String, Object> config) {
		if (config != null){
			// The opcode value must be a String. Only the four binary opcodes match, compared by
			// their enum names.
			String opCode = (String) config.get("opcode");
			return DataAdapterConnector.OPCODE.queryBinary.toString().equals(opCode) ||
					DataAdapterConnector.OPCODE.createBinary.toString().equals(opCode) ||
					DataAdapterConnector.OPCODE.updateBinary.toString().equals(opCode) ||
					DataAdapterConnector.OPCODE.deleteBinary.toString().equals(opCode);
		}
		return false;
	}
	
	/**
	 * Keys are lower-cased by the map's put. Keys differing only in case collapse to one entry,
	 * and the last one in the source map's iteration order wins. A null map gives an empty map.
	 */
	public static Map<String, Object> convertToLowerCaseMap(Map<String, Object> map) {
	    Map<String, Object> lowerCaseHeaderMap = createCaseInsensitiveMap();
	    if (map != null) {
	    	for (Map.Entry<String, Object> entry: map.entrySet()){
	    		lowerCaseHeaderMap.put(entry.getKey(), entry.getValue());
	    	}
	    }
	    return lowerCaseHeaderMap;
	}
	
	/**
     * Create a case-insensitive map.
     * Only 'get' and 'put' lower-case the key.
     *
     * @param <T> object type.
     * @return case-insensitive map.
     */
    @SuppressWarnings("serial")
    public static <T> HashMap<String, T> createCaseInsensitiveMap() {
        return new HashMap<String, T>() {
            @Override
            public T get(final Object key) {
                // toLowerCase uses the default locale, so under a locale such as Turkish, 'I' does
                // not become 'i'.
                return super.get(key == null ? null : key.toString().toLowerCase());
            }
            
            @Override
            public T put(final String key, final T value) {
                return super.put(key == null ? null : key.toLowerCase(), value);
            }
        };
    }
    
    /**
     * appId matches ignoring case. A blank appId returns an empty list without touching appCache,
     * which must otherwise be non-null.
     */
    public static List<AppVersion> getAllVersionsFromCache(AppCache appCache, String appId){

		List<AppVersion> appVersionList= new ArrayList<>();
		if(StringUtils.isNotBlank(appId)) {
			
			Iterator<AppVersion> iterator = appCache.getAllKeys().iterator();
			while (iterator.hasNext()) {
				AppVersion currElement = iterator.next();
				if (appId.equalsIgnoreCase(currElement.getAppId())) {
					appVersionList.add(currElement);
				}
			}
		}
		
		return appVersionList;	
	}
    
    public static String getTenantIDFromURL(String environmentUrl) {

		if (environmentUrl != null) {
			URI envUri;
			try {
				envUri = new URI(environmentUrl);
				return envUri.getHost().split("\\.")[0];
			} catch (URISyntaxException e) {
				LOGGER.error("Unable to parse the Envieonment URL");
				return null;
			}
		}
		return null;
	}
    
    public static Set<String> splitAndRemoveBlank(String propertyName, String separator) {
    	LOGGER.info("Looking up for property : " + propertyName);
		String propertyValue = ConfigUtility.getProperty(propertyName, "");
		Set<String> splittedValues = new HashSet<>();
		if (StringUtils.isBlank(propertyValue)) {
			LOGGER.info("Unable to find the property " + propertyName);
		} else {
			LOGGER.info("Successfully found property " +  propertyName + " with value " + propertyValue);
			// The separator is a regular expression, and parts are not trimmed. "a,,b, c" split on
			// "," gives {"a","b"," c"}; blank parts are dropped and duplicates collapse.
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
    
    public static KHttpServletRequestWrapper getKHttpServletRequestWrapper(HttpServletRequest req, boolean isRequestPassthrough) {
    	// An existing wrapper is returned as is, so isRequestPassthrough only matters when a new
    	// wrapper is created.
    	return (req instanceof KHttpServletRequestWrapper) ? (KHttpServletRequestWrapper) req : new KHttpServletRequestWrapper(req, isRequestPassthrough);
    }
    
    public static KHttpServletResponseWrapper getKHttpServletResponseWrapper(HttpServletResponse response) {
    	return (response instanceof KHttpServletResponseWrapper) ? (KHttpServletResponseWrapper) response : new KHttpServletResponseWrapper(response);
    }

	public static String getFormattedDateString(Date value) {
		Date date = new Date(value.getTime());
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// A time of exactly 00:00:00 in the default time zone, milliseconds ignored, yields the
		// yyyy-MM-dd form. Any other time yields an XML Schema dateTime with offset from
		// DatatypeConverter.
		if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0) {
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		} else {
			return DatatypeConverter.printDateTime(cal);
		}
	}
	
	public static String getDeviceID(HttpServletRequest httpServletRequest, boolean isRequestPassthrough) {

		String deviceId = null;
		try {
			// The device-id header wins. Otherwise the "did" field of the reporting-params JSON is
			// used. Any failure, including a missing "did" field, is logged and returns null.
			deviceId = httpServletRequest.getHeader("X-Kony-DeviceId");
			if (StringUtils.isNotBlank(deviceId)) {
				return deviceId;
			}

			String xkonyReportingParams = getReportingParams(httpServletRequest, isRequestPassthrough);
			if (StringUtils.isNotBlank(xkonyReportingParams)) {
				return new JSONObject(xkonyReportingParams).getString("did");
			}
		} catch (Exception ex) {
			LOGGER.error("Exception while parsing device id, name:-" + ex.getMessage());
		}
		return null;
	}
	
	public static String getReportingParams(HttpServletRequest httpServletRequest, boolean isRequestPassthrough) {

		// Lookup order is the request attribute, then the decoded reporting-params header, then
		// the request parameter. The parameter is not read for pass-through requests.
		if (httpServletRequest.getAttribute("konyreportingparams") != null) {
			return (String) httpServletRequest.getAttribute("konyreportingparams");
		} else if (httpServletRequest.getHeader("X-Kony-ReportingParams") != null) {
			return EncodeUtils.decode(httpServletRequest.getHeader("X-Kony-ReportingParams"));
		} else {
			if (!isRequestPassthrough) {
				return httpServletRequest.getParameter("konyreportingparams");
			}
		}
		return null;
	}
	public static String getHeadersAsString(HttpServletRequest requestWrapper) {
		StringBuilder builder = new StringBuilder();
		Enumeration<String> headerNamesEnum = requestWrapper.getHeaderNames();
		if (headerNamesEnum != null) {
			// Only the first value of each header name is included. Each value is masked by
			// MaskUtils according to its header name, giving one "Name: value" line per header.
			ArrayList<String> headerList = Collections.list(headerNamesEnum);
			for (String headerName : headerList) {
				String headerValue = requestWrapper.getHeader(headerName);
				headerValue = MaskUtils.maskParamValue(headerName, headerValue);
				builder.append(headerName).append(": ").append(headerValue).append('\n');
			}
		}
		return builder.toString();
	}
    
	/**
	 * 
	 * @param folderName
	 * @return <folderName> with '/', '\', ',' and '.' characters replaced by '_'.
	 */
	public static String sanitizeFolderName(String folderName) {
		// Example: "a/b.c" becomes "a_b_c".
		return folderName.replaceAll("[/,\\\\,.]", "_");
	}
	
	/**
	 * Get the default headers added in the response.
	 */
	public static Map<String, String> getDefaltHeaders() {
		// A new mutable map is built on each call, so callers may add to or change it.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Pragma", "no-cache");
		headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
		headers.put("Content-Type", "text/plain");
		return headers;
	}
	
	public static boolean isWebApp() {
		return ConfigUtility.getBoolean("IS_WEB_APP", false);
	}

	public static boolean doesJobsQueueExist() {
		Environment env = EnvironmentFactory.getEnvironment();
		QueueService queueService = null;
		// Operands run left to right and stop at the first false. getQueueService is called only
		// when the first environment check passes, and the configured check runs only on a
		// non-null service.
		boolean doesQueueExists = (isAmazonS3Support()
				&& ((queueService = env.getQueueService()) != null) && queueService.isJobsNotificationQueueConfigured());
		LOGGER.debug("Job Notification Queue exists in current environment: " + doesQueueExists);
		return doesQueueExists;
	}
	
	public static String getFormattedStringFromHeadersMap(Map<String, String> headers) {
		
		StringBuilder builder = new StringBuilder();
		if (headers != null && headers.size() > 0) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Uses the same masked "Name: value" line format as getHeadersAsString. A null or
				// empty map gives "".
				String headerValue = MaskUtils.maskParamValue(header.getKey(), header.getValue());
				builder.append(header.getKey()).append(": ").append(headerValue).append('\n');
			}
		}
		return builder.toString();
	}
	
	public static AppVersion getAppVersionFromService(Service service) {
		ServiceMetadata serviceMetadata = getServiceMetadata(service);
		if (serviceMetadata != null) {
			ApplicationMetadata appMetadata = serviceMetadata.getAppMetadata();
			// Returns null when the service has no metadata, or when the metadata has no
			// application metadata.
			return (appMetadata != null) ? appMetadata.getApplicationVersion() : null;
		}
		return null;
	}
	
	public static void updateCurrentServiceData(DataControllerRequest request, String appId, String apiVersion, String serviceId) {
		request.addRequestParam_("current_appID", appId);
		request.addRequestParam_("curent_apiVersion", apiVersion);
		request.addRequestParam_("current_serviceID", serviceId);
	}
	
	public static void logDeviceResponse(ServletRequest request, Object result, boolean isaddMetricParam) {

		// The payload is always written to the device payload log. The diagnostic bean is filled
		// only when the request carries the DeviceResLogBean attribute.
		DevicePayloadLogger.log("Device Payload Response Body : %s", result);

		DeviceResponseData deviceResponseData = (DeviceResponseData) request.getAttribute("DeviceResLogBean");
		if (deviceResponseData != null) {
			JsonObject resultJson = DiagnosticLogService.convertToJSONQuietly(result);
			if(isaddMetricParam) {		
				// With isaddMetricParam set, the request must be an HttpServletRequest for this
				// cast.
				MetricsUtils.addParamToMetricsBean((HttpServletRequest) request, "mw_response_context_data", resultJson.toString());
			}
			deviceResponseData.setBody(resultJson);
			DiagnosticLogService.logDeviceResponseData(
					(DeviceResponseData) request.getAttribute("DeviceResLogBean"));
		}
	}
	
	public static boolean isServicesWar() {
		// Compares the configured services context name ("services" by default) with the
		// context-path property minus its leading slashes, ignoring case, so "/services" matches.
		// A missing context-path makes stripStart return null, and equalsIgnoreCase(null) is
		// false.
		return ConfigUtility.getProperty("KONY_SERVER_SERVICES_CONTEXT_PATH",
				"services")
				.equalsIgnoreCase(StringUtils.stripStart(ConfigUtility.getProperty("context-path", null), "/"));
	}

	/**
	 * With only this private constructor, the class is used through its static methods.
	 */
	private MiddlewareUtils() {
		
	}

}

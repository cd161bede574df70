/*
 * Static helpers shared by the middleware request path. One group hides sensitive values before
 * logging: comma-separated stars, XML elements, JSON keys and stack traces, steered by the mask
 * lists and flags in MiddlewareValidationListener. Another turns JSON text into Dataset and Record
 * trees and rewrites template foreach clauses. A third keeps per-request state as servlet request
 * attributes (service times, durations, request id) and wraps loggers so a null logger prints a
 * warning instead of failing. The rest reads the registry Service into a flat config map, checks
 * pass-through and environment type, and builds small JSON status responses.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.KonyThreadContext;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.DomainTenantMapper;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.DefaultEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiddlewareUtils {
	private static final Logger logger = Logger.getLogger(MiddlewareUtils.class);

	/**
	 * Read once when the class loads, so the debug-gated helpers below check this class's level at
	 * startup, not the current level of the logger they are given.
	 */
	private static final boolean isDebugEnabled = logger.isDebugEnabled();

	/**
	 * Only the number of arguments matters and the values are never read: three values give
	 * "****,****,****" and no values give "".
	 */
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

	/**
	 * Each configured element name becomes the lazy regex <name>.*?</name>, so <pin>1234</pin>
	 * becomes <pin>****</pin>. A start tag with attributes does not match, and since '.' does not
	 * cross line breaks, content spread over several lines is left as it is.
	 */
	public static String maskResponse(String response) {

		if (!MiddlewareValidationListener.getResponseElementMaskList().isEmpty()) {
			for (String element : MiddlewareValidationListener.getResponseElementMaskList()) {

				String startElement = new StringBuilder("<").append(element).append(">").toString();
				String endElement = new StringBuilder("</").append(element).append(">").toString();
				String regex = new StringBuilder(startElement).append(".*?").append(endElement).toString();
				response = response.replaceAll(regex, startElement + "****" + endElement);
			}
		}
		return response;

	}

	/**
	 * Builds readable log text, not strict JSON: keys are unquoted and values use their string
	 * form, e.g. {user: bob, pin: *******}. Input that is neither a JSONObject nor a JSONArray
	 * yields "".
	 */
	public static String maskJSONResponse(Object jsonObject) throws JSONException {
		StringBuilder jsonRes = new StringBuilder();
		if (jsonObject instanceof JSONObject) {
			MiddlewareUtils.maskJSON((JSONObject) jsonObject, jsonRes);
		} else if (jsonObject instanceof JSONArray) {
			MiddlewareUtils.maskJSON((JSONArray) jsonObject, jsonRes);
		}
		return jsonRes.toString();
	}

	/**
	 * Only this object's own keys are compared with the mask list; a nested value is appended
	 * through its toString as it stands.
	 */
	private static void maskJSON(JSONObject jsonDocument, StringBuilder json) throws JSONException {
		json.append("{");
		Iterator jsonItr = jsonDocument.keys();
		Object child = null;
		while (jsonItr.hasNext()) {
			child = jsonItr.next();
			if (MiddlewareValidationListener.getResponseElementMaskList().contains(child)) {
				json.append(child + ": *******");
			} else {

				json.append(child + ": " + jsonDocument.get(child.toString()));

			}
			// The separator is decided after appending, so no trailing ", " follows the last key.
			json.append((jsonItr.hasNext() ? ", " : ""));
		}
		json.append("}");
	}

	/**
	 * Each element must be a JSONObject or getJSONObject throws JSONException. Elements are
	 * appended back to back, so two objects give [{a: 1}{b: 2}].
	 */
	private static void maskJSON(JSONArray jsonDocument, StringBuilder json) throws JSONException {
		json.append("[");
		int i = 0;
		while (i < jsonDocument.length()) {
			maskJSON(jsonDocument.getJSONObject(i), json);
			i++;
		}
		json.append("]");
	}

	/**
	 * When mask-trace is on, only the message is logged and the exception's stack trace is
	 * dropped.
	 */
	public static void maskTrace(String str, Exception e) {
		if (!MiddlewareValidationListener.isMaskTrace()) {
			logger.error(str, e);
		} else {
			logger.error(str);
		}
	}

	/**
	 * Looks in order at output param names, then dataset ids, then each dataset's param names, and
	 * compares them with the configured key list. Once a match is found, present stays true. The
	 * service output must be non-null, and every dataset's param list is read without a null
	 * check.
	 */
	public static boolean isSecureParamsPresent(Service service) {
		boolean present = false;
		ArrayList<Param> params = service.getServiceOutput().getParams();
		Param param;
		Dataset dataset;
		if (params != null) {
			for (int idx = 0; idx < params.size(); idx++) {
				param = params.get(idx);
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
					dataset = datasets.get(idx);
					if (MiddlewareValidationListener.getKeyList().contains(dataset.getId())) {
						present = true;
						break;
					}
					ArrayList<Param> paramList = dataset.getParams();
					for (int idy = 0; idy < paramList.size(); idy++) {
						param = paramList.get(idy);
						if (MiddlewareValidationListener.getKeyList().contains(param.getName())) {
							present = true;
							break;
						}

					}
				}
			}
		}

		return present;
	}

	/**
	 * Keeps a per-request Hashtable under the "serviceTimesTable" attribute, with one entry per
	 * service id. Nothing happens when there is no underlying servlet request.
	 */
	public static void updateServiceTimeToRequest(DataControllerRequest request, long serviceTime, String serviceId) {
		HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();
		Hashtable<String, String> serviceTimesTable = null;
		String prevTime;

		if (originalRequest != null) {

			// Locking the request means threads serving the same request create and register only
			// one table.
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
				// Repeated calls for the same id build a comma-separated history: 120 and then 85
				// for svcA leave "svcA_serviceTimeInMillis" = "120,85".
				serviceTimesTable.put(serviceId + "_" + "serviceTimeInMillis", prevTime + "," + serviceTime);
			}
			// This attribute holds only the latest time, unlike the table.
			originalRequest.setAttribute("serviceTimeInMillis", serviceTime);
			logger.info("Service Time (" + serviceTime + ") Added as Request Attribute");
		}
	}

	/**
	 * Null or empty input returns an empty dataset carrying the given id. Parse errors are logged
	 * and the dataset built so far is returned. For {"accounts":[{"no":"1"}]} the id becomes
	 * "accounts" and one record holds the param no=1.
	 */
	public static com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);

		if (jsonString == null || jsonString.length() == 0) {
			return dataset;
		}

		try {
			if (jsonString.startsWith("{")) {
				JSONObject jsonObject = new JSONObject(jsonString);
				Iterator itr = jsonObject.keys();
				// Only the first key is read; its value is cast to JSONArray, and that key
				// replaces the id passed in.
				if (itr.hasNext()) {
					String key = (String) itr.next();
					dataset.setId(key);
					JSONArray jsonArray = (JSONArray) jsonObject.get(key);
					convertJSONArray2Dataset(jsonArray, dataset);
				}
			} else if (jsonString.startsWith("[")) { // JSON documents without a key at the beginning
				JSONArray jsonArray = new JSONArray(jsonString);
				convertJSONArray2Dataset(jsonArray, dataset);
			} else {
				logger.error("JSON string is not starting with { or [");
			}
		} catch (JSONException jExe) {
			logger.error("JSON to Dataset conversion exception", jExe);
		}
		return dataset;
	}

	/**
	 * Fills the dataset with one Record per array element; each element is cast to JSONObject.
	 * Scalar values become Params, with JSON null stored as "". Array values become child datasets
	 * named by their key, and arrays found inside those elements are converted recursively.
	 */
	private static void convertJSONArray2Dataset(JSONArray jsonArray,
			com.solvavo.middleware.dataobject.Dataset dataset) throws JSONException {
		Record record;
		com.solvavo.middleware.dataobject.Param param;
		com.solvavo.middleware.dataobject.Dataset dset;

		Record rec;

		com.solvavo.middleware.dataobject.Param p;

		if (jsonArray != null) {

			JSONObject jsonObj;
			for (int idx = 0; idx < jsonArray.length(); idx++) {
				// Every top-level element adds a record, even one with no keys.
				jsonObj = (JSONObject) jsonArray.get(idx);
				record = new Record();
				Iterator it = jsonObj.keys();
				String chKey;
				while (it.hasNext()) {
					chKey = (String) it.next();
					Object obj = jsonObj.get(chKey);
					if (obj instanceof JSONArray) {
						dset = new com.solvavo.middleware.dataobject.Dataset();
						dset.setId(chKey);
						rec = new Record();
						for (int i = 0; i < ((JSONArray) obj).length(); i++) {
							rec = new Record();
							JSONObject jsonOb = (JSONObject) ((JSONArray) obj).get(i);
							Iterator j = jsonOb.keys();
							while (j.hasNext()) {
								String chhKey = (String) j.next();
								Object innerObj = jsonOb.get(chhKey);
								if (innerObj instanceof JSONArray) {
									com.solvavo.middleware.dataobject.Dataset innerDataset = new com.solvavo.middleware.dataobject.Dataset();
									innerDataset.setId(chhKey);
									convertJSONArray2Dataset((JSONArray) innerObj, innerDataset);
									rec.getDatasets().add(innerDataset);
								} else {
									p = new com.solvavo.middleware.dataobject.Param();
									p.setName(chhKey);
									// isNull is checked first so that JSON null is stored as ""
									// rather than the null object's text.
									if (!jsonOb.isNull(chhKey))
										p.setValue(jsonOb.get(chhKey).toString());
									else
										p.setValue("");

									if (isDebugEnabled) {
										// Masking is decided by the enclosing array's key, not the
										// param name, so every value inside a listed dataset is
										// masked in the debug log.
										if (MiddlewareValidationListener.getKeyList().contains(chKey))
											logger.debug("JSON key :" + p.getName() + "  values : " + maskString(p.getValue()));
										else
											logger.debug("JSON key :" + p.getName() + "  values : " + p.getValue());
									}
									rec.getParams().add(p);
								}
							}
							// Inner records with neither params nor child datasets are not added.
							if ((rec.getParams().size() > 0) || (rec.getDatasets().size() > 0))
								dset.setRecord(rec);
						}
						record.setDataset(dset);
					} else {
						param = new com.solvavo.middleware.dataobject.Param();
						param.setName(chKey);
						if (!jsonObj.isNull(chKey))
							param.setValue(jsonObj.get(chKey).toString());
						else
							param.setValue("");
						record.setParam(param);
					}
				}
				dataset.setRecord(record);
			}
		}
	}

	/**
	 * Group 2 lazily captures the dataset name after "#foreach $". The closing class matches one
	 * whitespace, '|' or '<' character, and that character is part of the match.
	 */
	public static final String didPattern = "(#foreach[\\s]\\$(.*?)[\\s|<])";

	/**
	 * Compiled once and shared; each call builds its own Matcher, which keeps concurrent use
	 * independent.
	 */
	public static final Pattern pattern = Pattern.compile(didPattern);

	/**
	 * Rewrites "#foreach $accounts #end" to "#foreach ($rec in $accounts.records) #end" and
	 * recurses until no short form is left. The recursion stops because the rewritten text has "("
	 * right after "#foreach ", which the pattern's "\$" no longer matches.
	 */
	public static String replaceMissingDatasets(String tvalue) {
		Matcher matcher = pattern.matcher(tvalue);

		if (matcher.find()) {
			if (isDebugEnabled)
				logger.debug("got :" + matcher.group() + "|");

			String did = matcher.group(2);
			int startIndex = matcher.start();
			int endIndex = matcher.end();
			StringBuffer foreachClause = new StringBuffer();
			foreachClause.append("($rec in $").append(did).append(".records) ");
			tvalue = tvalue.substring(0, startIndex) + "#foreach " + foreachClause.toString()
					+ tvalue.substring(endIndex);
			return replaceMissingDatasets(tvalue);
		} else {
			return tvalue;
		}

	}

	/**
	 * "content-type" is tried before "Content-Type", and a null or empty value falls through to
	 * the next choice. With no usable value, or a null map, the default is returned. Values are
	 * cast to String.
	 */
	public static String getContentType(Map configMap, String defaultContentType) {

		String contentType = null;

		if (configMap != null && configMap.get("content-type") != null
				&& ((String) configMap.get("content-type")).length() > 0) {
			contentType = (String) configMap.get("content-type");
		} else if (configMap != null && !configMap.isEmpty() && configMap.get("Content-Type") != null
				&& ((String) configMap.get("Content-Type")).length() > 0) {
			contentType = (String) configMap.get("Content-Type");
		} else {
			contentType = defaultContentType;
		}

		if (isDebugEnabled) {
			logger.debug("returning content-type = " + contentType);
		}
		return contentType;
	}

	/**
	 * Reads with the platform default charset until end of stream. The stream is not closed here,
	 * so closing it stays with the caller.
	 */
	public static void displayTextInputStream(InputStream input) throws IOException {
		// Read one text line at a time and display.
		logger.debug("START -- loading the below properties ");
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));

		while (true) {

			String line = reader.readLine();

			if (line == null)
				break;
			logger.debug("    " + line);
		}
		logger.debug("END -- loading the below sap properties ");
	}

	/**
	 * Sets the attribute on the servlet request when there is one, otherwise on the
	 * DataControllerRequest; the duration is stored as a boxed Long.
	 */
	public static void setDuration(DataControllerRequest request, long duration, String attribute) {
		HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();
		if (null != originalRequest) {
			originalRequest.setAttribute(attribute, duration);
		} else {
			request.setAttribute(attribute, duration);
		}
	}

	public static final void printOnSytsemStream(Object messageToPrint) {
		System.out.println(messageToPrint);
	}

	public static final void printErrorOnSytsemStream(Object messageToPrint) {
		System.err.println(messageToPrint);
	}

	/**
	 * A null logger makes this print a warning to standard out; the message and the throwable are
	 * then not written anywhere.
	 */
	public static final void logError(Logger logger, Throwable throwable, String messageString) {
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

	public static void logError(Logger errorLogger, Throwable e, String messageString, Throwable actualExceptions) {
		if (null != errorLogger)
			errorLogger.error(messageString, e);
		else
			printOnSytsemStream("Warning logger passed to util is null");
	}

	/**
	 * Logs nothing unless debug was enabled for this class when it loaded, whatever level the
	 * passed logger has.
	 */
	public static void logDebug(Logger log, String messageString, Throwable t) {
		if (isDebugEnabled) {
			if (null != log)
				log.debug(messageString, t);
			else
				printOnSytsemStream("Warning logger passed to util is null");
		}
	}

	public static final void logDebug(Logger logger, Throwable throwable, String messageString) {
		if (isDebugEnabled) {
			if (null != logger)
				logger.debug(messageString, throwable);
			else
				printOnSytsemStream("Warning logger passed to util is null");
		}
	}

	public static void logError(Logger log, String messageString, Throwable throwable) {
		if (null != logger)
			logger.error(messageString, throwable);
		else
			printOnSytsemStream("Warning logger passed to util is null");
	}

	/**
	 * Delegates with no throwable.
	 */
	public static void logDebug(Logger logger, String messageString) {
		logDebug(logger, messageString, null);
	}

	/**
	 * Only the throwable is passed to fatal, with no separate message.
	 */
	public static void logFatal(Logger logger, Throwable throwable) {
		if (null != logger)
			logger.fatal(throwable);
		else
			printOnSytsemStream("Warning logger passed to util is null");
	}
	
	public static void logInfo(Logger logger, String messageString) {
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

	public static void printStackTrace(Throwable printStackTrace) {
		printStackTrace.printStackTrace();
	}

	/**
	 * Delegates to the (Logger, String, Throwable) overload with a null throwable.
	 */
	public static void logError(Logger logger, String messageString) {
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

	/**
	 * A null argument is ignored, and an IOException from close is logged and not rethrown, so
	 * cleanup code can call this freely.
	 */
	public static void closeStreams(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			MiddlewareUtils.logError(logger, "Exception while closing Stream ", e);
		}
	}

	/**
	 * Reads the mapper bound to the current thread's KonyThreadContext and expects that mapper to
	 * be set for this thread.
	 */
	public static String getTenantId() {
		return KonyThreadContext.getInstance().getDomainTenantMapper().getTenant();
	}
	
	public static DomainTenantMapper getTenant() {
		return KonyThreadContext.getInstance().getDomainTenantMapper();
	}
	
	public static boolean isMultitenant()
	{
		// Fixed at false; no tenant lookup is done.
		return false;
	}
	

	public static String getServerUrlPatternFromRequest(HttpServletRequest request, String actionUrl) {
		// Returns the part of the request URL before the first occurrence of actionUrl, which
		// split treats as a regular expression. With a URL ending in /middleware/MWServlet and
		// actionUrl "MWServlet", the result ends at "/middleware/". If actionUrl does not occur,
		// the whole URL comes back.
		return request.getRequestURL().toString().split(actionUrl)[0];
	}

	/**
	 * Sends a synchronous form POST with message and appID fields to konyRelayServices on the same
	 * server base, with a new client on each call. The response is returned unread, so the caller
	 * has to consume its entity.
	 */
	public static HttpResponse notifyRelayServletByMesage(HttpServletRequest request, String message, String appId,
			String actionUrl) throws IOException {
		HttpClient client = new DefaultHttpClient();
		String url = getServerUrlPatternFromRequest(request, actionUrl) + "konyRelayServices";
		HttpPost post = new HttpPost(url);
		// Forwards the caller's Authorization header so the relay call runs with the same
		// credentials.
		post.setHeader("Authorization", request.getHeader("Authorization"));
		client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("message", message));
		formParams.add(new BasicNameValuePair("appID", appId));
		post.setEntity(new UrlEncodedFormEntity(formParams));

		return client.execute(post);
	}

	public static boolean isAmazonS3Support() {
		// Checks the runtime class of EnvironmentFactory's current environment; the two checks
		// below work the same way.
		boolean isCloudSupported = EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment;
		if (isCloudSupported)
			MiddlewareUtils.logDebug(logger, "Cloud Mode is set to true");
		return isCloudSupported;
	}

	public static boolean isOnPremMobileFabEnvironment() {
		boolean isOnPremMobileFabEnvironment = EnvironmentFactory
				.getEnvironment() instanceof OnPremiseMobileFabricEnvironment;
		if (isOnPremMobileFabEnvironment)
			MiddlewareUtils.logDebug(logger, "isOnPremMobileFabEnvironment is set to true");
		return isOnPremMobileFabEnvironment;
	}

	public static boolean isDefaultEnvironment() {
		boolean isDefaultEnvironment = EnvironmentFactory.getEnvironment() instanceof DefaultEnvironment;
		if (isDefaultEnvironment)
			MiddlewareUtils.logDebug(logger, "isDefaultEnvironment is set to true");
		return isDefaultEnvironment;
	}

	/**
	 * When opstatus is "0" the text goes under "errmsg", otherwise under "msg". Both opstatus and
	 * httpStatusCode are typed "int", and the Result is serialised by ResultToJSON.
	 */
	public static String getResponseJsonString(String opstatus, int httpStatusCode, String msg) throws JSONException {
		Result result = new Result();
		result.setParam(getParam("opstatus", String.valueOf(opstatus), "int"));
		result.setParam(getParam("httpStatusCode", String.valueOf(httpStatusCode), "int"));
		if (opstatus.equals("0")) {
			result.setParam(getParam("errmsg", msg, "string"));
		} else {
			result.setParam(getParam("msg", msg, "string"));
		}
		return ResultToJSON.convert(result);
	}

	private static com.solvavo.middleware.dataobject.Param getParam(String name, String value, String type) {
		return new com.solvavo.middleware.dataobject.Param(name, value, type);
	}

	/**
	 * Compares case-sensitively with the enum constant names of DEFAULT_RESULT_PARAMS.
	 */
	public static boolean isDefaultParam(String paramName) {
		for (MWConstants.DEFAULT_RESULT_PARAMS param : MWConstants.DEFAULT_RESULT_PARAMS.values()) {
			if (param.name().equals(paramName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copying into a TreeMap sorts the keys, so {b=2, a=1} and {a=1, b=2} both digest "{a=1, b=2}"
	 * and give the same key. Keys must be mutually comparable and non-null or the TreeMap
	 * constructor throws.
	 */
	public static String prepareDestKey(Map<Object, Object> props) {
		Map<Object, Object> treeMap = new TreeMap<Object, Object>(props);
		return DigestUtil.digest(treeMap.toString());
	}

	/**
	 * A blank URL returns "". Otherwise configMap must be non-null, and its "responseEncoding"
	 * (default UTF-8) is passed to the substitution. Placeholders are replaced only when the URL
	 * has '$' and there are inputs. On ConnectorException the error is logged and the URL is
	 * returned unsubstituted.
	 */
	public static String getAcutalEndpointURL(String endpointUrlStr, Map<String, Object> inputsMap, Map configMap) {

		if (StringUtils.isNotBlank(endpointUrlStr)) {
			String requestEncoding = null;
			requestEncoding = configMap.get("responseEncoding") != null
					? (String) configMap.get("responseEncoding")
					: "UTF-8";

			requestEncoding = requestEncoding == null ? "UTF-8" : requestEncoding;
			logger.debug("Latest implementation of getAcutalEndpointURL");
			logger.debug("getAcutalEndpointURL before DOLLAR_SYMBOL = " + endpointUrlStr);
			try {
				if (endpointUrlStr.indexOf("$") != -1 && inputsMap != null
						&& inputsMap.size() > 0)
					endpointUrlStr = TemplateUtils.substituteEndpointUrl(requestEncoding, endpointUrlStr, inputsMap);
				logger.debug("Final getAcutalEndpointURL = " + endpointUrlStr);
			} catch (ConnectorException c) {
				MiddlewareUtils.maskTrace(c.getMessage(), c);
			}
			return endpointUrlStr;
		}
		return "";
	}

	/**
	 * Method to get request-id to maintain logging
	 * 
	 * @param req
	 * @return String
	 */
	public static String getRequestId(HttpServletRequest req) {
		// Looks first at the request attribute, then the X-Kony-RequestId header, then a random
		// UUID. The chosen id is stored back as an attribute, so later calls during the same
		// request return the same value.
		String requestID = (String) req.getAttribute("requestID");
		logger.debug("RequestID : " + requestID);
		if (StringUtils.isBlank(requestID)) {
			requestID = req.getHeader("X-Kony-RequestId");
			logger.debug("X_KONY_REQUESTID header : " + requestID);
			if (StringUtils.isBlank(requestID)) {
				requestID = UUID.randomUUID().toString();
				logger.debug("Generated RequestID : " + requestID);
			}
			req.setAttribute("requestID", requestID);
		}
		return requestID;
	}

	public static String replaceHostNameInURL(String srcURL, String destHostName) {
		String newURL = null;
		// Taking index of '//'
		int protocolIndex = srcURL.indexOf("//") + 2;

		// Taking the index of first '/' after protocol
		int resourceIndex = srcURL.indexOf('/', protocolIndex);

		// getting the string from the first '/' encountered
		String resources = srcURL.substring(resourceIndex);
		newURL = destHostName + resources;
		return newURL;
	}

	public static void addResponseHeaders(HttpServletResponse response, Map<String, String> headerMap) {
		String headerKey;
		String headerValue;
		if (null != headerMap && headerMap.size() > 0) {
			for (Iterator iterator = headerMap.keySet().iterator(); iterator.hasNext();) {
				headerKey = (String) iterator.next();
				headerValue = headerMap.get(headerKey);
				headerValue = headerValue == null ? "" : headerValue;
				// setHeader replaces any header already set with that name, and null values go out
				// as empty headers.
				response.setHeader(headerKey, headerValue);
			}
		}
	}

	/**
	 * A null service returns null. The map first gets the isReqPassThru and isResPassThru flags.
	 * Service config params are then written, and app config params only fill names that are
	 * absent or empty. If the service has timeout=30 and the app has timeout=60 and retries=3, the
	 * map ends with timeout=30 and retries=3. Any exception is logged and the map built so far is
	 * returned.
	 */
	public static HashMap<String, String> populateConfigMap(Service service) {
		HashMap<String, String> configMap = null;
		try {
			if (null != service) {
				Iterator<ConfigParam> itr;
				configMap = new HashMap<String, String>(); // contains app params and service params decrypted
				ConfigParam param;
				boolean passEncrypted = true;
				// An absent or empty passwordEncrypted setting counts as true, so password values
				// are decrypted by default.
				passEncrypted = (null != service.getPasswordEncrypted() && !service.getPasswordEncrypted().isEmpty())
						? Boolean.parseBoolean(service.getPasswordEncrypted())
						: true;
				Application application = service.getApplication();
				ArrayList<ConfigParam> serviceConfigParams = service.getServiceConfig().getServiceConfig();
				boolean serviceInputPassThru = isRequestPassThrough(service);
				boolean serviceOutputPassThru = isResponsePassThrough(service);
				prepareConfigMap(configMap, "isReqPassThru", String.valueOf(serviceInputPassThru));
				prepareConfigMap(configMap, "isResPassThru", String.valueOf(serviceOutputPassThru));

				ArrayList<ConfigParam> appConfigParams = null;

				if (null != application) {
					appConfigParams = application.getAppconfig().getConfigparam();
				}
				if (null != serviceConfigParams && !serviceConfigParams.isEmpty()) {
					itr = serviceConfigParams.iterator();
					while (itr.hasNext()) {
						param = itr.next();
						prepareConfigMap(configMap, passEncrypted, param);
					}
				}
				if (null != appConfigParams && !appConfigParams.isEmpty()) {
					itr = appConfigParams.iterator();
					while (itr.hasNext()) {
						param = itr.next();
						if (!configMap.containsKey(param.getName()) || configMap.get(param.getName()).isEmpty()) {
							prepareConfigMap(configMap, passEncrypted, param);
						}
					}
				}
			}
		} catch (Exception e) {
			MiddlewareUtils.maskTrace(e.getMessage(), e);
		}
		return configMap;
	}

	private static void prepareConfigMap(HashMap<String, String> map, boolean passEncrypted, ConfigParam param) {
		String decodedValue;
		if (null != param) {
			// Only these four exact names are decrypted; every other value is copied as it is.
			if (param.getName().equals("pwd") || param.getName().equals("proxypwd")
					|| param.getName().equals("password") || param.getName().equals("proxypassword")) {
				if (passEncrypted) {
					decodedValue = EncryptDecryptText.decryptText(param.getValue());
					map.put(param.getName(), decodedValue);
				} else
					map.put(param.getName(), param.getValue());
			} else {
				map.put(param.getName(), param.getValue());
			}
		}
	}

	private static void prepareConfigMap(HashMap<String, String> map, String key, String value) {
		map.put(key, value);
	}

	/**
	 * Returns the registry Service, or null. When the service is missing, result gets opstatus
	 * 10102 with the matching registry message; when the registry throws, result gets the
	 * exception's code and message. Callers should check for null and read the error from result.
	 */
	public static Service isServiceExists(String appId, String serviceId, Result result) {
		IKonyAppRegistryRead readRegistry = IKonyAppRegistryRead.InstanceManager.getInstance();
		Service service = null;
		try {
			service = readRegistry.getService(appId, serviceId);
			if (null == service) {
				String errorCode = "10102";
				result.setParam(new com.solvavo.middleware.dataobject.Param("opstatus", errorCode, "int"));
				result.setParam(new com.solvavo.middleware.dataobject.Param("service", serviceId, "string"));
				result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg",
						AppRegistryException.getErrorMessage(errorCode), "string"));
			}

		} catch (AppRegistryException ce) {
			MiddlewareUtils.logError(logger, "Service Object doesn't exist with this AppId and ServiceId", ce);
			result.setParam(new com.solvavo.middleware.dataobject.Param("opstatus", ce.getErrorCode(), "int"));
			result.setParam(new com.solvavo.middleware.dataobject.Param("service", serviceId, "string"));
			result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg", ce.getMessage(), "string"));
		}
		return service;
	}

	public static boolean isRequestPassThrough(Service service) {
		if (service != null) {
			// Either the input pass-through flag or a connector type of APIProxyConnector, in any
			// letter case, makes the request pass-through; a null service gives false.
			return service.getServiceInput().isPassthrough()
					|| service.getServiceType().equalsIgnoreCase("APIProxyConnector");
		}
		return false;
	}

	public static boolean isResponsePassThrough(Service service) {
		if (service != null) {
			// Same rule as for requests, using the output pass-through flag.
			return service.getServiceOutput().isPassthrough()
					|| service.getServiceType().equalsIgnoreCase("APIProxyConnector");
		}
		return false;
	}

	public static boolean isHeadersPassThrough(Service service) {
		// Only the first header's flag is consulted. If it is not set, or there are no headers,
		// only an APIProxyConnector service passes headers through. The service must be non-null.
		List<Header> hParams = service.getServiceInput().getHeaders();
		if (!hParams.isEmpty()) {
			Header header = hParams.get(0);
			if (header.isPassthrough()) {
				return header.isPassthrough();
			}
		}
		return (service.getServiceType().equalsIgnoreCase("APIProxyConnector"));
	}

}

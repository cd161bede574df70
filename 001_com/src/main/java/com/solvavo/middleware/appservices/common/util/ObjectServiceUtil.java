/*
 * Static helpers for object-service requests. They read headers, query parameters and body text
 * from the servlet request, copy status and paging fields from backend JSON into output JSON,
 * build error payloads and write them to the response, and look up application metadata, service
 * ids and an upload cache. The class keeps no state of its own, and each method works only on its
 * arguments and on the configuration or registry objects they lead to. Several methods copy fields
 * into the same output JsonObject, so they can be applied one after another to one response.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonObject;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.objservices.runtime.request.cache.DatabaseUploadCacheImpl;
import com.solvavo.middleware.objservices.runtime.request.cache.UploadCacheService;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class ObjectServiceUtil {

	private static final Logger LOGGER = Logger.getLogger(ObjectServiceUtil.class);

	public static String getOverrideMethod(HttpServletRequest request) {
		// The servlet API returns null when the header is absent, so callers get null rather than
		// an empty string.
		String xhttpoveride = request.getHeader("X-HTTP-Method-Override");
		return xhttpoveride;
	}

	protected static JsonObject prepareJsonPayLoadFromKeyValuePair(String key, String value) {
		JsonObject jsonPayLoad = new JsonObject();
		// Either string being empty yields an empty object, and a null key or value throws
		// NullPointerException from isEmpty.
		if (!key.isEmpty() && !value.isEmpty()) {
			jsonPayLoad.addProperty(key, value);
			return jsonPayLoad;
		} else {
			return jsonPayLoad;
		}
	}
	
	public static String removeQutoesIfInputDCValueSentAsString(String deltaContextValue) {
		String formattedDeltaContextValue = deltaContextValue;
	
		if (deltaContextValue!= null ){
			// The two anchors strip at most one leading and one trailing quote, each on its own,
			// so "\"12\"" becomes "12", "\"12" becomes "12", and inner quotes stay.
			formattedDeltaContextValue = deltaContextValue.replaceAll("^\"|\"$", "");
		}
		return formattedDeltaContextValue;
	}
	
	/**
	 * @param request
	 *            -HttpServletRequest input request
	 * @param requestData
	 *            -RequestData input RequestData
	 */
	public static void setQueryParams(HttpServletRequest request, RequestData requestData) {
		Map<String, String[]> urlParams = request.getParameterMap();
		Set<String> keys = urlParams.keySet();
		for (String key : keys) {
			// Keys are decoded too, so two raw keys that decode to the same text collapse into one
			// entry, and the last one iterated wins.
			String decodedKey = EncodeUtils.decode(key);
			// Only the first value of a repeated parameter is kept, so for a=1&a=2 the map gets
			// a=1.
			String val = urlParams.get(key)[0];
			String decodedVal = EncodeUtils.decode(val);
			requestData.getQueryParamMap().put(decodedKey, decodedVal);
		}
	}
	
	
	/**
	 * Returns String from InputStream in the given
	 * character encoding
	 *
	 * @param is
	 * @param encoding
	 * @return data String, or null if reading failed
	 */
	public static String getStringFromInputStream(InputStream is,String encoding) {
		// Stays null when reading throws, so callers must handle a null return.
		String inputData = null;
		try {
			inputData = IOUtils.toString(is, encoding);
		} catch (IOException e) {
			LOGGER.error("IOE Error while reading the input data", e);
		} catch (Exception e) {
			LOGGER.error("Error while reading the input data", e);
		}
		return inputData;
	}

	public static void addMiddlewareAttributes(JsonObject source, JsonObject outputResponse) {
		// opstatus is copied as the same element, with no type conversion.
		if (source.has("opstatus")) {
			outputResponse.add("opstatus", source.get("opstatus"));
		}

		// A JSON null is skipped because getAsString on JsonNull throws.
		if (source.has("hasMoreRecords") && !source.get("hasMoreRecords").isJsonNull()) {
			String hasMoreRecordsParam = source.get("hasMoreRecords").getAsString();
			outputResponse.addProperty("hasMoreRecords", hasMoreRecordsParam);
			boolean hasMorerecords = hasMoreRecordsParam.equalsIgnoreCase("true");
			// nextBatchId is copied only when hasMoreRecords reads "true", ignoring case, so a
			// batch id alongside "false" is dropped.
			if (source.has("nextBatchId") && hasMorerecords) {
				outputResponse.add("nextBatchId", source.get("nextBatchId"));
			}
		}

		// An httpStatusCode already present in the output is kept and not replaced by the backend
		// value.
		if (source.has("httpStatusCode") && !outputResponse.has("httpStatusCode")) {
			outputResponse.add("httpStatusCode", source.get("httpStatusCode"));
		}

	}

	public static JsonObject addMetadataToGetOperation(JsonObject source) {
		JsonObject metadataJsonObj = null;
		// Without recordCount the method returns null and adds nothing. With it, missing counters
		// default to 0, so {"recordCount":5,"deletedRecords":2} gives recordCount 5,
		// updatedRecords 0, deletedRecords 2.
		if (source.has("recordCount")) {
			metadataJsonObj = new JsonObject();
			Long totalRecordsParam = source.get("recordCount").getAsLong();
			metadataJsonObj.addProperty("recordCount", totalRecordsParam);

			Long updatedrecords = source.has("updatedRecords") ? source.get("updatedRecords")
					.getAsLong() : 0L;
			metadataJsonObj.addProperty("updatedRecords", updatedrecords);
			Long deletedrecords = source.has("deletedRecords") ? source.get("deletedRecords")
					.getAsLong() : 0L;
			metadataJsonObj.addProperty("deletedRecords", deletedrecords);
		}
		return metadataJsonObj;
	}

	public static boolean isValidHttpCode(int code) {
		// Integer division groups codes by hundreds, so 100 through 599 pass, while 99 (0) and 600
		// (6) fail.
		if ((code / 100) >= 1 && (code / 100) <= 5) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void addFilterValues(String exp, DataControllerRequest jsonDcr) {
		// Blank out brackets and quotes before splitting the expression
		exp = exp.replace('[', ' ');
		exp = exp.replace(']', ' ');
		exp = exp.replace('\'', ' ');
		exp = exp.replace('"', ' ');
		// For "[name eq 'x' and id eq 5]" the blanking leaves "name eq x " and " id eq 5 ", which
		// become the params name=x and id=5. The splits match "and" and "eq" anywhere, including
		// inside names or values, and a fragment that does not give exactly two pieces is ignored.
		String[] filters = exp.split("and");

		for (String filter : filters) {
			String[] parts = null;
			parts = filter.split("eq");
			if (parts.length == 2) {
				parts[0] = parts[0].trim();
				parts[1] = parts[1].trim();
				jsonDcr.addRequestParam_(parts[0], parts[1]);
			}
		}
	}
	
	public static String removeSlashAtFirst(String path) {
		// Only one leading slash is removed, so "//a" becomes "/a", and an empty string or a path
		// without a leading slash is returned unchanged.
		int index = path.indexOf("/");
		if (index == 0 && path.length() > 0) {
			path = path.substring(1, path.length());
		}
		return path;
	}
	
	public static String getAppservicesMetadataUrl() {
		// Both URLs are read from middleware properties by fixed key at each call, so property
		// changes apply without caching here.
		return MWProperties.getInstance().getUrl("kony.app.services.metadata.url");
	}

	public static String getAppservicesDataUrl() {
		return MWProperties.getInstance().getUrl("kony.app.services.data.url");
	}
	
	public static String getErrorMsgByMiddlewareException(MiddlewareException e) {
		// Produces a JSON body with opstatus as an int and errmsg as a string. Unlike
		// getErrorMsgWithHttpStatusCode, it carries no HTTP status code.
		Result result = new Result();
		result.addParam(new Param("opstatus", e.getErrorCode(), "int"));
		result.addParam(new Param("errmsg", e.getMessage(), "string"));
		return ResultToJSON.convert(result);
	}

	public static String getErrorMsgWithHttpStatusCode(MiddlewareException e) {
		return MiddlewareUtils.getResponseJsonString(e.getErrorCode(), e.getHttpStatusCode(), e.getMessage());
	}

	public static void sendResponse(String errorMsg, HttpServletResponse response) throws IOException {
		// The writer is closed after flushing, so this must be the last output written to the
		// response.
		LOGGER.error(errorMsg);
		PrintWriter writer = response.getWriter();
		writer.println(errorMsg);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Get the Application metadata associated with the service under operation
	 *
	 * @param service
	 *            -Service input Service
	 * @return ApplicationMetadata
	 */
	public static ApplicationMetadata getApplicationMetadataFromService(Service service) {
		
		ApplicationMetadata appMetadata = null;
		if (service != null) {
			// Application metadata is reached through the ServiceMetadata stored in the service's
			// custom object map. A null service or a missing entry yields null.
			ServiceMetadata serviceMetadata = (ServiceMetadata) service.getCustomObjMap().get("serviceMetadataKey");
			if (serviceMetadata != null) {
				appMetadata = serviceMetadata.getAppMetadata();
			}
		}
		return appMetadata;
	}
	
	
	public static ApplicationMetadata getApplicationMetadataFromDataControllerRequest(DataControllerRequest dcRequest) {
		// The lookup key pairs the appID parameter with the API version header.
		AppVersion appVersion = new AppVersion(dcRequest.getParameter("appID"),
				dcRequest.getHeader("X-Kony-API-Version"));
		// The registry cache must already be set as a request attribute. If it is not, appCache is
		// null and the next line throws NullPointerException.
		AppCache appCache = (AppCache) dcRequest.getAttribute("appregistry_Cache");
		ApplicationMetadata appMetaData = (ApplicationMetadata) appCache.getAppMetadata(appVersion);
		return appMetaData;
	}
	
	private ObjectServiceUtil() {
	}

	public static void addHttpStatusCodeAndOpstatusAsPerResponseStatus(ResponseStatusEnum requestStatus,
			JsonObject outputResponse) {
		// A null status leaves the output untouched. Otherwise both fields are written, replacing
		// any opstatus or httpStatusCode already present.
		if (requestStatus != null) {
			outputResponse.addProperty("opstatus",
					requestStatus.getOpStatusByResponseStatus());
			outputResponse.addProperty("httpStatusCode",
					requestStatus.getHttpStatusCodeByResponseStatus());
		}

	}
	
	
	public static String getServiceId(ApplicationMetadata appMetadata, String objectName, String operationId)
			throws AppRegistryException {
		Operationmapping operation = appMetadata.getOperatonMapingByObjectId(objectName).get(operationId);
		// A missing mapping or a blank service id is turned into AppRegistryException code 14042,
		// carrying the message for the not-configured key.
		if (operation != null && !StringUtils.isBlank(operation.getServiceid())) {
			return operation.getServiceid();
		} else {
			LOGGER.error("Service is not configured for the operation");
			String errorMessage = AppRegistryException.getErrorMessageForKey("service_not_configured_operation");
			String errorCode = "14042";
			throw new AppRegistryException(errorCode, errorMessage);
		}
	}
	
	
	/**
	 * Responsible for getting UploadCacheService instance
	 * 
	 * @param requestWrapper
	 * @return UploadCacheService instance
	 */
	public static UploadCacheService getUploadCacheService(HttpServletRequest requestWrapper) {

		// A new cache instance is built on each call, bound to the schema name of the request's
		// tenant.
		return new DatabaseUploadCacheImpl(TenantUtilities.getTenantBeanFromRequest(requestWrapper).getSchemaName());
	}
	
	
	public static String getCharacterEncoding(HttpServletRequest request) {
		// A null or blank request encoding falls back to utf-8.
		return StringUtils.isNotBlank(request.getCharacterEncoding()) ? request.getCharacterEncoding() : "utf-8";
	}

}

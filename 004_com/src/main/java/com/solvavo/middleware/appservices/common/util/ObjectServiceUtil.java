package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.StreamWriter;
import com.solvavo.middleware.api.processor.impl.FabricPreprocessorsChain;
import com.solvavo.middleware.api.processor.impl.ResponseData;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.request.cache.DatabaseUploadCacheImpl;
import com.solvavo.middleware.objservices.runtime.request.cache.UploadCacheService;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.response.HttpIntegrityResponseWrapper;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ObjectServiceUtil.
 */
public final class ObjectServiceUtil {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(ObjectServiceUtil.class);

    /**
     * Get Override Method based on the request header.
     *
     * @param request
     *            the request
     * @return the override method
     */
    public static String getOverrideMethod(HttpServletRequest request) {
        // Returns null when the header is absent.
        return request.getHeader("X-HTTP-Method-Override");
    }

    /**
     * To set entire http request query params, decoded, to the query param map of the request data.
     *
     * @param request
     *            - HttpServletRequest
     * @param requestData
     */
    public static void setQueryParams(HttpServletRequest request, RequestData requestData) {

        // Only the first value of a repeated parameter is kept, and a decoded key that collides
        // with another overwrites it in map iteration order.
        Map<String, String[]> urlParams = request.getParameterMap();
        Set<String> keys = urlParams.keySet();
        String decodedKey;
        for (String key : keys) {
            decodedKey = EncodeUtils.decode(key);
            String val = urlParams.get(key)[0];
            String decodedVal = EncodeUtils.decode(val);
            requestData.getQueryParamMap().put(decodedKey, decodedVal);
        }
    }

    /**
     * Copies opstatus, paging attributes and http status code from the source to the output response.
     *
     * @param source
     *            the middleware response.
     * @param outputResponse
     *            the output response.
     */
    public static void addMiddlewareAttributes(JsonObject source, JsonObject outputResponse) {
        if (source.has("opstatus")) {
            outputResponse.add("opstatus", source.get("opstatus"));
        }
        // A JSON null hasMoreRecords is skipped, because getAsString would fail on it.
        if (source.has("hasMoreRecords") &&
                !source.get("hasMoreRecords").isJsonNull()) {

            String hasMoreRecordsParam = source.get("hasMoreRecords").getAsString();
            outputResponse.addProperty("hasMoreRecords", hasMoreRecordsParam);
            boolean hasMorerecords = hasMoreRecordsParam.equalsIgnoreCase("true");
            // nextBatchId is forwarded only when hasMoreRecords reads "true" in any case; for
            // "false" it is dropped even if present.
            if (source.has("nextBatchId") && hasMorerecords) {
                outputResponse.add("nextBatchId", source.get("nextBatchId"));
            }
        }
        // A status code already in the output wins over the source value.
        if (source.has("httpStatusCode") &&
                !outputResponse.has("httpStatusCode")) {
            outputResponse.add("httpStatusCode",
                    source.get("httpStatusCode"));
        }
    }

    /**
     * Logic to construct the metadata json.
     *
     * @param source
     *            the source json from which this metadata needs to be extracted.
     * @return metadataJsonObj
     *            the metadata json object, or null if the source has no record count.
     */
    public static JsonObject addMetadataToGetOperation(JsonObject source) {
        JsonObject metadataJsonObj = null;
        // Without recordCount no metadata is built; updated and deleted counts default to 0 when
        // absent.
        if (source.has("recordCount")) {
            metadataJsonObj = new JsonObject();
            Long totalRecordsParam = source.get("recordCount").getAsLong();
            metadataJsonObj.addProperty("recordCount", totalRecordsParam);
            Long updatedrecords = 0L;
            if (source.has("updatedRecords")) {
                updatedrecords = source.get("updatedRecords").getAsLong();
            }
            metadataJsonObj.addProperty("updatedRecords", updatedrecords);
            Long deletedrecords = 0L;
            if (source.has("deletedRecords")) {
                deletedrecords = source.get("deletedRecords").getAsLong();
            }
            metadataJsonObj.addProperty("deletedRecords", deletedrecords);
        }
        return metadataJsonObj;
    }

    /**
     * Add Filter Values
     *
     * @param exp
     *            the exp
     * @param jsonDcr
     *            the json dcr
     */
    public static void addFilterValues(String exp, DataControllerRequest jsonDcr) {

        // Brackets and quotes become spaces, and the remainder is split on the plain substrings
        // "and" and "eq". For "[name eq 'x' and id eq '5']" this adds name=x and id=5.
        exp = exp.replace('[', ' ');
        exp = exp.replace(']', ' ');
        exp = exp.replace('\'', ' ');
        exp = exp.replace('"', ' ');
        // The split also cuts inside names or values that contain "and", so such terms fall apart.
        String[] filters = exp.split("and");
        for (String filter : filters) {
            String[] str = filter.split("eq");
            // A term with no "eq", or with more than one, is silently dropped.
            if (str.length == 2) {
                str[0] = str[0].trim();
                str[1] = str[1].trim();
                jsonDcr.addRequestParam_(str[0], str[1]);
            }

        }

    }

    /**
     * Remove character '/' at the beginning of the path.
     *
     * @param path
     * @return String
     *         Removes '/' at the beginning of the input string, if exists
     */
    public static String removeSlashAtFirst(String path) {
        int index = path.indexOf("/");
        // Only one leading slash is removed: "//a" becomes "/a". An empty path gives index -1 and
        // is returned as is.
        if (index == 0 && path.length() > 0) {
            path = path.substring(1, path.length());
        }
        return path;
    }

    /**
     * The URL for the metadata services
     *
     * @return String
     **/
    public static String getAppservicesMetadataUrl() {
        return MWProperties.getInstance().getUrl("kony.app.services.metadata.url");
    }

    /**
     * The URL for the data services
     *
     * @return String
     */
    public static String getAppservicesDataUrl() {
        return MWProperties.getInstance().getUrl("kony.app.services.data.url");
    }

    /**
     * get ApplicationMetadata from the passed service.
     * 
     * @param service
     *            the service.
     * @return ApplicationMetadata the appMeta data.
     */
    public static ApplicationMetadata getApplicationMetadataFromService(Service service) {
        ApplicationMetadata appMetadata = null;
        if (service != null) {
            ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
            if (serviceMetadata != null) {
                appMetadata = serviceMetadata.getAppMetadata();
            }
        }
        return appMetadata;
    }

    /**
     * Gets application metadata from data controller request.
     * 
     * @param dcRequest
     *            the data controller request.
     * @return appMetaData, the application meta data from DC request.
     */
    public static ApplicationMetadata getApplicationMetadataFromDataControllerRequest(DataControllerRequest dcRequest) {
        AppVersion appVersion = new AppVersion(dcRequest.getParameter("appID"),
                dcRequest.getHeader("X-Kony-API-Version"));
        AppCache appCache = (AppCache) dcRequest.getAttribute("appregistry_Cache");
        // The cache attribute must be present on the request; a missing one throws
        // NullPointerException here.
        ApplicationMetadata appMetaData = (ApplicationMetadata) appCache.getAppMetadata(appVersion);
        return appMetaData;
    }
    
    /**
	* add http status code and opstatus response code based on request status.
	*
	* @param requestStatus
	* 			the request status.
	* @param outputResponse
	* 			the output response
	*/
    public static void addHttpStatusCodeAndOpstatusAsPerResponseStatus(ResponseStatusEnum requestStatus,
            JsonObject outputResponse) {
        // A null status leaves the output untouched.
        if (requestStatus != null) {
            outputResponse.addProperty("opstatus",
                    requestStatus.getOpStatusByResponseStatus());
            outputResponse.addProperty("httpStatusCode",
                    requestStatus.getHttpStatusCodeByResponseStatus());
        }
    }
    
    /**
	    * Gets the service id configured for the operation mapping of the passed object and operation.
	    * @param appMetadata
	    *            the appMetadata from DC request.
	    * 
	    *   @param objectName
	    *            the objectName of request.
	    *            
	    *   @param operationId
	    *            the operation Id of request.
	    *            
	    * @return the service id configured for the operation mapping.
	    * @throws AppRegistryException
	    *             if no service id is configured for the operation.
	    */
	   public static String getServiceId(ApplicationMetadata appMetadata,String objectName,String operationId) throws AppRegistryException{
	       // Throws NullPointerException if the object has no operation mapping map at all.
	       Operationmapping operation = (Operationmapping) appMetadata.getOperatonMapingByObjectId(objectName)
	           .get(operationId);
	       // A blank service id counts as not configured and raises the same registry error as a
	       // missing mapping.
	       if (operation != null && !StringUtils.isBlank(operation.getServiceid())) {
	           return operation.getServiceid();
	       }
	       throw new AppRegistryException(Opstatus.APP_REG_SERVICE_NOT_CONFIGURED_FOR_OPERATION,
	               new Object[] {operationId});
	}
	   
    /**
     * To get upload cache service
     *
     * @param requestWrapper
     *          the requestData
     * @return UploadCacheService
     */
    public static UploadCacheService getUploadCacheService(HttpServletRequest requestWrapper) {
        return new DatabaseUploadCacheImpl(TenantUtilities.getTenantBeanFromRequest(requestWrapper).getSchemaName());
    }
    
	/**
	 * Get character encoding of request
	 *
	 * @param request
	 *            the request
	 * @return characterEncoding
	 *             the encoding specified in request
	 */
	public static String getCharacterEncoding(HttpServletRequest request) {
		// Falls back to "utf-8" when the request names no encoding or a blank one.
		return StringUtils.isNotBlank(request.getCharacterEncoding()) ? request.getCharacterEncoding() : "utf-8";
	}
	
	 /**
	 * Converts a JsonObject to a map.
	 *
	 * @param queryParamJson
	 *            the json object
	 * @return a map containing all the key value pair in json
	 */
	public static Map<String, String> convertQueryJsonToMap(JsonObject queryParamJson) {
	        Map<String, String> queryParams = new HashMap<String, String>();
	        Set<Map.Entry<String, JsonElement>> entrySet = queryParamJson.entrySet();
	        for (Map.Entry<String, JsonElement> entry : entrySet) {
	            // Each value must be a JSON primitive or a one-element array; a nested object
	            // makes getAsString throw.
	            queryParams.put(entry.getKey(), entry.getValue().getAsString());
	        }
	        return queryParams;
	}
    
    /** 
     * To process final result
	 * 
	 * @param httpServletRequest
	 *            the http servlt request
	 * @param httpServletResponse
	 *            the http servlt response
	 * @throws IOException  
	 * 			in case of failure on writing the response
	 */
	public static void processFinalResult(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws IOException {
		LOGGER.D().debugLog(Logger.T, "Updating the post processor response to middleware.");
		// The response manager is assumed to be set on the request; without it the next line
		// throws NullPointerException.
		FabricResponseManager responseManager = (FabricResponseManager)RequestUtils
				.getAttribute(httpServletRequest, "RESPONSE_MANAGER");

		HeadersHandler headersHandler = responseManager.getHeadersHandler();
		// Headers are added rather than set, so a name already on the servlet response gets a
		// second value.
		headersHandler.getHeaderNames().forEach(h -> httpServletResponse.addHeader(h, headersHandler.getHeader(h)));

		StreamWriter streamWriter = (StreamWriter) responseManager.getPayloadHandler();
		// An integrity wrapper is written through the character writer, not the byte stream. Only
		// one of the two may be obtained on a servlet response.
		if(httpServletResponse instanceof HttpIntegrityResponseWrapper) {
			LOGGER.D().debugLog(Logger.T, "Using PrintWriter to write response since integrity is enabled.");
			streamWriter.write(httpServletResponse.getWriter());
		} else {
			LOGGER.D().debugLog(Logger.T, "Using ServletOutputStream to write response.");
			streamWriter.write(httpServletResponse.getOutputStream());
		}
	}
    
    /** 
     * Method to add the responseObject to payload handler if a response manager is set on the request
     * @param httpServletRequest
     * 			the HttpServletRequest
     * @param httpServletResponse
     * 			the HttpServletResponse 
     * @param response
     *          the response to write   
     * @throws IOException
     *          throws in case of failure case 
     */
    public static void addResponseToPayloadHandlerIfExists(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, Object response) throws IOException {
        // With a manager, the response is only staged for later writing with the response's
        // encoding; without one it is written right away.
        FabricResponseManager responseManager = (FabricResponseManager) RequestUtils.getAttribute(httpServletRequest, "RESPONSE_MANAGER");
        if (responseManager != null) {
            LOGGER.D().debugLog(Logger.T, "Adding middleware response to the ResponsePayloadHandler.");
            StreamWriter streamWriter = (StreamWriter) responseManager.getPayloadHandler();
            streamWriter.setMiddlewareResponse(new ResponseData(response, httpServletResponse.getCharacterEncoding()));
        } else {
            LOGGER.D().debugLog(Logger.T, "Writing the response using print writer from http servlet response.");
            httpServletResponse.getWriter().print(response);
        }
	}
    
    /** 
     * To handle exception
	 * 
	 * @param e
	 *            the exception
	 * @param fabricRequestChainMain
	 *            the object of request chain
	 * @param requestProcessorName
	 *            the object name
	 * @throws FabricCustomCodeException  
	 * 			always, wrapping the passed exception
	 */
    public static void handleException(Throwable e, FabricRequestChain fabricRequestChainMain,
            String requestProcessorName)
            throws FabricCustomCodeException {
        // The failed pre-processor class is named only when a chain was given, and the chain must
        // be a FabricPreprocessorsChain or the cast fails.
        String className = fabricRequestChainMain != null
                ? ((FabricPreprocessorsChain) fabricRequestChainMain).getFailedPreProcessorClass() : requestProcessorName;
        // An ObjectServicesException cause keeps its own opstatus, message and HTTP status; any
        // other error maps to the generic execution-failed opstatus.
        if (e.getCause() instanceof ObjectServicesException) {
            ObjectServicesException ex = (ObjectServicesException) e.getCause();
            throw new FabricCustomCodeException(ex.getOpstatusCode(), ex.getMessage(), ex.getHttpStatusCode(), ex);
        }
        throw new FabricCustomCodeException(e, Opstatus.CUSTOM_CODE_REQUEST_PROCESSOR_EXECUTION_FAILED, className);
    }
    
    /**
     * Instantiates a new object service util.
     */
    private ObjectServiceUtil() {

    }
}

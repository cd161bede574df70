/*
 * Static helpers for object-service requests. They read query parameters and request bodies into
 * RequestData, parse and validate a request once per servlet request, copy paging and status
 * fields between JSON responses, build opstatus error JSON, and write the final response.
 * getRequestDataByParser drives the main path: it parses the URI, validates the request and sets
 * the service id, parses the payload, then caches the result. State is shared only through request
 * attributes: "requestdata", "RESPONSE_MANAGER", "appregistry_Cache" and "konyreportingparams".
 * The response is written either through the stored FabricResponseManager or straight to the
 * servlet writer.
 */
package com.solvavo.middleware.appservices.common.util;

import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.request.parser.RequestParser;
import com.solvavo.middleware.common.MWValidationAndAuthenticationFilter;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.request.parser.UriParser;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.impl.FabricPreprocessorsChain;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessExceptionCode;
import java.io.InputStream;
import java.util.StringTokenizer;
import org.apache.commons.io.IOUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.StreamWriter;
import com.solvavo.middleware.api.processor.impl.ResponseData;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.MiddlewareException;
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
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class ObjectServiceUtil {

    private final static Logger LOGGER = LogManager.getLogger(ObjectServiceUtil.class);

    // Reads the method from the X-HTTP-Method-Override header
    public static String getOverrideMethod(HttpServletRequest request) {
        // Returns null when the header is absent, so callers must fall back to the request's own
        // method.
        return request.getHeader("X-HTTP-Method-Override");
    }

    /**
     * Keeps only the first value of each parameter, so ?a=1&a=2 stores a=1; keys and values are
     * decoded, and a decoded key that repeats overwrites the earlier entry in the query map.
     */
    public static void setQueryParams(HttpServletRequest request, RequestData requestData) {
        Map<String, String[]> urlParams = request.getParameterMap();
        Set<String> keys = urlParams.keySet();
        for (String key : keys) {
            String decodedKey = EncodeUtils.decode(key);
            String val = urlParams.get(key)[0];
            String decodedVal = EncodeUtils.decode(val);
            requestData.getQueryParamMap().put(decodedKey, decodedVal);
        }
    }

    public static void addMiddlewareAttributes(JsonObject source, JsonObject outputResponse) {

        // An existing opstatus in the output is overwritten, unlike httpStatusCode below.
        if(source.has("opstatus"))
            outputResponse.add("opstatus", source.get("opstatus"));

        if(source.has("hasMoreRecords") && !source.get("hasMoreRecords").isJsonNull()) {
            String hasMoreRecordsParam = source.get("hasMoreRecords").getAsString();
            outputResponse.addProperty("hasMoreRecords", hasMoreRecordsParam);
            // Any text other than "true" in any letter case, for example "yes", counts as false,
            // so nextBatchId is then not copied.
            boolean hasMorerecords = hasMoreRecordsParam.equalsIgnoreCase("true")? true:false;
            if(source.has("nextBatchId") && hasMorerecords)
                outputResponse.add("nextBatchId", source.get("nextBatchId"));
        }

        // httpStatusCode is copied only when the output has none, so a code set earlier, for
        // example by addHttpStatusCodeAndOpstatusAsPerResponseStatus, wins.
        if(source.has("httpStatusCode") && !outputResponse.has("httpStatusCode")) {
            outputResponse.add("httpStatusCode", source.get("httpStatusCode"));
        }
    }

    /**
     * Returns null when recordCount is absent; a missing updatedRecords or deletedRecords becomes
     * 0, so {"recordCount":10} gives {"recordCount":10,"updatedRecords":0,"deletedRecords":0}.
     */
    public static JsonObject addMetadataToGetOperation(JsonObject source){
        JsonObject metadataJsonObj = null;
        if(source.has("recordCount")){
            metadataJsonObj = new JsonObject();
            Long totalRecordsParam = source.get("recordCount").getAsLong();
            metadataJsonObj.addProperty("recordCount", totalRecordsParam);
            Long updatedrecords = source.has("updatedRecords") ? source.get("updatedRecords").getAsLong() : 0L ;
            metadataJsonObj.addProperty("updatedRecords", updatedrecords);
            Long deletedrecords = source.has("deletedRecords") ? source.get("deletedRecords").getAsLong() : 0L ;
            metadataJsonObj.addProperty("deletedRecords", deletedrecords);
        }

        return metadataJsonObj;
    }

    /**
     * Brackets and quotes are blanked out, then the text is split on the whole words "and" and
     * "eq". For example "name eq 'Bob' and id eq 5" adds name=Bob and id=5. A piece that gives a
     * split length other than 2 is skipped silently.
     */
    public static void addFilterValues(String exp, DataControllerRequest jsonDcr) {
        // Characters are replaced with spaces rather than removed, so "[name]eq'Bob'" becomes "
        // name eq Bob " and the \b word boundaries around eq still match.
        exp = exp.replace('[',' ');
        exp = exp.replace(']',' ');
        exp = exp.replace('\'', ' ');
        exp = exp.replace('"', ' ');
        // The match is case-sensitive, so "AND" or "EQ" do not split, while "brand" is left whole
        // because of the boundaries.
        String filters[] = exp.split("\\band\\b");
        for( String filter : filters){
            String str[] = null;
            str = filter.split("\\beq\\b");
            // A piece without eq gives length 1 and one with two eqs gives 3. "name eq" gives
            // length 1 because split drops a trailing empty string, but "name eq " gives an empty
            // value after trim.
            if(str.length == 2){
                str[0] = str[0].trim();
                str[1]=  str[1].trim();
                jsonDcr.addRequestParam_(str[0], str[1]);
            }
        }
    }

    public static String removeSlashAtFirst(String path) {
        // Only one leading slash is removed: "//a" becomes "/a", "a/b" and "" are returned
        // unchanged.
        int index = path.indexOf("/");
        if (index == 0 && path.length() > 0) {
            path = path.substring(1, path.length());
        }
        return path;
    }

    public static String getAppservicesMetadataUrl() {
        // Reads the URL from the MWProperties singleton on every call; nothing is cached here.
        return MWProperties.getInstance().getUrl("kony.app.services.metadata.url");
    }

    public static String getAppservicesDataUrl() {
        return MWProperties.getInstance().getUrl("kony.app.services.data.url");
    }

    //Method to build the errorMessage as a JSON
    public static String getErrorMsgByMiddlewareException(MiddlewareException e){
        return getErrorMsg(e.getOpstatusCode(), e.getMessage());
    }

    /**
     * Produces the error JSON by serialising a Result holding only the opstatus and error message
     * parameters.
     */
    public static String getErrorMsg(int opstatus, String errmsg){
        Result result = new Result();
        result.addOpstatusParam(opstatus);
        result.addErrMsgParam(errmsg);
        return ResultToJSON.convert(result);
    }

    public static void sendResponse(String errorMsg, HttpServletResponse response) throws IOException {
        // The message is logged at error level as well as sent. The writer is closed afterwards,
        // so nothing more can be written to this response; getWriter also fails if the output
        // stream was already used.
        LOGGER.error(errorMsg);
        PrintWriter writer = response.getWriter();
        writer.println(errorMsg);
        writer.flush();
        writer.close();
    }

    /**
     * Returns null when the service is null or its custom map has no "serviceMetadataKey" entry.
     */
    public static ApplicationMetadata getApplicationMetadataFromService(Service service) {
        ApplicationMetadata appMetadata = null;
        if(service!=null) {
            ServiceMetadata serviceMetadata = (ServiceMetadata) service.getCustomObjMap()
                    .get("serviceMetadataKey");
            if(serviceMetadata!=null) {
                appMetadata = serviceMetadata.getAppMetadata();
            }
        }
        return appMetadata;
    }

    public static ApplicationMetadata getApplicationMetadataFromDataControllerRequest(DataControllerRequest dcRequest) {
        // The app version comes from the appID parameter and the X-Kony-API-Version header.
        AppVersion appVersion = new AppVersion(dcRequest.getParameter("appID"),
                dcRequest.getHeader("X-Kony-API-Version"));

        // Requires an AppCache to be stored under "appregistry_Cache" before this call; there is
        // no null check.
        AppCache appCache = (AppCache) dcRequest.getAttribute("appregistry_Cache");
        return (ApplicationMetadata) appCache.getAppMetadata(appVersion);
    }

    private ObjectServiceUtil() {
    }


    /**
     * A null status leaves the output untouched; otherwise both opstatus and httpStatusCode are
     * overwritten.
     */
    public static void addHttpStatusCodeAndOpstatusAsPerResponseStatus(ResponseStatusEnum requestStatus,
                                                                 JsonObject outputResponse) {
        if(requestStatus !=null){
            outputResponse.addProperty("opstatus", requestStatus.getOpStatusByResponseStatus());
            outputResponse.addProperty("httpStatusCode", requestStatus.getHttpStatusCodeByResponseStatus());
        }
    }


    /**
     * Returns the service id against the object name and operation from the given app-metadata if the service
     * is mapped, else throws an exception
     * @throws AppRegistryException if no service is configured for the operation
     */
    public static String getServiceId(ApplicationMetadata appMetadata, String objectName, String operationId) throws AppRegistryException {
        Operationmapping operation=appMetadata.getOperatonMapingByObjectId(objectName).get(operationId);
        // A blank service id counts as not configured, just as a missing mapping does.
        if(operation!=null && !StringUtils.isBlank(operation.getServiceid()))
            return operation.getServiceid();
        throw new AppRegistryException(Opstatus.APP_REG_SERVICE_NOT_CONFIGURED_FOR_OPERATION,
                operationId);
    }

    /**
     * Gets {@link UploadCacheService} object which is responsible for caching metadata and to manage temporary tables
     *
     * @param requestWrapper : {@link HttpServletRequest}
     *                       Default implementation is to store it in database but any object implementing the {@link UploadCacheService} interface
     *                       can be returned
     * @return {@link UploadCacheService}
     */
    public static UploadCacheService getUploadCacheService(HttpServletRequest requestWrapper) {
        // A new cache service is built on each call, bound to the schema name of the tenant
        // resolved from the request.
        return new DatabaseUploadCacheImpl(TenantUtilities.getTenantBeanFromRequest(requestWrapper).getSchemaName());
    }


   public static String getCharacterEncoding(HttpServletRequest request){
      // Falls back to "utf-8" when the request declares no encoding or a blank one.
      return StringUtils.isNotBlank(request.getCharacterEncoding())?request.getCharacterEncoding():"utf-8";
   }

    /**
     * 
     * @param queryParamJson is queryparams passed as input
     * @return Converts a JsonObject to Map<String, String>
     */
   public static Map<String,String> convertQueryJsonToMap(JsonObject queryParamJson) {
     Map<String,String> queryParams = new HashMap<>();
     Set<Map.Entry<String,JsonElement>> entrySet = queryParamJson.entrySet();
     for(Map.Entry<String, JsonElement> entry : entrySet) {
       // Numbers and booleans become their text form. A JSON null or object value throws
       // UnsupportedOperationException from getAsString.
       queryParams.put(entry.getKey(), entry.getValue().getAsString());
     }
     return queryParams;
   }



    public static void processFinalResult(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException{
        LOGGER.debug("Updating the post processor response to middleware.");
        // Unlike addResponseToPayloadHandlerIfExists, this assumes the manager attribute is
        // present.
        FabricResponseManager responseManager = (FabricResponseManager) RequestUtils.getAttribute(httpServletRequest, "RESPONSE_MANAGER");
        HeadersHandler headersHandler =responseManager.getHeadersHandler();
        // addHeader keeps any header of the same name already on the response and adds another
        // value beside it.
        headersHandler.getHeaderNames().forEach(h -> httpServletResponse.addHeader(h,headersHandler.getHeader(h)));
        StreamWriter streamWriter = (StreamWriter)responseManager.getPayloadHandler();


        // A servlet response allows only one of getWriter or getOutputStream, so the branch picks
        // one: the character writer for the integrity wrapper, the byte stream otherwise.
        if(httpServletResponse instanceof HttpIntegrityResponseWrapper){
            LOGGER.debug("Using PrintWriter to write response since integrity is enabled.");
            streamWriter.write(httpServletResponse.getWriter());
        }else{
            LOGGER.debug("Using ServletOutputStream to write response.");
            streamWriter.write(httpServletResponse.getOutputStream());
        }

    }

    /**
     * With a manager the response is only stored, with the response's character encoding, for
     * processFinalResult to write later. Without one it is printed at once, and print(Object)
     * writes "null" for a null response.
     */
    public static void addResponseToPayloadHandlerIfExists(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object response) throws IOException {
        FabricResponseManager responseManager = (FabricResponseManager) RequestUtils.getAttribute(httpServletRequest, "RESPONSE_MANAGER");
        if(responseManager != null){
            LOGGER.debug("Adding middleware response to the ResponsePayloadHandler.");
            StreamWriter streamWriter = (StreamWriter)responseManager.getPayloadHandler();
            streamWriter.setMiddlewareResponse(new ResponseData(response,httpServletResponse.getCharacterEncoding()));
        }else{
            LOGGER.debug("Writing the response using print writer from http servlet response.");
            httpServletResponse.getWriter().print(response);
        }
    }

	public static boolean isValidHttpCode(int code) {
		// Integer division checks the hundreds digit: 100 and 599 pass, 99, 600 and -150 (giving
		// 0, 6 and -1) fail.
		if ((code / 100) >= 1 && (code / 100) <= 5) {
			return true;
		} else {
			return false;
		}
	}

    public static JsonObject getDecodePayloadfromInputStream(HttpServletRequest request) throws DataAccessException {        
        // With no RequestData, query parameters are not copied, form fields are not collected and
        // the reporting attribute is cleared.
        return getDecodePayloadfromInputStream(request, null);
    }

    public static JsonObject getDecodePayloadfromInputStream(HttpServletRequest request, RequestData requestData) throws DataAccessException {
        
        // Form fields found in the body are put into the map returned by getInputParams.
        Map<String, Object> reqParams = requestData != null ? requestData.getInputParams() : null;
    
        JsonParser parser = new JsonParser();
        JsonObject jsonPayload = null;
        try {
            if (requestData != null) {
                setQueryParams(request, requestData);
            }
        
            // The body is always read as UTF-8, ignoring the request's declared encoding. A read
            // failure is logged and gives null, which the blank check then treats as an empty
            // body.
            String inputPayload = getStringFromInputStream(request.getInputStream());
            if(StringUtils.isNotBlank(inputPayload)) {
                // Only the first character is checked, so a body with leading whitespace before
                // "{" takes the form branch.
                if(inputPayload.startsWith("{") || inputPayload.startsWith("[")) {
                    jsonPayload = parser.parse(inputPayload).getAsJsonObject();
                } else {
                    // form-encoded body: key=value pairs separated by '&'
                    StringTokenizer st = new StringTokenizer(inputPayload, "&");  
                    while (st.hasMoreTokens()) {  
                        String token = st.nextToken();  
                        if(token != null && token.trim().length() > 0) {
                            // The limit of 2 keeps later '=' signs in the value, so "q=a=b" gives
                            // key q and value "a=b"; a token without '=' is skipped.
                            String[] keyValue = token.split("=", 2);
                            if(keyValue.length == 2) {
                                String key = keyValue[0];
                                String value = keyValue[1];
                                // Pairs with a blank key or value are dropped before decoding, so
                                // "a=" adds nothing.
                                if(StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                                    key = EncodeUtils.decode(key);
                                    value = EncodeUtils.decode(value);
                                    if(reqParams != null){
                                        reqParams.put(key, value);
                                    }
                                    // Only the decoded jsondata field is parsed as the payload; if
                                    // it repeats, the last one wins.
                                    if("jsondata".equals(key)) {
                                        jsonPayload = parser.parse(value).getAsJsonObject();
                                    }
                                }
                            }
                        }
                    }             
                }
                
            }
        } catch(IOException ex) {
            LOGGER.error("Error occured in getDecodePayloadfromInputStream,while decoding json",ex);
            throw new DataAccessException(ex, DataAccessExceptionCode.CD_INVALID_JSON_PAYLOAD, "Invalid json payload");
        }
        // The servlet API treats a null attribute value as removal, so the attribute is cleared
        // when there is no RequestData or no such parameter.
        request.setAttribute("konyreportingparams", reqParams != null ? reqParams.get("konyreportingparams") : null);
        return jsonPayload;
    }

    private static String getStringFromInputStream(InputStream is) {
        return getStringFromInputStream(is, "UTF-8");
    }

    /**
     * Any failure is logged and swallowed; the caller gets null instead of an exception.
     */
    private static String getStringFromInputStream(InputStream is, String encoding) {      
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
        // The class name in the error is the failed preprocessor class when a chain is given, else
        // the passed processor name; the cast needs the chain to be a FabricPreprocessorsChain.
        String className = fabricRequestChainMain != null
                ? ((FabricPreprocessorsChain) fabricRequestChainMain).getFailedPreProcessorClass() : requestProcessorName;
        // Only the direct cause is checked. Its opstatus, message and HTTP status are carried
        // over, and the class name is not used in that case.
        if (e.getCause() instanceof ObjectServicesException) {
            ObjectServicesException ex = (ObjectServicesException) e.getCause();
            throw new FabricCustomCodeException(ex.getOpstatusCode(), ex.getMessage(), ex.getHttpStatusCode(), ex);
        }
        throw new FabricCustomCodeException(e, Opstatus.CUSTOM_CODE_REQUEST_PROCESSOR_EXECUTION_FAILED, className);
    }

    /**
     * Parses once per servlet request: the first call stores the result under "requestdata" and
     * later calls return the stored object.
     */
    public static RequestData getRequestDataByParser(HttpServletRequest request) throws MiddlewareException, DataAccessException {
        RequestData requestData = null;
        Object reqData =  request.getAttribute("requestdata");            
        if(reqData == null){            
            String requestURI = request.getRequestURI();
            String contextPath = request.getContextPath();
            RequestParser requestParser = KonyAppFactory.getRequestParser(requestURI, contextPath);
            // The URI is parsed first because validation reads the app version and service id from
            // the parsed data. The payload is read only after validation passes, so an invalid
            // request fails before its body is consumed.
            requestData= requestParser.parseUri(request);
            validateRequestAndSetServiceId(request, requestData);
            requestParser.parseRequestPayload(requestData, request);
            // The attribute is set only when every step succeeds, so a thrown exception leaves it
            // unset and a later call parses again.
            request.setAttribute("requestdata", requestData);
        }else{
            requestData = (RequestData)reqData;
        }
        return requestData;
    }

    /**
     * Validates parsed request data with the validator of the request's URI context, as the
     * validation filter does; the app version and a service id already on the request data (it may
     * come from the request parameters) are the ones checked. The resolved service id (for objects:
     * the one mapped to the object and operation) is set back on the request data.
     */
    public static void validateRequestAndSetServiceId(HttpServletRequest request, RequestData requestData) throws MiddlewareException {
        RequestContext requestContext = MWValidationAndAuthenticationFilter.initializeRequestContext(request);
        UriContext uriContext = UriParser.getInstance().parse(request);
        // The URI context fills the request context first; the app id and API version set next
        // replace whatever it put there.
        uriContext.prepareRequestContext(request, requestContext);
        requestContext.setAppId(requestData.getAppVersion().getAppId());
        requestContext.setApiVersion(requestData.getAppVersion().getVersion());
        // A blank service id on the request data keeps whichever id the URI context set.
        if (StringUtils.isNotBlank(requestData.getServiceId())) {
            requestContext.setServiceId(requestData.getServiceId());
        }
        // The validator is chosen by the URI context for this request context. Validation may
        // resolve the service id and app metadata read below.
        uriContext.getRequestValidator(requestContext).validateRequest(requestContext);
        // A metadata request naming an object must name one that the app maps.
        ApplicationMetadata appMetadata = requestContext.getAppMetadata();
        // Skipped when no app metadata was resolved or no object id was given.
        if (requestData.isMetadataRequest() && StringUtils.isNotBlank(requestData.getObjectId()) && appMetadata != null
                && !appMetadata.getOperatonMapingsMap().containsKey(requestData.getObjectId())) {
            throw new AppRegistryException(Opstatus.APP_REG_OBJECT_ID_NOT_FOUND, new Object[]{});
        }
        // The id is written back even if validation did not change it, so the request data always
        // ends with the context's value.
        requestData.setServiceId(requestContext.getServiceId());
    }
}

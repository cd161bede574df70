/*
 * Static helpers for app-services request handling: they read and decode request bodies and query
 * strings, cache parsed request data on the request, look up object operation mappings in the app
 * registry, and shape JSON responses. getRequestDataByParser parses and validates a request once
 * and stores the result under the request attribute "requestdata", which
 * getRequestDatabyParsingRequestUri also reuses before falling back to a URI-only parse.
 * getDecodePayloadfromInputStream reads the request body and, as side effects, fills the
 * RequestData's query and input parameter maps while returning the JSON payload. The remaining
 * methods are independent conversions and lookups.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.parser.RequestParser;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public final class ObjectServiceUtil {

    private static final Logger logger = Logger.getLogger(ObjectServiceUtil.class);

    /**
     * Returns the raw header value, or null when the request does not carry the header.
     */
    public static String getOverrideMethod(HttpServletRequest request) {
        String xhttpoveride = request.getHeader("X-HTTP-Method-Override");
        return xhttpoveride;
    }
    
    /**
     * Without RequestData no query parameters are copied and form fields are not recorded; only
     * the JSON body or the jsondata field is returned, and the reporting attribute is set to null.
     */
    public static JsonObject getDecodePayloadfromInputStream(HttpServletRequest request) throws DataAccessException {        
        return getDecodePayloadfromInputStream(request, null);
    }
        
    public static JsonObject getDecodePayloadfromInputStream(HttpServletRequest request, RequestData requestData) throws DataAccessException {
        
        // Form fields are put into this map below; it is null when no RequestData is given, which
        // turns that recording off.
        Map<String, Object> reqParams = requestData != null ? requestData.getInputParams() : null;
    
        JsonParser parser = new JsonParser();
        JsonObject jsonPayload = null;
        try {
            if (requestData != null) {
                setQueryParams(request, requestData);
            }
        
            // The body is read as UTF-8; a read failure inside the helper yields null, which the
            // blank check treats like an empty body, leaving jsonPayload null.
            String inputPayload = getStringFromInputStream(request.getInputStream());
            if(StringUtils.isNotBlank(inputPayload)) {
                // A leading brace or bracket selects JSON parsing of the whole body; anything else
                // is treated as form encoding.
                if(inputPayload.startsWith("{") || inputPayload.startsWith("[")) {
                    jsonPayload = parser.parse(inputPayload).getAsJsonObject();
                } else {
                    // form-encoded body: key=value pairs separated by '&'
                    StringTokenizer st = new StringTokenizer(inputPayload, "&");  
                    while (st.hasMoreTokens()) {  
                        String token = st.nextToken();  
                        if(token != null && token.trim().length() > 0) {
                            // The limit of 2 keeps any further '=' in the value, so "a=b=c" gives
                            // key "a" and value "b=c"; tokens without '=' are skipped.
                            String[] keyValue = token.split("=", 2);
                            if(keyValue.length == 2) {
                                String key = keyValue[0];
                                String value = keyValue[1];
                                // Pairs with a blank key or blank value are dropped before
                                // decoding, so "x=" never reaches reqParams.
                                if(StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                                    key = EncodeUtils.decode(key);
                                    value = EncodeUtils.decode(value);
                                    if(reqParams != null){
                                        reqParams.put(key, value);
                                    }
                                    // Only the jsondata field becomes the returned JSON; if it
                                    // appears more than once the last occurrence wins, and without
                                    // it the method returns null even though other fields were
                                    // recorded.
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
            logger.error("Error occured in getDecodePayloadfromInputStream,while decoding json",ex);
            // IOExceptions, such as one from obtaining the input stream, map to error 400017;
            // failures while reading the body are already absorbed by getStringFromInputStream.
            throw new DataAccessException(ex, 400017, "Invalid json payload");
        }
        // Runs after parsing, so a form field named konyreportingparams, or one already in the
        // input params, is exposed as a request attribute; without RequestData the attribute is
        // set to null.
        request.setAttribute("konyreportingparams", reqParams != null ? reqParams.get("konyreportingparams") : null);
        return jsonPayload;
    }
        
    /**
     * Only the first value of a repeated parameter is kept, and both name and value go through
     * EncodeUtils.decode before being put into the query map, overwriting an entry with the same
     * decoded key.
     */
    private static void setQueryParams(HttpServletRequest request, RequestData requestData){
        Map<String, String[]> urlParams =request.getParameterMap();
        Set<String> keys = urlParams.keySet();
        
        for(String key:keys){
            String decodedKey = EncodeUtils.decode(key);
            String val = urlParams.get(key)[0];
            String decodedVal = EncodeUtils.decode(val);
            requestData.getQueryParamMap().put(decodedKey, decodedVal);
        }       
    }

    private static String getStringFromInputStream(InputStream is) {
        return getStringFromInputStream(is, "UTF-8");
    }
    
    /**
     * Catches every exception, logs it and returns null instead of throwing, so callers must
     * handle a null result.
     */
    private static String getStringFromInputStream(InputStream is, String encoding) {      
        String inputData = null;
        try {
            inputData = IOUtils.toString(is, encoding);
        } catch (IOException e) {
            logger.error("IOE Error while reading the input data", e);
        } catch (Exception e) {
            logger.error("Error while reading the input data", e);
        }              
        return inputData;
    }

    /**
     * Resolves the application named objServiceName in the registry, then the operation mapping of
     * object objName, and returns the entry for the given key; returns null when the key is
     * unmapped or when the registry raises AppRegistryException, which is logged and masked rather
     * than rethrown.
     */
    public static String getServiceNameByobjName(String objServiceName, String objName, String operationNameOrRequestMethod) {
        Application app = null;
        IKonyAppRegistryRead registry = IKonyAppRegistryRead.InstanceManager.getInstance();
        try {
            app = registry.getApplication(objServiceName);            
            ApplicationMetadata appMetadata = ApplicationHelper.getAppMetadata(app);
            Map<String, String> operationmappings = appMetadata.getOperatonMapingByObjectId(objName);
            
            return operationmappings.get(operationNameOrRequestMethod);
        } catch (AppRegistryException ex) {
            logger.error("Error in getServiceNameFromOperation, while reading object def", ex);
            MiddlewareUtils.maskTrace("Cannot Access Registry", ex);
        }
        
        return null;
    }
    
    /**
     * Copies selected status fields from source to outputResponse, overwriting opstatus and
     * hasMoreRecords but never an httpStatusCode already present in outputResponse.
     */
    public static void addMiddlewareAttributes(JSONObject source, JSONObject outputResponse) {
        try{
            if (source.has("opstatus"))
            {
                outputResponse.put("opstatus",source.get("opstatus"));
            }
            if (source.has("hasMoreRecords"))
            {
                Object hasMoreRecordsParam = source.get("hasMoreRecords");
                outputResponse.put("hasMoreRecords", hasMoreRecordsParam);
                // Any value whose text is "true" in any letter case counts, so both a boolean true
                // and the string "TRUE" let nextBatchId through; otherwise nextBatchId is not
                // copied.
                boolean hasMorerecords = hasMoreRecordsParam != null && hasMoreRecordsParam.toString().equalsIgnoreCase("true");
                if (source.has("nextBatchId") && hasMorerecords)
                {
                    outputResponse.put("nextBatchId", source.get("nextBatchId"));
                }
            }
            if (source.has("httpStatusCode") && !outputResponse.has("httpStatusCode"))
            {
                // getInt throws JSONException for a non-numeric value; it is caught below, leaving
                // the fields already copied in place and httpStatusCode unset.
                int httpCode = source.getInt("httpStatusCode");
                // A code of 0 is reported as 200.
                if (httpCode == 0)
                {
                    outputResponse.put("httpStatusCode", 200);
                }
                else
                {
                    outputResponse.put("httpStatusCode",source.get("httpStatusCode"));
                }
            }
        }catch(JSONException e){
            logger.error("error in addMiddlewareAttributes while inserting middleware attributes",e);
        }
    }

    /**
     * Integer division checks the hundreds digit, so 100 to 599 pass: 404/100 is 4, true; 99/100
     * is 0 and 600/100 is 6, both false.
     */
    public static boolean isValidHttpCode(int code)
    {
        if (code/100 >= 1 && code/100 <= 5)
        { return true; }
        return false;
    }
    
    /**
     * Each "key eq value" clause in exp is added as a request parameter on JSONdcr after brackets
     * and quotes are turned into spaces; for example "[name eq 'abc'] and [id eq 5]" becomes the
     * parameters name=abc and id=5.
     */
    public static void addFilterValues(String exp, DataControllerRequestJSONImpl JSONdcr) {
        exp = exp.replace('[', ' ');
        exp = exp.replace(']', ' ');
        exp = exp.replace('\'', ' ');
        exp = exp.replace('"', ' ');
        // Splitting matches "and" and "eq" only as whole words surrounded by whitespace, so a key
        // or value merely containing them stays intact.
        String[] filters = exp.split("\\s+and\\s+");
        for (String filter : filters) {
            String[] str = null;
            // A limit of -1 keeps a trailing empty part, so "a eq " still yields two parts and
            // adds a with an empty value; clauses with no eq or several eq separators are skipped.
            str = filter.split("\\s+eq\\s+", -1);
            if (str.length == 2) {
                str[0] = str[0].trim();
                str[1] = str[1].trim();
                JSONdcr.addRequestParam_(str[0], str[1]);
            }
        }
    }
    
    /**
     * Strips only one leading slash: "/a/b" becomes "a/b", "//a" becomes "/a", and a path without
     * a leading slash, including the empty string, is returned unchanged.
     */
    public static String removeSlashAtFirst(String path){
        
        int index = path.indexOf("/");
        if(index==0)
            if(path.length()>0)
                path = path.substring(1, path.length());
        
        return path;
    }
    
    public static String getAppservicesMetadataUrl() {
        return MWProperties.getInstnce().getUrl("kony.app.services.metadata.url");
    }
    
    public static String getAppservicesDataUrl() {
        return MWProperties.getInstnce().getUrl("kony.app.services.data.url");
    }

    /**
     * The first call resolves a parser from URI and context path, parses the URI, validates it and
     * sets the service id, parses the payload, then caches the RequestData under "requestdata";
     * later calls return the cached object without revalidating. A failure in any step propagates
     * and nothing is cached.
     */
    public static RequestData getRequestDataByParser(HttpServletRequest request) throws MiddlewareException, DataAccessException {
        RequestData requestData = null;
        Object reqData =  request.getAttribute("requestdata");            
        if(reqData == null){            
            String requestURI = request.getRequestURI();
            String contextPath = request.getContextPath();
            RequestParser requestParser = KonyAppFactory.getRequestParser(requestURI, contextPath);
            requestData= requestParser.parseUri(request);
            requestParser.getValidator().validateRequestAndSetServiceId(requestData);
            requestParser.parseRequestPayload(requestData, request);
            request.setAttribute("requestdata", requestData);
        }else{
            requestData = (RequestData)reqData;
        }
        return requestData;
    }
    
    /**
     * Builds an error body with opstatus set to the exception's error code and errmsg to its
     * message, serialised as JSON.
     */
    public static String getErrorMsgByMiddlewareException(MiddlewareException e){
        Result result = new Result();            
        result.setParam(new Param("opstatus", e.getErrorCode(), "int"));
        result.setParam(new Param("errmsg", e.getMessage(), "string"));            
        return ResultToJSON.convert(result);
    }
    /**
     * Logs the message at error level and writes it as the body; the writer is flushed and closed,
     * which ends the response body.
     */
    public static void sendResponse(String errorMsg, HttpServletResponse response) throws IOException{
        logger.error(errorMsg);
        
        PrintWriter writer = response.getWriter();
        writer.println(errorMsg);
        writer.flush();
        writer.close();
    }
   

    /**
     * Unlike getRequestDataByParser, this only parses the URI, with no validation or payload
     * parsing, and does not cache the result; any exception is logged and defaultRequestData is
     * returned.
     */
    public static RequestData getRequestDatabyParsingRequestUri(HttpServletRequest request, String requestURI, String contextPath, RequestData defaultRequestData){
        RequestData requestData = defaultRequestData;
        
        Object reqData =  request.getAttribute("requestdata");
        if(reqData!=null){
            requestData = (RequestData)reqData;
        }else {
            try{
                RequestParser requestParser = KonyAppFactory.getRequestParser(requestURI, contextPath);
                requestData= requestParser.parseUri(request);
            }catch (Exception e){
                logger.error("errror while instantiating request partser",e);
            }
            
        }
        
        return requestData;
    }
    
    /**
     * Returns the application metadata reached through the service's "serviceMetadataKey" custom
     * object, or null when the service or that entry is null.
     */
    public static ApplicationMetadata getApplicationMetadataFromService(Service service) {
        ApplicationMetadata appMetadata = null;
        if(service != null){
            ServiceMetadata serviceMetadata = (ServiceMetadata)service.getCustomObjMap().get("serviceMetadataKey");
            if(serviceMetadata != null) {
                appMetadata = serviceMetadata.getAppMetadata();
            }
        }
        
        return appMetadata;
    }

    /**
     * Private constructor keeps this all-static class from being instantiated.
     */
    private ObjectServiceUtil(){
        
    }

}

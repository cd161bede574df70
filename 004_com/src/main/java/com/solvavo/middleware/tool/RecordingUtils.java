/*
 * Turns a servlet request into a JSON record holding the HTTP method, request URI, optional query
 * string and payload, then writes it to a file whose path comes from the app id, the service id
 * (or the object id plus the method) and the hash of that record. The payload is either the
 * rawJson parameter or a key=value string built from request parameters that do not come from the
 * query string. In both cases appID, serviceID and channel are removed first.
 * recordRequestAndReturnFilePath chains prepareRequest, getRecordFolderPathByRequestData and
 * writeDataToFile. createRecordingResponseWrapper, when recording is enabled in config, attaches a
 * RecordingDetails to the request and wraps the response with the same object.
 */
package com.solvavo.middleware.tool;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.response.RecordingResponseWrapper;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.JsonUtil;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class RecordingUtils {

    private static final Logger LOGGER = Logger.getLogger(RecordingUtils.class);
    /**
     * Request-data parameter name under which a parsed JSON body is looked up.
     */
    public static final String RAW_JSON = "rawJson";
    public static final String RECORDING_DETAILS = "RECORDING_DETAILS";

    private RecordingUtils() {
    }

    public static String prepareRequest(ServletRequest request, RequestData requestData) {
        HttpServletRequest httpServletRequest= (HttpServletRequest) request;
        JsonObject inputMetadata = new JsonObject();
        JsonObject testMetadata = new JsonObject();
        testMetadata.addProperty("httpMethod", httpServletRequest.getMethod());
        testMetadata.addProperty("requestURL", httpServletRequest.getRequestURI());
        String queryString = httpServletRequest.getQueryString();
        if(queryString!=null) {
            testMetadata.addProperty("queryString", queryString);
        }
        inputMetadata.add("testMetadata",testMetadata);
        // The cast throws ClassCastException if this parameter holds anything other than a
        // JsonObject. The following removal edits the returned object in place.
        JsonObject rawJson = (JsonObject) requestData.getParam(RAW_JSON);
        if (rawJson != null) {
            removeNotRequiredProperties(rawJson);
            inputMetadata.add("payload",rawJson);
        } else {
            // In this branch the payload is recorded as a string, whereas the rawJson branch
            // records it as a JSON object.
            String requestPayload =getPayloadFromRequestBodyAndParams(httpServletRequest,queryString);
            // An empty result, for example when every parameter came from the query string, leaves
            // the payload property out entirely.
            if(StringUtils.isNotBlank(requestPayload)) {
                inputMetadata.addProperty("payload",requestPayload);
            }
        }
        return inputMetadata.toString();
    }

    private static String getPayloadFromRequestBodyAndParams(HttpServletRequest httpServletRequest,String queryString) {
        Gson gson = new Gson();
        Map<String,String[]> paramMap = httpServletRequest.getParameterMap();
        if(paramMap==null) {
            return null;
        }
        // Gson turns the String[] values into arrays, so a=1 plus b sent twice becomes
        // {"a":["1"],"b":["2","3"]}.
        JsonObject json= (JsonObject) JsonParser.parseString(gson.toJson(paramMap));
        if(queryString!=null) {
            // Drops keys that appear in the query string, so only body parameters stay. Only pairs
            // that split into exactly two parts count. With "a=1&b&c=" only a is removed: "b"
            // splits to one part, and "c=" also gives one because split discards trailing empty
            // strings.
            for(String parameter : queryString.split("&")) {
                String[] keyValue=parameter.split("=");
                if(keyValue.length==2) {
                    json.remove(keyValue[0]);
                }
            }
        }
        removeNotRequiredProperties(json);
        return convertJsonToKeyValuePair(json);
    }

    /**
     * Mutates the given object and has no return value. Missing keys are ignored.
     */
    public static void removeNotRequiredProperties(JsonObject payload) {
        payload.remove("appID");
        payload.remove("serviceID");
        payload.remove("channel");
    }

    /**
     * Joins entries as key=value with '&', without URL-encoding. A JSON array gives one key=value
     * pair per element, so ["1"] gives 1 and a parameter sent twice appears twice.
     */
    public static String convertJsonToKeyValuePair(final JsonObject json) {
        final StringBuilder keyValueString = new StringBuilder();
        for (final Map.Entry<String, JsonElement> entry:json.entrySet()) {
            final Iterable<JsonElement> values = entry.getValue().isJsonArray()
                    ? entry.getValue().getAsJsonArray() : Collections.singletonList(entry.getValue());
            for (final JsonElement value : values) {
                if(keyValueString.length()>0){
                    keyValueString.append("&");
                }
                // Gson's getAsString throws for values that are not primitives, such as nested
                // objects or JSON null.
                keyValueString.append(entry.getKey()).append("=").append(value.getAsString());
            }
        }
        return keyValueString.toString();
    }

    public static void writeDataToFile(String dataToWrite, String filePath, String extension) throws IOException {
        File file = MiddlewareIOUtils.getFileForFileNameAndExtension(filePath, extension);
        // The first recording for a path wins; later requests that map to the same file leave it
        // unchanged.
        if (file.exists()) {
            LOGGER.D().debugLog(Logger.T, "Request already recorded, so skipping writing to file");
            return;
        }
        file.createNewFile();
        LOGGER.D().debugLog(Logger.T, "Writing data to file {}", file.getPath());
        FileUtils.writeStringToFile(file, dataToWrite.toString());
    }

    public static String recordRequestAndReturnFilePath(ServletRequest request) throws IOException {

        RequestData requestData = (RequestData) request.getAttribute("requestdata");
        String requestDataToRecord= prepareRequest(request, requestData);
        // String.hashCode can be negative, giving a leading minus sign in the path. Two different
        // records with equal hashes share a path, and the later one is skipped.
        String hashCode = String.valueOf(requestDataToRecord.hashCode());
        String filePath = getRecordFolderPathByRequestData(requestData, hashCode);
        // The hash comes from the compact string, while the file gets the pretty-printed form, so
        // formatting does not affect the path.
        writeDataToFile(JsonUtil.getPrettyJsonIfValid(requestDataToRecord), filePath, "_inputs.json");
        return filePath;
    }

    public static String getFileNameToWriteRequestAndResponse(String hashCode, RequestData requestData, StringBuilder serviceIdOrObjectID) {
        // Sanitizes both parts and joins them with underscores; appId "app", id "svc" and hash
        // "123" give app_svc_123 if sanitizing leaves them unchanged.
        return MiddlewareIOUtils.sanitizeFolderName(requestData.getAppId()) + "_" + MiddlewareIOUtils.sanitizeFolderName(serviceIdOrObjectID.toString()) + "_" + hashCode;
    }

    /**
     * With a service id the result is <location>/RecordedFiles/app/svc/app_svc_h/app_svc_h.
     * Without one, objectID "obj" and method "get" give
     * .../app/obj/get/app_obj_get_h/app_obj_get_h. Without an object id either, the path is
     * .../app/get/app_get_h/app_get_h.
     */
    public static String getRecordFolderPathByRequestData(RequestData requestData, String hashCode) {
        StringBuilder serviceIdOrObjectID = new StringBuilder();
        StringBuilder folderPath = new StringBuilder();
        folderPath.append(getRecordFileLocation());
        folderPath.append(File.separatorChar).append(MiddlewareIOUtils.sanitizeFolderName(requestData.getAppId())).append(File.separatorChar);
        if (StringUtils.isNotBlank(requestData.getServiceId())) {
            folderPath.append(MiddlewareIOUtils.sanitizeFolderName(requestData.getServiceId()));
            serviceIdOrObjectID.append(requestData.getServiceId());
        } else {
            if (requestData.getParam("objectID") != null) {
                // A non-String objectID throws ClassCastException here.
                String objectId = (String) requestData.getParam("objectID");
                objectId = MiddlewareIOUtils.sanitizeFolderName(objectId);
                folderPath.append(objectId).append(File.separatorChar);
                serviceIdOrObjectID.append(objectId).append("_");
            }
            folderPath.append(requestData.getRequestedMethod());
            serviceIdOrObjectID.append(requestData.getRequestedMethod());
        }
        folderPath.append(File.separatorChar).append(getFileNameToWriteRequestAndResponse(hashCode, requestData, serviceIdOrObjectID)).append(File.separatorChar).append(getFileNameToWriteRequestAndResponse(hashCode, requestData, serviceIdOrObjectID));
        return folderPath.toString();
    }

    public static HttpServletResponse createRecordingResponseWrapper(HttpServletRequest request, HttpServletResponse response) {
        // Unboxing to the primitive boolean throws NullPointerException if the config value is
        // null.
        boolean isRecordingEnabled = ServerProperties.RECORD_SERVICES.getFromConfig();
        // When recording is off, the original response is returned untouched and no attribute is
        // set.
        if (isRecordingEnabled) {
            LOGGER.D().debugLog(Logger.T, "Recording is enabled, so creating the recording response wrapper.");
            RecordingDetails recordingDetails = new RecordingDetails();
            RequestUtils.setAttribute(request, RECORDING_DETAILS, recordingDetails);
            // The wrapper and the request attribute hold the same RecordingDetails instance, so
            // data the wrapper stores can be read back through the request.
            return new RecordingResponseWrapper(response, recordingDetails);
        }
        return response;
    }

    private static String getRecordFileLocation() {
        // A blank configured location falls back to the user.home value from ConfigUtility.
        String folderLocation = ServerProperties.RECORD_FILE_LOCATION.getFromConfig();
        if (StringUtils.isBlank(folderLocation)) {
            folderLocation = ConfigUtility.getProperty("user.home");
        }
        // For example, "/data" becomes /data/RecordedFiles on a system using '/' as the separator.
        return folderLocation + File.separatorChar + "RecordedFiles";
    }
}

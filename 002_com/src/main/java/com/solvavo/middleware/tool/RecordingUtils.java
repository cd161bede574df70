/*
 * Records an incoming servlet request as a JSON file on disk, and sets up response capture when
 * recording is turned on. recordRequestAndReturnFilePath ties the steps together. prepareRequest
 * builds a JSON document holding the method, URI, query string and payload, and the String hash of
 * that text becomes part of the name. getRecordFolderPathByRequestData then builds a path under
 * the configured recording location, and writeDataToFile writes the text after it passes through
 * JsonUtil.getPrettyJsonIfValid. createRecordingResponseWrapper stands apart: it stores one
 * RecordingDetails on the request and hands the same instance to the response wrapper, so both
 * share it.
 */
package com.solvavo.middleware.tool;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.jsonpath.JsonUtil;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.response.RecordingResponseWrapper;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RecordingUtils {

  private RecordingUtils() {}

  private static final Logger LOGGER = LogManager.getLogger(RecordingUtils.class);
  
  /**
   * Key of the request-data parameter holding the body already parsed as a JsonObject; when
   * present it is recorded as a nested object instead of a key=value string.
   */
  public static final String RAW_JSON = "rawJson";

  /**
   * Request attribute name under which createRecordingResponseWrapper stores the RecordingDetails
   * that the wrapper fills.
   */
  public static final String RECORDING_DETAILS = "RECORDING_DETAILS";

  /**
   * The servlet request must be an HttpServletRequest, since it is cast without a check; the
   * returned value is the JSON text that gets hashed and recorded.
   */
  public static String prepareRequest(ServletRequest request, RequestData requestData) {
    HttpServletRequest httpServletRequest = (HttpServletRequest) request;
    JsonObject inputMetadata = new JsonObject();

    /*
     * { "testMetadata" :{ "httpMethod" : "test method", "requestURL" : "url", "queryString" : "" },
     * "payload" :"payload" }
     */
    // add the test metadata to the json
    JsonObject testMetadata = new JsonObject();
    testMetadata.addProperty(RecordingConstants.RECORD_REQUEST_METHOD,
        httpServletRequest.getMethod());
    testMetadata.addProperty(RecordingConstants.RECORD_REQUEST_URL,
        httpServletRequest.getRequestURI());
    String queryString = httpServletRequest.getQueryString();
    // With no query string the key is left out entirely rather than stored as null.
    if (queryString != null) {
      testMetadata.addProperty(RecordingConstants.RECORD_QUERY_STRING, queryString);
    }
    inputMetadata.add(RecordingConstants.RECORD_METADATA_STRING, testMetadata);

    // A non-null rawJson value must be a JsonObject or the cast throws ClassCastException; null
    // falls through to the form-parameter path.
    JsonObject paramsStr = (JsonObject) requestData.getParam(RAW_JSON);
    if (paramsStr != null) {
      removeNotRequiredProperties(paramsStr);
      inputMetadata.add(RecordingConstants.RECORD_PAYLOAD, paramsStr);
    } else {
      // convert the request parameters to a key=value string.
      String requestPayload = getPayloadFromRequestBodyAndParams(httpServletRequest, queryString);
      // A null or blank payload, for example a GET whose parameters all came from the query
      // string, leaves the payload key out.
      if (StringUtils.isNotBlank(requestPayload)) {
        inputMetadata.addProperty(RecordingConstants.RECORD_PAYLOAD, requestPayload);
      }
    }
    return inputMetadata.toString();
  }

  /**
   * Builds the form payload from the parameter map minus the parameters also named in the query
   * string, so the payload does not repeat what testMetadata already holds.
   */
  private static String getPayloadFromRequestBodyAndParams(HttpServletRequest httpServletRequest,
                                                           String queryString) {
    
    Gson gson = new Gson();
    Map<String, String> paramMap = httpServletRequest.getParameterMap();

    if (paramMap == null) {
      return null;
    }
    // The parameter map goes through a Gson round trip into a JsonObject, so the removal and the
    // conversion below can work on JSON members.
    JsonObject json = (JsonObject) new JsonParser().parse(gson.toJson(paramMap));
    if (queryString != null) {
      // remove queryString params from payload to write to file
      for (String parameter : queryString.split("&")) {
        String[] keyValue = parameter.split("=");
        // Only pairs that split into exactly two parts are removed: "a=1" drops key a, but "a",
        // "a=" (which splits to one part) and "a=b=c" leave their keys in the payload. Keys are
        // matched as written in the raw query string.
        if (keyValue.length == 2) {
          json.remove(keyValue[0]);
        }
      }
    }
    removeNotRequiredProperties(json);
    return convertJsonToKeyValuePair(json);
  }

  /**
   * Strips these members in place so they never reach the recorded payload; removing an absent
   * member does nothing.
   */
  public static void removeNotRequiredProperties(JsonObject payload) {
    payload.remove("appID");
    payload.remove("serviceID");
    payload.remove("channel");
  }

  public static String convertJsonToKeyValuePair(JsonObject json) {
    // For {"a":["1","2"],"b":"x"} this yields "a=1&a=2&b=x"; an ampersand goes only between pairs,
    // an empty object gives an empty string, and values are not URL-encoded.
    StringBuilder keyValueString = new StringBuilder();
    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
      // A JSON array gives one key=value pair per element, so a parameter sent twice appears
      // twice.
      Iterable<JsonElement> values;
      if (entry.getValue().isJsonArray()) {
        values = entry.getValue().getAsJsonArray();
      } else {
        values = Collections.singletonList(entry.getValue());
      }
      for (JsonElement value : values) {
        if (keyValueString.length() > 0) {
          keyValueString.append("&");
        }
        keyValueString.append(entry.getKey()).append("=").append(value.getAsString());
      }
    }
    return keyValueString.toString();
  }

  /**
   * Writes only when no file exists yet for this path and extension, so the first recording under
   * a name is kept and later requests with the same text are skipped, not overwritten.
   */
  public static void writeDataToFile(String dataToWrite, String filePath, String extension)
      throws IOException {
    File file = MiddlewareIOUtils.getFileForFileNameAndExtension(filePath, extension);
    if (file.exists()) {
      LOGGER.debug("Request already recorded, so skipping writing to file");
      return;
    }
    file.createNewFile();
    LOGGER.debug("Writing data to file {}", file.getPath());
    // writeStringToFile without a charset argument uses the platform default encoding.
    FileUtils.writeStringToFile(file, dataToWrite.toString());
  }

  /**
   * The RequestData must already be set on the request as the "requestdata" attribute. The
   * returned path has no extension; the request file is located by passing it together with
   * RECORD_REQUEST_DATA_FILE_EXTENSION.
   */
  public static String recordRequestAndReturnFilePath(ServletRequest request) throws IOException {
    RequestData requestData = (RequestData) request.getAttribute("requestdata");
    String requestDataToRecord = RecordingUtils.prepareRequest(request, requestData);
    // Equal JSON text gives an equal hash and so the same path, which is what lets writeDataToFile
    // skip repeats; the hash may be negative, e.g. "-1543", and keeps its minus sign in the name.
    String hashCode = String.valueOf(requestDataToRecord.hashCode());
    String filePath = RecordingUtils.getRecordFolderPathByRequestData(requestData, hashCode);
    RecordingUtils.writeDataToFile(JsonUtil.getPrettyJsonIfValid(requestDataToRecord), filePath,
        RecordingConstants.RECORD_REQUEST_DATA_FILE_EXTENSION);
    return filePath;
  }

  public static String getFileNameToWriteRequestAndResponse(String hashCode,
                                                            RequestData requestData,
                                                            StringBuilder serviceIdOrObjectID) {

    // Joins the sanitized appId, the sanitized service or object part and the hash with
    // underscores, e.g. app, svc and 42 give app_svc_42 when sanitizing leaves them unchanged.
    String fileName =
        MiddlewareUtils.sanitizeFolderName(requestData.getAppId()) + "_" + MiddlewareUtils
            .sanitizeFolderName(serviceIdOrObjectID.toString()) + "_" + hashCode;
    return fileName;
  }

  /**
   * Builds location/appId/, then either serviceId or [objectID/]method, then the same file name
   * twice: once as a folder and once as the base name of the file.
   */
  public static String getRecordFolderPathByRequestData(RequestData requestData,
                                                        String hashCode) {

    StringBuilder serviceIdOrObjectID = new StringBuilder();

    // path to store the request and respose files.
    StringBuilder folderPath = new StringBuilder();
    folderPath.append(getRecordFileLocation());
    folderPath.append(File.separatorChar);
    // sanitize app id
    folderPath.append(MiddlewareUtils.sanitizeFolderName(requestData.getAppId()));
    folderPath.append(File.separatorChar);

    // check for serviceid and objectid based on the service category we need to include either of
    // the folder in the path
    if (StringUtils.isNotBlank(requestData.getServiceId())) {
      // sanitize service id
      folderPath.append(MiddlewareUtils.sanitizeFolderName(requestData.getServiceId()));
      // The raw serviceId goes into the name part here; getFileNameToWriteRequestAndResponse
      // sanitizes it later.
      serviceIdOrObjectID.append(requestData.getServiceId());
    } else {
      if (requestData.getParam("objectID") != null) {
        // objectID must be a String or this cast throws.
        String objectId = (String) requestData.getParam("objectID");

        // sanitize object id
        objectId = MiddlewareUtils.sanitizeFolderName(objectId);
        folderPath.append(objectId);
        folderPath.append(File.separatorChar);
        serviceIdOrObjectID.append(objectId);
        serviceIdOrObjectID.append("_");
      }
      // The method is appended to the folder path unsanitized; the name part built from it is
      // sanitized later as a whole.
      folderPath.append(requestData.getRequestedMethod());
      serviceIdOrObjectID.append(requestData.getRequestedMethod());
    }
    // add the filename for request and response
    folderPath.append(File.separatorChar);


    // With appId app, serviceId svc and hash 42 the result is
    // location/app/svc/app_svc_42/app_svc_42. With no serviceId, objectID obj and method get it is
    // location/app/obj/get/app_obj_get_42/app_obj_get_42, assuming sanitizing leaves these names
    // unchanged.
    folderPath.append(getFileNameToWriteRequestAndResponse(hashCode, requestData,
        serviceIdOrObjectID));
    folderPath.append(File.separatorChar);
    folderPath.append(getFileNameToWriteRequestAndResponse(hashCode, requestData,
        serviceIdOrObjectID));
    return folderPath.toString();

  }


  /**
   * RECORD_SERVICES is unboxed from a Boolean, so it must be set to a non-null Boolean or this
   * throws. When enabled, the request attribute and the wrapper hold the same RecordingDetails, so
   * later code can read what the wrapper captured. When disabled, the original response comes back
   * and no attribute is set.
   */
  public static HttpServletResponse createRecordingResponseWrapper(HttpServletRequest request, HttpServletResponse response) {

    // create the custom response wrapper inorder to capture the response status and the output
    // stream.
    boolean isRecordingEnabled = (Boolean) ServerProperties.RECORD_SERVICES.getFromConfig();
    if (isRecordingEnabled) {
      LOGGER.debug("Recording is enabled, so creating the recording response wrapper.");
      RecordingDetails recordingDetails = new RecordingDetails();
      RequestUtils.setAttribute(request, RECORDING_DETAILS, recordingDetails);
      return new RecordingResponseWrapper(response, recordingDetails);
    } else {
      return response;
    }
  }

  private static String getRecordFileLocation() {

    String folderLocation = (String) ServerProperties.RECORD_FILE_LOCATION.getFromConfig();
    // A blank configured location falls back to user.home from ConfigUtility; RECORD_FOLDER_NAME
    // is always appended as a subfolder.
    if (StringUtils.isBlank(folderLocation)) {
      folderLocation = ConfigUtility.getProperty("user.home");
    }
    return folderLocation + File.separatorChar + RecordingConstants.RECORD_FOLDER_NAME;
  }

}

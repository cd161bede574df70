package com.solvavo.middleware.datasourcelogs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.EventDetail;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.event.impl.HttpRequestEventImpl;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Utility class for diagnostic logging of data source events and device request/response data.
 */
public class DiagnosticLogService {
    private static final Logger LOGGER = Logger.getLogger(DiagnosticLogService.class);

    /**
     * The following are helper methods
     * It saves meta data into NDC
     * 
     * @param key
     * @param value
     */
    public static void saveLogMetaIntoNDC(String key, String value) {
        // The value lands in the log4j2 thread context of the calling thread only, so it stays
        // attached to every later log line on that thread until removed or overwritten under the
        // same key.
        ThreadContext.put(key, value);
    }

    /**
     * Logs the details of the given event as json, skipping HTTP request event details.
     * 
     * @param event
     */
    public static void logEvent(DataAdapterEvent event) {

        Map<String, EventDetail> eventDetails = event.getEventDetails();
        Map<String, String> evenDetailsInString = new HashMap<String, String>();
        for (Map.Entry<String, EventDetail> eventDetail : eventDetails.entrySet()) {
            // HTTP request event details are left out of the logged map; all other details are
            // serialized to json and stored by their original key.
            if (!(eventDetail.getValue() instanceof HttpRequestEventImpl)) {
            JsonElement evenDetailInJson = eventDetail.getValue().toJson();
            evenDetailsInString.put(eventDetail.getKey(), PayloadParserUtil.getEntryValueBasedOnType(evenDetailInJson));
            }
        }
        // An event with no details, or with only HTTP request details, still logs an empty json
        // object "{}".
        LogDataSourceData.log(new Gson().toJson(evenDetailsInString));
    }

    /**
     * Used to log DeviceRequestData together with the request body size.
     * 
     * @param deviceRequestData
     *            the DeviceRequestData
     */
    public static void logDeviceRequestData(DeviceRequestData deviceRequestData) {
        Map<String, String> mapMessage = new HashMap<String, String>();
        // Both entries come from the same bean, so the bean must be non null and its body must
        // already be set, or the length call throws.
        mapMessage.put("payload", new Gson().toJson(deviceRequestData));
        // requestSize is the length of the body string in characters, not its encoded byte count;
        // a body of "abc" gives "3".
        mapMessage.put("requestSize", Integer.toString(deviceRequestData.getBody().length()));
        LogDeviceRequestData.log(mapMessage);
    }

    /**
     * Helper method to convert the Object to json.
     * <p>
     * This is a safe call for trace logs. Returns null in case of any exception instead of failing the caller
     * 
     * @param responseObj
     *            the responseObj
     * @return the JsonObject represenatation of the given Object | null in case of any exception or the
     *         given object isn't a JsonObject
     */
    public static JsonObject convertToJSONQuietly(Object responseObj) {
        try {
            // A string is parsed, so a json array or primitive string fails getAsJsonObject and
            // falls into the catch, giving null.
            if (responseObj instanceof String) {
                return new JsonParser().parse((String) responseObj).getAsJsonObject();
            } else if (!(responseObj instanceof JsonObject)) {
                // Any other type, including null, returns null without being logged as an error.
                return null;
            } else {
                return (JsonObject) responseObj;
            }
        } catch (Exception ex) {
            LOGGER.error("Exception while parsing object to json" + ex.getMessage());
        }
        return null;
    }

    /**
     * Log the device response data.
     * 
     * @param deviceResponseData
     *            the deviceResponseData
     */
    public static void logDeviceResponseData(DeviceResponseData deviceResponseData) {
        LogDeviceResponseData.buildAndLog(deviceResponseData);
    }

    /**
     * Sets the common diagnostic context information.
     * <p>
     * Following information is added into the diagnostic context
     * <ul>
     * <li>requestID</li>
     * <li>httpMethod</li>
     * <li>deviceID</li>
     * </ul>
     * 
     * @param httpServletRequest
     *            the request
     * @param isRequestPassthrough
     *            true if the request is a passthrough request
     */
    public static void setDiagnosticContextInfo(HttpServletRequest httpServletRequest, boolean isRequestPassthrough) {
        // Reuse the request id already present in the diagnostic context, if any.
        String requestID = StringUtils.isNotBlank(DiagnosticContext.getRequestId()) ? DiagnosticContext.getRequestId()
                : MiddlewareUtils.getRequestId(httpServletRequest);

        // requestID is stored first and reused from the context when present, so several calls on
        // one thread keep a single id.
        saveLogMetaIntoNDC("requestID", requestID);
        saveLogMetaIntoNDC("httpMethod", httpServletRequest.getMethod());
        saveLogMetaIntoNDC("deviceID", MiddlewareUtils.getDeviceID(httpServletRequest, isRequestPassthrough));
    }

    /**
     * Adds the headers to the device response log bean.
     * 
     * @param request
     *            the HttpServletRequest from which the device response data is read
     * @param headers
     *            the headers
     */
    public static void addResponseHeadersLogBean(HttpServletRequest request, Map<String, String> headers) {
        try {
            // The cast and the null bean are both caught below; headers are then dropped silently
            // apart from the error log line.
            DeviceResponseData deviceResponseData = (DeviceResponseData) request.getAttribute("DeviceResLogBean");
            deviceResponseData.getHeaders().putAll(headers);
        } catch (Exception ex) {
            LOGGER.error("Exception while adding headers to device reponse log bean" + ex.getMessage());
        }
    }

    /**
     * This function returns true if trace logs are enabled
     * 
     * @return boolean true if trace logs are enabled, else false
     */
    public static boolean isTraceLogsEnabled() {
        // Trace logging is tied to the device request logger level, not the response one, so the
        // two can differ.
        return LogDeviceRequestData.isLogDeviceRequestDataEnabled();
    }

    /**
     * Initializes the DeviceRequestData and DeviceResponseData objects.
     * 
     * @param request
     *            the HttpServleRequest to be recorded in the DeviceRequestResponseLogBeans
     */
    public static void initDeviceRequestResponseLogBean(ServletRequest request) {
        LOGGER.debug("Inside setDeviceRequestResponseLogBean method");
        // Existing beans are kept, so calling this twice for one request never discards data
        // already recorded in them.
        if (request.getAttribute("DeviceReqLogBean") == null) {
            LOGGER.debug("Device request log bean is empty; adding a new bean");
            request.setAttribute("DeviceReqLogBean", new DeviceRequestData());
        }
        if (request.getAttribute("DeviceResLogBean") == null) {
            LOGGER.debug("Device response log bean is empty; adding a new bean");
            request.setAttribute("DeviceResLogBean", new DeviceResponseData());
        }
        LOGGER.debug("Exiting setDeviceRequestResponseLogBean method");
    }
}

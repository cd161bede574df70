/*
 * Attaches diagnostic data to the current request and thread. Request ID, HTTP method and device
 * ID go into the log4j ThreadContext. Per-request device request and response log beans are stored
 * as servlet request attributes, and their contents are passed to the device request and response
 * handlers for logging. Data adapter events are flattened into a map of strings and written as one
 * JSON object. The JSON-conversion and header helpers catch and log their own exceptions instead
 * of propagating them.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.EventDetail;
import com.solvavo.middleware.event.impl.HttpRequestEventImpl;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

public final class DiagnosticLogService {

  private static final Logger LOGGER = Logger.getLogger(DiagnosticLogService.class);

  /**
   * Values go into the log4j thread context map of the current thread, so they appear in its log
   * lines until replaced or cleared.
   */
  public static void saveLogMetaIntoNDC(String key, String value) {
    ThreadContext.put(key, value);
  }

  public static void logDeviceRequestData(DeviceRequestData deviceRequestData) {
    LogDeviceRequestDataHandler.buildAndLog(deviceRequestData);
  }

  public static void logDeviceResponseData(DeviceResponseData deviceResponseData) {
    LogDeviceResponseDataHandler.buildAndLog(deviceResponseData);
  }

  public static void setDiagnosticContextInfo(HttpServletRequest httpServletRequest, boolean isRequestPassThrough) {

    // An ID already present in DiagnosticContext wins; only a blank one falls back to the ID
    // derived from the servlet request.
    String requestID = StringUtils.isNotBlank(DiagnosticContext.getRequestId()) ? DiagnosticContext.getRequestId() :
            RequestUtils.getRequestId(httpServletRequest);
    saveLogMetaIntoNDC("requestID", requestID);
    saveLogMetaIntoNDC("httpMethod", httpServletRequest.getMethod());
    saveLogMetaIntoNDC("deviceID", MetricsUtils.getDeviceID(httpServletRequest, isRequestPassThrough));
  }

  public static void initDeviceRequestResponseLogBean(ServletRequest request) {
    LOGGER.D().debugLog(Logger.T, "Inside setDeviceRequestResponseLogBean method");

    // Each bean is created only when absent, so calling this again for the same request keeps any
    // bean already filled in.
    if (request.getAttribute("DeviceReqLogBean") == null) {
      LOGGER.D().debugLog(Logger.T, "Device request log bean is empty; adding a new bean");
      DeviceRequestData deviceRequestData = new DeviceRequestData();
      request.setAttribute("DeviceReqLogBean", deviceRequestData);
    }
    if (request.getAttribute("DeviceResLogBean") == null) {
      LOGGER.D().debugLog(Logger.T, "Device response log bean is empty; adding a new bean");
      DeviceResponseData deviceResponseData = new DeviceResponseData();
      request.setAttribute("DeviceResLogBean", deviceResponseData);
    }
    LOGGER.D().debugLog(Logger.T, "Exiting setDeviceRequestResponseLogBean method");
  }

  private DiagnosticLogService() {
  }

	public static JsonObject convertToJSONQuietly(Object responseObj) {
		try {
			// A string is parsed and must be a JSON object; a malformed string or a non-object
			// such as an array throws, is logged, and yields null. A JsonObject is returned as is,
			// and any other type gives null.
			if (responseObj instanceof String)
				return new JsonParser().parse((String) responseObj)
						.getAsJsonObject();
			else
				return !(responseObj instanceof JsonObject) ? null
						: (JsonObject) responseObj;
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "Exception while parsing object to json" + ex.getMessage());
		}
		return null;
	}

	public static void addResponseHeadersLogBean(HttpServletRequest request,
			Map<String, String> headers) {
		// Fails if the response bean was never initialized; the exception is logged and the
		// headers are dropped. putAll overwrites values for header names already present.
		try {
			((DeviceResponseData) request.getAttribute("DeviceResLogBean"))
					.getHeaders().putAll(headers);
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "Exception while adding headers to device reponse log bean" + ex.getMessage());
		}
	}

	public static void logEvent(DataAdapterEvent event) {

		Map<String, EventDetail> eventDetails = event.getEventDetails();
		Map<String, String> evenDetailsInString = new HashMap<String, String>();

		for (Map.Entry<String, EventDetail> eventDetail : eventDetails.entrySet()) {

			// HTTP request event details are left out; every other detail is converted to JSON and
			// then stored as a string under its key.
			if (!(eventDetail.getValue() instanceof HttpRequestEventImpl)) {
				JsonElement evenDetailInJson = eventDetail.getValue().toJson();
				evenDetailsInString.put(
						eventDetail.getKey(),
						PayloadParserUtil
								.getEntryValueBasedOnType(evenDetailInJson));
			}
		}

		// Keys come from a HashMap, so their order in the logged JSON is not fixed.
		LogDataSourceData.log(new Gson().toJson(evenDetailsInString));
	}
}

/*
 * Static entry points for device request and response diagnostics. They put request metadata into
 * the log4j ThreadContext, hand request and response beans to their logging handlers, and attach
 * empty log beans to the servlet request. They also convert response objects to Gson JsonObjects
 * without throwing.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class DiagnosticLogService {

	private static final Logger LOGGER = LogManager.getLogger(DiagnosticLogService.class);

	public static void saveLogMetaIntoNDC(String key, String value) {
		ThreadContext.put(key, value);
	}

	public static void logDeviceRequestData(DeviceRequestData deviceRequestData) {
		LogDeviceRequestDataHandler.buildAndLog(deviceRequestData);
	}

	/**
	 * A String is parsed and must hold a JSON object; any other type gives null. A parse failure
	 * or a non-object JSON value such as "[1]" is logged and also gives null.
	 */
	public static JsonObject convertToJSONQuietly(Object responseObj) {
		try {
			if (responseObj instanceof String) {
				return new JsonParser().parse((String) responseObj).getAsJsonObject();
			} else if (responseObj instanceof JsonObject) {
				return (JsonObject) responseObj;

			} else {
				return null;
			}
		} catch (Exception ex) {
			LOGGER.error("Exception while parsing object to json {}", ex.getMessage());
			return null;
		}
	}

	public static void logDeviceResponseData(DeviceResponseData deviceResponseData) {
		LogDeviceResponseDataHandler.buildAndLog(deviceResponseData);
	}

	public static void setDiagnosticContextInfo(HttpServletRequest httpServletRequest, boolean isRequestPassthrough) {
		// A request ID already in the DiagnosticContext wins, so every log line of one request
		// shares it. Only a blank one falls back to an ID taken from the servlet request.
		String requestID = StringUtils.isNotBlank(DiagnosticContext.getRequestId()) ? DiagnosticContext.getRequestId() : MiddlewareUtils.getRequestId(httpServletRequest);
		DiagnosticLogService.saveLogMetaIntoNDC("requestID", requestID);
		DiagnosticLogService.saveLogMetaIntoNDC("httpMethod", httpServletRequest.getMethod());
		DiagnosticLogService.saveLogMetaIntoNDC("deviceID", MiddlewareUtils.getDeviceID(httpServletRequest, isRequestPassthrough));
	}

	/**
	 * Tied to the request logger's debug level, so both handlers add day keys only when request
	 * debug logging is on, whatever the response logger's level.
	 */
	public static boolean isTraceLogsEnabled() {
		return LogDeviceRequestData.isLogDeviceRequestDataEnabled();
	}

	/**
	 * Each bean is created only when its attribute is absent, so repeated calls keep the beans
	 * already on the request.
	 */
	public static void initDeviceRequestResponseLogBean(ServletRequest request) {
		LOGGER.debug("Inside setDeviceRequestResponseLogBean method");

		if ((request.getAttribute("DeviceReqLogBean")) == null) {
			LOGGER.debug("Device request log bean is empty; adding a new bean");
			request.setAttribute("DeviceReqLogBean", new DeviceRequestData());
		}

		if ((request.getAttribute("DeviceResLogBean")) == null) {
			LOGGER.debug("Device response log bean is empty; adding a new bean");
			request.setAttribute("DeviceResLogBean", new DeviceResponseData());
		}
		LOGGER.debug("Exiting setDeviceRequestResponseLogBean method");
	}
}

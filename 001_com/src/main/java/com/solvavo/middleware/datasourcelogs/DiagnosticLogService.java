/*
 * Static helpers for request diagnostics: setDiagnosticContextInfo puts the request id, HTTP
 * method and device id into the log4j2 ThreadContext, and logEvent writes an adapter event's
 * details as one JSON string. The device log beans are request attributes that
 * initDeviceRequestResponseLogBean creates and the header method then reads.
 * initDeviceRequestResponseLogBean must run before addResponseHeadersLogBean, which otherwise
 * finds no bean and only logs an error.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.EventDetail;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.config.DevicePayloadLogger;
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
 * This class provides methods to log diagnostic events.
 */
public class DiagnosticLogService {

	private static final Logger LOGGER = Logger
			.getLogger(DiagnosticLogService.class);

	public static void saveLogMetaIntoNDC(String key, String value) {
		ThreadContext.put(key, value);
	}

	public static void logEvent(DataAdapterEvent event) {

		Map<String, EventDetail> eventDetails = event.getEventDetails();
		Map<String, String> evenDetailsInString = new HashMap<String, String>();

		for (Map.Entry<String, EventDetail> eventDetail : eventDetails.entrySet()) {

			// HTTP request details are left out of the event log; every other detail is turned to
			// JSON and then to a string with PayloadParserUtil.
			if (!(eventDetail.getValue() instanceof HttpRequestEventImpl)) {
				JsonElement evenDetailInJson = eventDetail.getValue().toJson();
				evenDetailsInString.put(
						eventDetail.getKey(),
						PayloadParserUtil
								.getEntryValueBasedOnType(evenDetailInJson));
			}
		}

		LogDataSourceData.log(new Gson().toJson(evenDetailsInString));
	}

	public static void logDeviceRequestData(DeviceRequestData deviceRequestData) {
		Map<String, String> mapMessage = new HashMap<String, String>();
		mapMessage.put("payload", new Gson().toJson(deviceRequestData));
		// requestSize counts the characters of the raw body, not of the serialized payload.
		mapMessage.put("requestSize", Integer.toString(deviceRequestData
				.getBody().length()));
		DevicePayloadLogger.log("Device Request URL : %s",
				deviceRequestData.getRequestUrl());
		DevicePayloadLogger.log("Device Payload Query Parameters : %s",
				deviceRequestData.getQueryParams());
		DevicePayloadLogger.log("Device Payload Raw Request Body : %s",
				deviceRequestData.getBody());
		DevicePayloadLogger.log("Device Payload Request Headers : %s",
				deviceRequestData.getHeaders());
		LogDeviceRequestData.log(mapMessage);
	}

	public static JsonObject convertToJSONQuietly(Object responseObj) {
		// A String is parsed and must hold a JSON object, a JsonObject is returned as is, and any
		// other type gives null; text such as "[1]" makes getAsJsonObject throw, which is logged
		// and turns into null.
		try {
			if (responseObj instanceof String)
				return new JsonParser().parse((String) responseObj)
						.getAsJsonObject();
			else
				return !(responseObj instanceof JsonObject) ? null
						: (JsonObject) responseObj;
		} catch (Exception ex) {
			LOGGER.error("Exception while parsing object to json"
					+ ex.getMessage());
		}
		return null;
	}

	public static void logDeviceResponseData(
			DeviceResponseData deviceResponseData) {
		LogDeviceResponseData.buildAndLog(deviceResponseData);
	}

	/*
	 * This method is used to populate Diagnostic context with the API level
	 * information such as ReqId, httpMeth, DeviceId
	 */
	public static void setDiagnosticContextInfo(HttpServletRequest httpServletRequest,
			boolean isRequestPassthrough) {
		// A request id already in DiagnosticContext is kept, so the ThreadContext and other
		// diagnostics share one id; only a blank one is replaced by the id read from the request.
		String requestID = StringUtils.isNotBlank(DiagnosticContext
				.getRequestId()) ? DiagnosticContext.getRequestId()
				: MiddlewareUtils.getRequestId(httpServletRequest);
		DiagnosticLogService.saveLogMetaIntoNDC("requestID", requestID);
		DiagnosticLogService.saveLogMetaIntoNDC("httpMethod",
				httpServletRequest.getMethod());
		DiagnosticLogService.saveLogMetaIntoNDC("deviceID",
				MiddlewareUtils.getDeviceID(httpServletRequest, isRequestPassthrough));
	}

	public static void addResponseHeadersLogBean(HttpServletRequest request,
			Map<String, String> headers) {
		// The given headers are merged in with putAll, so a header already on the bean with the
		// same name is overwritten; a missing bean raises NullPointerException, which is caught
		// here.
		try {
			((DeviceResponseData) request.getAttribute("DeviceResLogBean"))
					.getHeaders().putAll(headers);
		} catch (Exception ex) {
			LOGGER.error("Exception while adding headers to device reponse log bean"
					+ ex.getMessage());
		}
	}

	public static boolean isTraceLogsEnabled() {
		return LogDeviceRequestData.isLogDeviceRequestDataEnabled();
	}

	public static void initDeviceRequestResponseLogBean(ServletRequest request) {
		LOGGER.debug("Inside setDeviceRequestResponseLogBean method");
		// Each bean is created only when absent, so calling this twice for one request keeps the
		// beans and the data already gathered in them.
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

/*
 * Fills the log4j thread context with per-request diagnostic fields and hands device request and
 * response beans to their logging handlers. setDiagnosticContextInfo writes requestID, httpMethod
 * and deviceID into ThreadContext so later log lines on the same thread can carry them.
 * initDeviceRequestResponseLogBean makes sure the servlet request holds the two beans that those
 * handlers later receive.
 */
package com.solvavo.middleware.datasourcelogs;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public final class DiagnosticLogService {

    private static final Logger LOGGER = LogManager.getLogger(DiagnosticLogService.class);

    private DiagnosticLogService() {
    }

    /**
     * The value is bound to the current thread only, and an existing entry with the same key is
     * overwritten.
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

    public static void setDiagnosticContextInfo(HttpServletRequest httpServletRequest,
            boolean isRequestPassthrough) {
        String requestID, httpMethod, deviceID;
        // A non-blank id already in DiagnosticContext is reused so both contexts hold the same id;
        // a null, empty or blank one falls back to the id derived from the servlet request.
        if (StringUtils.isNotBlank(DiagnosticContext.getRequestId())) {
            requestID = DiagnosticContext.getRequestId();
        } else {
            requestID = RequestUtils.getRequestId(httpServletRequest);
        }
        saveLogMetaIntoNDC("requestID", requestID);
        httpMethod = httpServletRequest.getMethod();
        saveLogMetaIntoNDC("httpMethod", httpMethod);
        // The passthrough flag is passed to MetricsUtils unchanged and affects only the device id
        // lookup.
        deviceID = MetricsUtils.getDeviceID(httpServletRequest, isRequestPassthrough);
        saveLogMetaIntoNDC("deviceID", deviceID);
    }

    /**
     * Initialize the empty device request & response log bean,i.e., DeviceRequestData and DeviceResponseData
     */
    public static void initDeviceRequestResponseLogBean(ServletRequest request) {
        LOGGER.debug("Inside setDeviceRequestResponseLogBean method");

        // Beans are created only when the attribute is absent, so repeated calls keep the existing
        // bean and any data already recorded in it.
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

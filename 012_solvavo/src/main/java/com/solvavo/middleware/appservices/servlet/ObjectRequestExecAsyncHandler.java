/*
 * Completion callback for object-service requests that runs while ObjectRequestExecutor waits on
 * the "latch" in the shared Context. onSuccess streams the result to the response when it is a
 * stream or a buffered entity. Any other result is printed as text and also recorded for the
 * device payload log, the diagnostic log and a request attribute. Both callbacks report failure by
 * storing a ServletException in slot 0 of the Context's "exception" array. Each counts the latch
 * down once, which lets the waiting thread read that slot.
 */
package com.solvavo.middleware.appservices.servlet;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.request.builder.ObjectServiceResponseData;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.log4j.Logger;

/**
 * Class ObjectRequestExecAsyncHandler.java<br>
 * <p/>
 * <br>Description: Implementation of ObjectRequestExecAsyncHandler for handling success and
 * exceptions
 * <br>
 */

public class ObjectRequestExecAsyncHandler implements AppServicesAsyncHandler<ObjectServiceResponseData> {

    private static final Logger LOGGER = Logger.getLogger(ObjectRequestExecAsyncHandler.class);

    /**
     * Default constructor
     */
    ObjectRequestExecAsyncHandler() {

    }

    /**
     * @see AppServicesAsyncHandler#onSuccess(HttpServletRequest,HttpServletResponse,Object,Context)
     */
    @Override
    public void onSuccess(final HttpServletRequest request, final HttpServletResponse response,
                          ObjectServiceResponseData objectServiceResponseData, final Context context) {
        try {
            // The result may be a BufferedHttpEntity, an InputStream, or any other object printed
            // through its toString.
            Object result = objectServiceResponseData.getResposne();
            String characterEncoding = request.getCharacterEncoding();
            LOGGER.debug("Request character encoding :" + characterEncoding);
            // With no request encoding, UTF-8 is used for the text response.
            if (characterEncoding == null) {
                characterEncoding = "utf-8";
            }

            // A buffered entity is unwrapped to its content stream so that it takes the streaming
            // branch below.
            if (result instanceof BufferedHttpEntity) {
                result = ((BufferedHttpEntity) result).getContent();
            }
            if (result instanceof InputStream) {
                InputStream inputStream = (InputStream) result;
                try {
                    // Bytes are copied as is, with no response encoding set and no payload or
                    // diagnostic logging in this branch. The stream is closed even if the copy
                    // fails.
                    IOUtils.copy(inputStream, response.getOutputStream());
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            } else {
                LOGGER.debug("Setting the response encoding to :" + characterEncoding);
                // This has to come before getWriter, because the servlet API ignores a character
                // encoding set after the writer is obtained.
                response.setCharacterEncoding(characterEncoding);
                response.getWriter().print(result);

                DevicePayloadLogger.log("Device Payload Response Body : %s", result);
                DeviceResponseData deviceResponseData =
                    (DeviceResponseData) request.getAttribute("DeviceResLogBean");
                // The same JSON form goes into the "mw_response_context_data" request attribute
                // and into the device log bean's body.
                JsonObject resultJson = DiagnosticLogService.convertToJSONQuietly(result);
                request.setAttribute("mw_response_context_data", resultJson.toString());
                deviceResponseData.setBody(resultJson);

                DiagnosticLogService.logDeviceResponseData((DeviceResponseData) request.getAttribute("DeviceResLogBean"));
              }
        } catch (Exception e) {
            // The early return still runs the finally block, so the waiting thread is released and
            // then finds this exception.
            DataAccessException dae = new DataAccessException(e);
            ServletException[] exception = (ServletException[]) context.get("exception");
            exception[0] = new ServletException(dae);
            return;
        } finally {
            ((CountDownLatch) context.get("latch")).countDown();
        }
    }

    /**
     * @see AppServicesAsyncHandler#onError(HttpServletRequest,HttpServletResponse,Exception,Context)
     */
    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception e, Context context) {
        // Unlike onSuccess, the error is wrapped directly, without a DataAccessException in
        // between.
        ServletException[] exception = (ServletException[]) context.get("exception");
        exception[0] = new ServletException(e);
        ((CountDownLatch) context.get("latch")).countDown();
    }

}

/*
 * Completes the wait set up by ObjectRequestExecutor. On success it logs the device response and
 * passes it to the payload handler. On failure it stores a ServletException in slot 0 of the
 * "exception" array held in the context. Both callbacks count down the context latch once, which
 * releases the waiting request thread.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.request.builder.ObjectServiceResponseData;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectRequestExecAsyncHandler implements AppServicesAsyncHandler<ObjectServiceResponseData> {

    private static final Logger LOGGER = LogManager.getLogger(ObjectRequestExecAsyncHandler.class);

    /**
     * Package-private; ObjectRequestExecutor holds the one instance as a static field.
     */
    ObjectRequestExecAsyncHandler() {
        super();
    }

    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response,
        ObjectServiceResponseData objectServiceResponseData, Context context) {
        LOGGER.debug("Inside onSuccess. Storing the result into response wrapper.");

        // If either step throws, the error is saved for the waiting thread instead of being
        // propagated from this callback.
        try {
            MiddlewareUtils.logDeviceResponse(request, objectServiceResponseData.getResposne(), true);
            ObjectServiceUtil.addResponseToPayloadHandlerIfExists(request, response,
                objectServiceResponseData.getResposne());

        } catch (Exception e) {

            // Slot 0 is what ObjectRequestExecutor checks and rethrows after its wait ends.
            DataAccessException dae = new DataAccessException(e);
            ServletException[] exception = (ServletException[])context.get("exception");
            exception[0] = new ServletException(dae);

            // The finally block still runs after this return, so the latch is released on the
            // failure path too.
            return;
        } finally {
            context.getLatch().countDown();
        }

    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception e, Context context) {

        // The cast relies on ObjectRequestExecutor.getContext having stored a ServletException[]
        // under "exception".
        ServletException[] exception = (ServletException[])context.get("exception");
        exception[0] = new ServletException(e);
        // Release the latch count down as error occurs.
        context.getLatch().countDown();
    }

}

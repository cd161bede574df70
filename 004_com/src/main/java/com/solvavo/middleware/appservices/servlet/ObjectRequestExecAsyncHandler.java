/*
 * Completes an object-service request that ran asynchronously. On success it logs the device
 * response and adds it to the payload handler; on error it stores a ServletException. Either way
 * it counts down the latch in the shared Context, so the thread blocked in ObjectRequestExecutor
 * can resume. Failures travel back through the one-element ServletException array kept under the
 * "exception" key, which the waiter reads once the latch opens.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.request.builder.ObjectServiceResponseData;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ObjectRequestExecAsyncHandler implements AppServicesAsyncHandler<ObjectServiceResponseData> {
    private static final Logger LOGGER = Logger.getLogger(ObjectRequestExecAsyncHandler.class);

    /**
     * Package-private, so instances can only be created inside this package.
     */
    ObjectRequestExecAsyncHandler() {
    }

    @Override
    public void onSuccess(HttpServletRequest req, HttpServletResponse response, ObjectServiceResponseData result, Context context) {
        Optional<TemnSpan> span = Tracer.createSpan(ObjectRequestExecAsyncHandler.class, "onSuccess");
        LOGGER.D().debugLog(Logger.T, "Inside onSuccess. Storing the result into response wrapper.");
        try {
            MiddlewareUtils.logDeviceResponse(req, result.getResponse(), true);
            ObjectServiceUtil.addResponseToPayloadHandlerIfExists(req, response, result.getResponse());
        } catch (Exception e) {
            // A failure while writing the response is wrapped and put into slot 0 of the shared
            // array instead of being thrown, so the waiting executor rethrows it.
            DataAccessException dae = new DataAccessException(e);
            ServletException[] exception = (ServletException[]) context.get("exception");
            exception[0] = new ServletException(dae);
        } finally {
            // Counted down in finally so the waiter is released even when writing the response
            // fails; otherwise the executor would block until its five-minute wait runs out.
            context.getLatch().countDown();
            Tracer.stopSpan(span);
        }
    }

    @Override
    public void onError(HttpServletRequest req, HttpServletResponse response, Exception e, Context context) {
        Optional<TemnSpan> span = Tracer.createSpan(ObjectRequestExecAsyncHandler.class, "onError");
        // Slot 0 of the array created by the executor receives the error; the waiting thread
        // checks it after the latch opens.
        ServletException[] exception = (ServletException[]) context.get("exception");
        exception[0] = new ServletException(e);
        context.getLatch().countDown();
        Tracer.stopSpan(span);
    }
}

/*
 * Runs an object-service request and blocks the servlet thread until the result is signalled
 * through a shared context. executeRequest takes the parsed request data from the request
 * attribute and attaches the request, the response and that data to its payload metadata. It then
 * passes the metadata to the data's processing strategy, along with a Context that holds a
 * one-slot exception array, a latch and the shared async handler. Afterwards it waits on the latch
 * and rethrows any exception stored in the slot.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.ObjectServiceRequestData;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectRequestExecutor implements RequestExecutor {

    private static final Logger LOGGER = LogManager.getLogger(ObjectRequestExecutor.class);

    private static ObjectRequestExecutor requestExecutor = null;

    /**
     * One handler instance goes into every context built here, so per-request values travel in the
     * context instead.
     */
    private static final ObjectRequestExecAsyncHandler objectRequestAsyncHandler = new ObjectRequestExecAsyncHandler();

    public static ObjectRequestExecutor getInstance() {
        if (null == requestExecutor) {
            requestExecutor = new ObjectRequestExecutor();
        }

        return requestExecutor;
    }

    @Override
    public void executeRequest(HttpServletRequest requestWrapper, HttpServletResponse resp) throws ServletException {
        // The attribute must hold an ObjectServiceRequestData, or the cast fails.
        RequestData requestData = (ObjectServiceRequestData)requestWrapper.getAttribute("requestdata");

        // A one-element array lets code holding the context store an exception that this thread
        // reads after the wait.
        ServletException[] exception = new ServletException[1];
        CountDownLatch latch = new CountDownLatch(1);
        Context context = getContext(requestData, exception, latch);

        try {
            InputPayloadMetadata payloadMetadata = requestData.getInputPayloadMetadata();
            payloadMetadata.setHttpServletRequest(requestWrapper);
            payloadMetadata.setHttpServletResponse(resp);
            payloadMetadata.setRequestData(requestData);
            requestData.getRequestProcessingStrategy().process(payloadMetadata, context);
        } catch (Exception e) {
            throw new ServletException(e);
        }

        waitForResults(latch);
        // await gives up silently after five minutes, and an interrupt is only logged, so a count
        // still above zero in either case is reported as a timeout.
        if (latch.getCount() > 0) {
            throw new ServletException("Timed out waiting for the operation results.");
        }
        // Reached only once the latch has hit zero.
        if (exception[0] != null) {
            LOGGER.error("caught error ", exception[0]);
            throw exception[0];
        }

    }

    protected Context getContext(RequestData requestData, ServletException[] exception, CountDownLatch latch) {
        Context context = new Context();
        context.put("exception", exception);
        context.put("latch", latch);
        context.put("handler", objectRequestAsyncHandler);
        context.put("appMetadata", requestData.getAppMetadata());
        return context;
    }

    protected void waitForResults(CountDownLatch latch) {

        LOGGER.debug("Submitted the operation and waiting for results.");
        try {
            latch.await(5L, TimeUnit.MINUTES);
        } catch (InterruptedException e) {

            LOGGER.error("Failed executing the operation", e);

        }
    }

}

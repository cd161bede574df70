/*
 * Runs an object-service request and blocks until an asynchronous handler reports back. The
 * request data, taken from the "requestdata" attribute, supplies the payload metadata and a
 * processing strategy. The strategy gets a Context holding a one-element exception slot, a latch
 * of count one, the shared handler and the app metadata. After the strategy returns, the caller
 * waits on the latch and rethrows any exception the handler stored.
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

import org.apache.log4j.Logger;

public class ObjectRequestExecutor implements RequestExecutor {

    private static final Logger LOGGER = Logger.getLogger(ObjectRequestExecutor.class);

    private static ObjectRequestExecutor requestExecutor = null;

    /**
     * One handler is shared by all requests. Per-request state travels in the Context, not in the
     * handler.
     */
    private final static ObjectRequestExecAsyncHandler objectRequestAsyncHandler =
        new ObjectRequestExecAsyncHandler();
    
    public static ObjectRequestExecutor getInstance() {
        if (requestExecutor == null) {
            requestExecutor = new ObjectRequestExecutor();
        }
        return requestExecutor;
    }
   
    @Override
    public void executeRequest(HttpServletRequest requestWrapper, HttpServletResponse resp) throws ServletException {
        RequestData requestData =
                (ObjectServiceRequestData) requestWrapper.getAttribute("requestdata");
        // A one-element array lets the handler, which may run on another thread, hand an exception
        // back to this method.
        final ServletException[] exception = new ServletException[1];
        // A count of one means a single countDown from either handler callback releases the wait.
        CountDownLatch latch = new CountDownLatch(1);
        Context context = new Context();
        context.put("exception", exception);
        context.put("latch", latch);
        context.put("handler", objectRequestAsyncHandler);
        context.put("appMetadata", requestData.getAppMetadata());
        try {
            InputPayloadMetadata payloadMetadata = requestData.getInputPayloadMetadata();
            payloadMetadata.setHttpServletRequest(requestWrapper);
            payloadMetadata.setHttpServletResponse(resp);
            payloadMetadata.setRequestData(requestData);
            requestData.getRequestProcessingStrategy().process(payloadMetadata, context);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        // The wait starts only after process returns normally. If process throws, it is rethrown
        // at once without waiting.
        waitForResults(latch);
        if (exception[0] != null) {
            LOGGER.error("caught error ", exception[0]);
            throw exception[0];
        }
    }

    protected void waitForResults(CountDownLatch latch) {
        LOGGER.debug("Submitted the operation and waiting for results.");
        try {
            // The boolean from await is not checked. After five minutes the method returns, and
            // executeRequest goes on to check the exception slot, which stays null unless a
            // handler has filled it.
            latch.await(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. It is only logged here, and executeRequest then
            // checks the exception slot as usual.
            LOGGER.error("Failed executing the operation", e);
        }
    }
}

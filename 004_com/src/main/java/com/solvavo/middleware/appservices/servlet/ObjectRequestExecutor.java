/*
 * Runs an object-service request by handing its payload to the request's processing strategy, then
 * blocks the servlet thread until the asynchronous work signals completion. executeRequest builds
 * a Context holding a one-slot exception holder, a single-count latch, a shared async handler and
 * the app metadata, so the processing side can report back through it. After the wait, an
 * unreleased latch becomes a timeout error, and a stored ServletException is logged and rethrown.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.ObjectServiceRequestData;
import com.solvavo.middleware.request.parser.RequestData;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ObjectRequestExecutor implements RequestExecutor {
	private static final Logger LOGGER = Logger.getLogger(ObjectRequestExecutor.class);
	private static final ObjectRequestExecAsyncHandler OBJECT_REQ_ASYNC_HANDLER = new ObjectRequestExecAsyncHandler();
	/**
	 * Created lazily by getInstance and reused on later calls.
	 */
	private static ObjectRequestExecutor requestExecutor;

	public static ObjectRequestExecutor getInstance() {
		if (requestExecutor == null) {
			requestExecutor = new ObjectRequestExecutor();
		}
		return requestExecutor;
	}

	@Override
	public void executeRequest(HttpServletRequest requestWrapper, HttpServletResponse resp) throws ServletException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeRequest");
		try {
			// The attribute must hold an ObjectServiceRequestData; any other type fails the cast
			// with a ClassCastException.
			RequestData requestData = (ObjectServiceRequestData) requestWrapper
					.getAttribute("requestdata");

			// One-element array, so code reaching it through the context can store a failure for
			// this thread to rethrow.
			ServletException[] exception = new ServletException[1];
			// A single countDown releases the wait.
			CountDownLatch latch = new CountDownLatch(1);
			Context context = getContext(requestData, exception, latch);
			try {
				InputPayloadMetadata payloadMetadata = requestData.getInputPayloadMetadata();
				payloadMetadata.setHttpServletRequest(requestWrapper);
				payloadMetadata.setHttpServletResponse(resp);
				payloadMetadata.setRequestData(requestData);
				// An exception while starting processing is wrapped and thrown before any waiting
				// happens.
				requestData.getRequestProcessingStrategy().process(payloadMetadata, context);
			} catch (Exception e) {
				throw new ServletException(e);
			}

			// The wait runs out after five minutes; a timeout is reported as an error.
			waitForResults(latch);
			// A count still above zero means nothing released the latch in time, which also covers
			// an interrupted wait.
			if (latch.getCount() > 0) {
				throw new ServletException("Timed out waiting for the operation results.");
			}

			// Check whether we are getting any error. If error then we need
			// to rethrow the error
			if (exception[0] != null) {
				LOGGER.E().errorLog(Logger.T, "caught error ", exception[0]);
				throw exception[0];
			}
		} finally {
			// Runs on success and on every thrown error, so the span is always stopped.
			Tracer.stopSpan(span);
		}
	}

	protected Context getContext(RequestData requestData, ServletException[] exception, CountDownLatch latch) {
		Context context = new Context();
		context.put("exception", exception);
		context.put("latch", latch);
		context.put("handler", OBJECT_REQ_ASYNC_HANDLER);
		context.put("appMetadata", requestData.getAppMetadata());
		return context;
	}

	protected void waitForResults(final CountDownLatch latch) {
		LOGGER.D().debugLog(Logger.T, "Submitted the operation and waiting for results.");
		try {
			final int waitTimeInMinutes = 5;

			// Waiting on the latch for the result now
			latch.await(waitTimeInMinutes, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Interruption is only logged; if the latch is still unreleased, the caller then
			// reports a timeout.
			LOGGER.E().errorLog(Logger.T, "Failed executing the operation", e);
		}
	}
}

/*
 * Handles the outcome of one object's call in a multi-object download. It records the result into
 * the GetResponse and ResponseDeltaContextDTO taken from the shared context, then decides whether
 * downloading should move to the next object, resume at the current one, or stop. processResults
 * parses the JSON string result and derives a record count. It then updates the delta context and
 * calls updateResponseBasedOnBatchSize, which sets curobj and the continue/more-changes flags.
 * Both callbacks count down the context's latch in their normal and their exception branch, so a
 * thread waiting on it can proceed. Failures are forwarded to the parent handler's onError.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.MetricsBeanUtils;

import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Handles the response of a single object's download call and updates the
 * delta context and the response based on the batch size configuration. The
 * latch of the context is counted down once the result has been processed.
 *
 */
public class DownloadProcessingAsyncHandler implements AppServicesAsyncHandler<Object>, AppServicesAsyncHandlerChain {

	private static final Logger LOGGER = LogManager.getLogger(DownloadProcessingAsyncHandler.class);

	DownloadProcessingAsyncHandler() {
		super();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(HttpServletRequest request, HttpServletResponse response, Object result, Context context) {
		RequestData requestData = (RequestData) context.get("requestData");
		String currentObj = (String) context.get("currentObj");
		String nextObject = (String) context.get("nextObject");
		// The unboxing needs "batchSize" to be present in the context. A missing value throws a
		// NullPointerException before the try block, so the latch is not counted down.
		int batchSize = (Integer) context.get("batchSize");
		ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");
		GetResponse objectServiceresp = (GetResponse) context.get("objectServiceresp");
		// Metadata is looked up by the current object's name and passed on to the delta context
		// update.
		ObjectMetadata objMetadata = requestData.getAppMetadata().getObjectMetadata(currentObj);
		CountDownLatch latch = context.getLatch();
		Context parentContext = context.getParentContext();
		AppServicesAsyncHandler<Object> requestDownloadHandler = (AppServicesAsyncHandler<Object>) getParentHandler(
				parentContext);

		try {
			processResults(requestData, result, currentObj, nextObject, batchSize, deltaContextObj, objectServiceresp,
					objMetadata);
			// The latch is counted down only after the shared response and delta context have been
			// updated.
			latch.countDown();
		} catch (Exception ex) {
			LOGGER.error("Exception while processing the response at objectservices level", ex);
			requestDownloadHandler.onError(request, response, ex, parentContext);
			latch.countDown();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
			Context context) {
		GetResponse objectServiceresp = (GetResponse) context.get("objectServiceresp");
		String currentObj = (String) context.get("currentObj");
		ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");
		CountDownLatch latch = context.getLatch();
		Context parentContext = context.getParentContext();
		AppServicesAsyncHandler<Object> requestDownloadHandler = (AppServicesAsyncHandler<Object>) getParentHandler(
				parentContext);
		try {
			LOGGER.error("Exception while invoking the service", exception);
			// The failed object's name is passed as nextObjectName with reset set to true. This
			// makes it the delta context's curobj, so a later request resumes at that object.
			processExceptionOnResultOrNextObjectCall(objectServiceresp, currentObj, exception, true, deltaContextObj);
			requestDownloadHandler.onError(request, response, exception, parentContext);
			latch.countDown();
		} catch (Exception ex) {
			LOGGER.error("Exception while processing the error response", ex);
			requestDownloadHandler.onError(request, response, ex, parentContext);
			latch.countDown();
		}

	}

	/**
	 * With a name, the exception message is added as "errmsg" to that object's existing JSON
	 * entry, or to a new one, in the response map. Without a name, it becomes the whole response's
	 * error message. Both paths set hasMoreChangesAvailable to true. An existing entry that is not
	 * a JsonObject fails the cast.
	 */
	public void processExceptionOnResultOrNextObjectCall(GetResponse objectServiceresp, String nextObjectName,
			Exception ex, boolean resetCurentObj, ResponseDeltaContextDTO deltaContextObj) {
		LOGGER.debug(" Inside processExceptionOnResultOrNextObjectCall()");
		LOGGER.error("Exception while processing the next get call", ex);
		if (nextObjectName != null) {
			Object obj = objectServiceresp.getResponseMap().get(nextObjectName);
			JsonObject jsonObj = new JsonObject();
			if (obj != null) {
				jsonObj = (JsonObject) obj;
			}
			jsonObj.addProperty("errmsg", ex.getMessage());
			objectServiceresp.getResponseMap().put(nextObjectName, jsonObj);
			objectServiceresp.setHasMoreChangesAvailable(true);
			if (resetCurentObj && deltaContextObj != null) {
				deltaContextObj.setCurobj(nextObjectName);
			}

		} else {
			objectServiceresp.setErrMessage(ex.getMessage());
		}
		objectServiceresp.setHasMoreChangesAvailable(true);
	}

	public void processResults(RequestData requestData, Object result, String currentObj, String nextObject,
			int batchSize, ResponseDeltaContextDTO deltaContextObj, GetResponse objectServiceresp,
			ObjectMetadata objMetadata) {
		LOGGER.debug(" Inside processResults()");
		// A null result changes nothing, not even the response map.
		if (result != null) {
			objectServiceresp.setLastInvocationResult(result);
			// The result must be a String holding a JSON object, otherwise the cast or the parse
			// throws.
			JsonObject middlewareResponse = (JsonObject) new JsonParser().parse((String) result);
			boolean hasMoreRecords = false;
			int totalRecords;
			// A non-zero opstatus stops further downloads and skips counting and the delta update.
			// The response is still stored in the map and its errmsg is still recorded.
			if (middlewareResponse.get("opstatus").getAsInt() != 0) {
				objectServiceresp.setContinueDownload(false);
			} else {
				if (middlewareResponse.has("hasMoreRecords")) {
					// A "hasMoreRecords" value of JSON null is treated as false.
					hasMoreRecords = middlewareResponse
							.get("hasMoreRecords").isJsonNull()?
							false:
							middlewareResponse.get("hasMoreRecords").getAsBoolean();
				}
				totalRecords = 0;
				// The record count comes from "recordCount" if present. Otherwise it is the size
				// of the array under the object's own name, else 1. For example,
				// {"opstatus":0,"Orders":[a,b,c]} with currentObj "Orders" gives 3.
				if (middlewareResponse.has("recordCount")) {
					totalRecords = middlewareResponse.get("recordCount").getAsInt();
				} else if (middlewareResponse.has(currentObj) && middlewareResponse.get(currentObj).isJsonArray()) {
					totalRecords = middlewareResponse.get(currentObj).getAsJsonArray().size();
				} else {
					totalRecords = 1;
				}
				objectServiceresp.updateTotalRecords(totalRecords);
				new DeltaContextUtil().updateDeltaContextFromResponse(deltaContextObj, requestData,
						middlewareResponse, objMetadata);
				updateResponseBasedOnBatchSize(currentObj, nextObject, batchSize, deltaContextObj, objectServiceresp,
						hasMoreRecords, totalRecords);
			}
			if (middlewareResponse.has("errmsg")) {
				MetricsBeanUtils.addParamToMetricsBean(requestData.getInputPayloadMetadata().getHttpServletRequest(), "errmsg",
						middlewareResponse.get("errmsg").getAsString());
			}
			objectServiceresp.getResponseMap().put(currentObj, middlewareResponse);
		}
	}

	public void updateResponseBasedOnBatchSize(String currentObj, String nextObject, int batchSize,
			ResponseDeltaContextDTO deltaContextObj, GetResponse objectServiceresp, boolean hasMoreRecords,
			int totalRecords) {
		// A batchSize above 0 stores the space left, e.g. 100 - 40 = 60. A batchSize of 0 leaves
		// -1, which falls into the exhausted-batch branches. A negative batchSize means no limit:
		// the download ends if there is no next object, otherwise it continues. With space left
		// and more records, it resumes at the current object. With space left and no more records,
		// it behaves like the unlimited case. With no space left, it resumes at the current object
		// if it has more records, otherwise at nextObject, or ends when there is none.
		int remainingBatchSpace = -1;
		if (batchSize > 0) {
			remainingBatchSpace = batchSize - totalRecords;
			objectServiceresp.setBatchSize(remainingBatchSpace);
		}
		if (batchSize < 0) {
			if (null == nextObject) {
				deltaContextObj.setCurobj(null);
				objectServiceresp.setHasMoreChangesAvailable(false);
			} else {
				objectServiceresp.setContinueDownload(true);
			}
		} else if ((remainingBatchSpace > 0) && hasMoreRecords) {		
			deltaContextObj.setCurobj(currentObj);
			objectServiceresp.setHasMoreChangesAvailable(true);		
		} else if (remainingBatchSpace > 0 && !hasMoreRecords) {		
			if (null == nextObject) {
				deltaContextObj.setCurobj(null);
				objectServiceresp.setHasMoreChangesAvailable(false);
			} else {
				objectServiceresp.setContinueDownload(true);
			}
		} else if (remainingBatchSpace <= 0 && hasMoreRecords) {
			deltaContextObj.setCurobj(currentObj);
			objectServiceresp.setHasMoreChangesAvailable(true);
		} else if (remainingBatchSpace <= 0 && !hasMoreRecords) {
			if (null == nextObject) {
				deltaContextObj.setCurobj(null);
				objectServiceresp.setHasMoreChangesAvailable(false);
			} else {
				deltaContextObj.setCurobj(nextObject);
				objectServiceresp.setHasMoreChangesAvailable(true);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public AppServicesAsyncHandler<Object> getParentHandler(Context parentContext) {
		return (AppServicesAsyncHandler<Object>) parentContext.getHandler();
	}

}

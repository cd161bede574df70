/*
 * Finishes an asynchronous adapter call and hands the outcome up to the handler stored on the
 * parent context. onSuccess runs the subclass hook processResponseAndUpdateBatchParams and
 * forwards whatever Result it returns. If anything fails along the way, the error is converted to
 * a DataAdapterException and passed to onError, which also delegates to the parent's handler.
 * Subclasses use invokeProcessResponse to read the connector, metadata, request and response from
 * the context by key, then apply output handling, the mapper and post-processors in that order.
 */
package com.solvavo.middleware.connectors.dataadapter.async;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.mapper.exception.MapperException;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterAsyncConnector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterOutputHandler;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.utilities.MapperUtility;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class BatchParamsAsyncHandler implements AsyncHandler<Result> {

	@Override
	public void onSuccess(Result finalResult, Context context) {
		try {
			// The hook may return a different Result instance, so the local variable is reassigned
			// before it is forwarded.
			finalResult = processResponseAndUpdateBatchParams(finalResult, context);
			onSuccessCore(finalResult, context);
		} catch (Exception e) {
			// The try also covers the parent's onSuccess, so an exception thrown there makes the
			// same parent handler receive onError as well.
			onError(DataAdapterExceptionHelper.getDataAdapterException(e), context);
		}
	}

	@Override
	public void onError(DataAdapterException exception, Context context) {
		Context parentContext = context.getParentContext();
		// This requires a parent context whose handler accepts Result, because the cast is
		// unchecked.
		AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.getHandler();
		asyncHandler.onError(exception, parentContext);
	}

	/**
	 * Package-private so that LobAsyncConnector can forward a cached Result directly, skipping
	 * processResponseAndUpdateBatchParams.
	 */
	void onSuccessCore(Result finalResult, Context context) {
		Context parentContext = context.getParentContext();
		AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.getHandler();
		asyncHandler.onSuccess(finalResult, parentContext);
	}

	protected void updateResultWithBatchParams(Result finalResult, String batchPointer, String hasMoreRecords) {
		// Both params are added only when a pointer exists. For example, pointer "abc" with "true"
		// adds nextBatchId=abc and hasMoreRecords=true, while a blank or null pointer adds
		// nothing.
		if (StringUtils.isNotBlank(batchPointer)) {
			finalResult.addParam("nextBatchId", batchPointer);
			finalResult.addParam("hasMoreRecords", hasMoreRecords);
		}
	}

	protected abstract Result processResponseAndUpdateBatchParams(Result finalResult, Context context) throws ConnectorException, MapperException, Exception;

	protected Result invokeProcessResponse(Result finalResult, Context context) throws ConnectorException, MapperException, Exception {
		// Each value is read from the context by key and cast, so the context must hold objects of
		// these types under these names.
		DataAdapterAsyncConnector connector = (DataAdapterAsyncConnector) context.get("connector");
		ServiceMetadata serviceMetadata = (ServiceMetadata) context.get("serviceMetadata");
		DataControllerRequest request = (DataControllerRequest) context.get("request");
		DataControllerResponse response = (DataControllerResponse) context.get("response");
		// The status may be stored as a number or a string. For example, 404 or "404" both set the
		// status to 404. A non-numeric value throws NumberFormatException, which onSuccess routes
		// to onError.
		Object obj = context.get("httpStatusCode");
		if (obj != null) {
			response.setStatusCode(Integer.parseInt(obj.toString()));
		}

		DataAdapterUtil.processResponseInfo(context, request, response);

		new DataAdapterOutputHandler().processOutput(serviceMetadata.getService(), request, response, finalResult);

		request.addRequestParam_("eventObserverID", (String) context.get("eventObserverID"));

		// The mapper may replace the Result or return null, and null skips post-processing and is
		// returned as is.
		finalResult = MapperUtility.applyMapperOnResult(request, serviceMetadata.getService(), finalResult, connector);

		if (finalResult != null) {
			// The application version and the context's "config" map are passed to the
			// post-processors together with the mapped Result.
			AppVersion appVersion = serviceMetadata.getAppMetadata().getApplicationVersion();
			finalResult =
					PostProcessUtils.execute(serviceMetadata.getService(), (Map<String, Object>) context.get("config"), null, finalResult, request, response,
							appVersion, connector);
		}
		return finalResult;
	}

}

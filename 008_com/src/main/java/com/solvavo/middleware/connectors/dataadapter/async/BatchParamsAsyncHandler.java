/*
 * Receives an asynchronous backend result, lets a subclass post-process it and attach batch paging
 * params, then forwards the result to the handler stored on the parent context. An exception
 * raised during processing or forwarding is converted to a DataAdapterException and sent through
 * onError, which also delegates to the parent context's handler. invokeProcessResponse is a shared
 * helper for subclasses. It reads the connector, metadata, config, request and response from the
 * context, then applies the output handler, the mapper and the post-processors in that order.
 */
package com.solvavo.middleware.connectors.dataadapter.async;

import com.wellato.adapter.commons.utils.AdapterUtils;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.mapper.exception.MapperException;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterAsyncConnector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterOutputHandler;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.connectors.dataadapter.swagger.SwaggerDataAdapterOutputHandler;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.utilities.MapperUtility;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract AsyncHandler to handle batch responses from incoming services and update the BatchParams accordingly.
 * The concrete implementations are responsible for implementing the processResponseAndUpdateBatchParams method.
 * @see BatchParamsAsyncHandler#updateResultWithBatchParams(Result, String, String).
 */
public abstract class BatchParamsAsyncHandler implements AsyncHandler<Result> {

	@Override
	public void onSuccess(Result finalResult, Context context) {
		try {
			// The subclass hook runs first, and its return value replaces the incoming result, so
			// a subclass may return a different Result object.
			finalResult = processResponseAndUpdateBatchParams(finalResult, context);
			onSuccessCore(finalResult, context);
		} catch (Exception e) {
			// This catch covers both the hook and the parent's onSuccess, so a failure in either
			// reaches the parent's onError instead of escaping the callback.
			onError(DataAdapterExceptionHelper.getDataAdapterException(e), context);
		}

	}

	@Override
	public void onError(DataAdapterException exception, final Context context) {
		// The context must have a parent context whose handler accepts Result; the cast is
		// unchecked.
		Context parentContext = context.getParentContext();
		@SuppressWarnings("unchecked")
		final AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.getHandler();
		asyncHandler.onError(exception, parentContext);
	}

	void onSuccessCore(Result finalResult, Context context) {
		Context parentContext = context.getParentContext();
		@SuppressWarnings("unchecked")
		final AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.getHandler();
		asyncHandler.onSuccess(finalResult, parentContext);
	}

	protected void updateResultWithBatchParams(final Result finalResult, final String batchPointer,
			final String hasMoreRecords) {
		// Both params are added only when the pointer is non-blank. For example, pointer "b7" with
		// "true" adds nextBatchId=b7 and hasMoreRecords=true, while a null or blank pointer leaves
		// the result unchanged whatever hasMoreRecords holds.
		if (StringUtils.isNotBlank(batchPointer)) {
			finalResult.addParam("nextBatchId", batchPointer);
			finalResult.addParam("hasMoreRecords", hasMoreRecords);
		}
	}

	/**
	 * Implementations return the Result to forward to the parent handler, usually after calling
	 * invokeProcessResponse and updateResultWithBatchParams.
	 */
	protected abstract Result processResponseAndUpdateBatchParams(Result finalResult, Context context)
			throws ConnectorException, MapperException, Exception;

	@SuppressWarnings("unchecked")
	protected Result invokeProcessResponse(Result finalResult, Context context)
			throws ConnectorException, MapperException, Exception {
		DataAdapterAsyncConnector connector = (DataAdapterAsyncConnector) context.get("connector");
		ServiceMetadata serviceMetadata = (ServiceMetadata) context.get("serviceMetadata");
		Map<String, Object> configMap = (Map<String, Object>) context.get("config");
		DataControllerRequest request = (DataControllerRequest) context.get("request");
		DataControllerResponse response = (DataControllerResponse) context.get("response");
		// The status code may be stored as any object, and its toString must parse as an int, so
		// "404" becomes 404. A non-numeric value throws NumberFormatException, which onSuccess
		// routes to onError.
		Object obj = context.get("httpStatusCode");
		if (obj != null) {
			response.setStatusCode(Integer.parseInt(obj.toString()));
		}
		DataAdapterUtil.processResponseInfo(context, request, response);

		// The Swagger handler is chosen only when a basepackage is configured and AdapterUtils
		// says backend error responses for it should be parsed; otherwise the plain handler runs.
		if ((Objects.nonNull(configMap.get("basepackage")))
				&& AdapterUtils.isBackErrorResponseToBeParsed(configMap.get("basepackage").toString())) {
			new SwaggerDataAdapterOutputHandler().processOutput(serviceMetadata.getService(), request, response,
					finalResult);
		} else {
			new DataAdapterOutputHandler().processOutput(serviceMetadata.getService(), request, response, finalResult);
		}

		// The observer id is copied onto the request before mapping, so the mapper and
		// post-processors can read it.
		request.addRequestParam_("eventObserverID", (String) context.get("eventObserverID"));
		finalResult = MapperUtility.applyMapperOnResult(request, serviceMetadata.getService(), finalResult, connector);

		// The mapper may return null, in which case post-processing is skipped and null is
		// returned to the caller.
		if (finalResult != null) {
			AppVersion appVersion = serviceMetadata.getAppMetadata().getApplicationVersion();
			finalResult = PostProcessUtils.execute(serviceMetadata.getService(), configMap,null, finalResult, request, response,
					appVersion, connector);
		}
		return finalResult;
	}
}

/*
 * Bridges a data adapter's asynchronous callback to a waiting caller through a CountDownLatch.
 * onSuccess runs output handling, response mapping and post processing on the adapter's result,
 * adds paging params for buffer-based batches, and counts down the latch. onError replaces the
 * result with one holding only errmsg and also counts down. Both the normal path and each caught
 * exception end in exactly one countDown, after which getFinalResult holds the outcome.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.mapper.exception.MapperException;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterOutputHandler;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;

/**
 * Async handler that post-processes a data adapter result and releases the latch.
 */
public class ConnectorAsyncHandler implements AsyncHandler<Result> {

	/**
	 * Shared with the caller, who waits on it and is released when it is counted down.
	 */
	private final CountDownLatch latch;
	private Result finalResult;
	private final ServiceMetadata serviceMetadata;
	private final DataControllerRequest request;
	private final DataControllerResponse response;
	private final DataAdapterEventNotifier dataAdapterEventNotifier;

	public ConnectorAsyncHandler(CountDownLatch latch, ServiceMetadata serviceMetadata,
			DataControllerRequest request, DataControllerResponse response,
			DataAdapterEventNotifier dataAdapterEventNotifier) {
		this.latch = latch;
		this.serviceMetadata = serviceMetadata;
		this.request = request;
		this.response = response;
		this.dataAdapterEventNotifier = dataAdapterEventNotifier;
	}

	/**
	 * The raw result goes through output handling, then the mapper, then the post processor. Any
	 * of the three caught exception types discards the partly processed result via onError, with
	 * the connector's own HTTP status or 500 otherwise.
	 */
	@Override
	public void onSuccess(Result result, Context context) {
		this.finalResult = result;
		try {
			new DataAdapterOutputHandler().processOutput(serviceMetadata.getService(), request, response, finalResult);
			finalResult = applyMapperOnResponse(serviceMetadata.getService(), request, response,
					ConnectorUtils.getConfigMap(serviceMetadata, request), finalResult);
			if (finalResult != null) {
				finalResult = PostProcessUtils.execute(ConnectorUtils.getConfigMap(serviceMetadata, request), finalResult,
						request, response);
			}
			BatchContext batchContext = context.getBatchContext();
			// Paging params are added only for buffer-based batches with a non-blank pointer and a result. Here
			// finalResult may be null if the mapper or post processor returned null.
			if (batchContext != null && batchContext.getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED) {
				String batchPointer = batchContext.getBatchPointer();
				boolean hasMoreBatch = batchContext.hasMoreBatch();
				if (StringUtils.isNotBlank(batchPointer) && finalResult != null) {
					// Example: pointer "p2" with more batches pending adds nextBatchId=p2 and
					// hasMoreRecords="true".
					Param param = new Param();
					param.setName("nextBatchId");
					param.setValue(batchPointer);
					finalResult.setParam(param);
					param = new Param();
					param.setName("hasMoreRecords");
					param.setValue(String.valueOf(hasMoreBatch));
					finalResult.setParam(param);
				}
			}
			// Counted down only after the paging params are set, so a released waiter sees the
			// complete result.
			latch.countDown();
		} catch (ConnectorException e) {
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e.getHttpStatusCode());
			onError(ex, context);
		} catch (MapperException e) {
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), 500);
			onError(ex, context);
		} catch (ConnectorInitializationException e) {
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), 500);
			onError(ex, context);
		}

	}

	@Override
	public void onError(DataAdapterException e, Context context) {
		// The error result carries only errmsg; no opstatus is set on this path.
		this.finalResult = new Result();
		Param param = new Param();
		param.setName("errmsg");
		param.setValue(e.getErrorMessage());
		this.finalResult.setParam(param);
		latch.countDown();

	}

	public Result getFinalResult() {
		return finalResult;
	}

	/**
	 * The time spent mapping is stored on the request under "respmapdur".
	 */
	private Result applyMapperOnResponse(Service service, DataControllerRequest request,
			DataControllerResponse response, Map<String, Object> config, Result result) throws MapperException {
		long responseMapperProcessingStartTime = System.currentTimeMillis();
		result = MapperUtility.applyMapperOnResult(request, service, result, dataAdapterEventNotifier);
		MiddlewareUtils.setDuration(request, System.currentTimeMillis() - responseMapperProcessingStartTime, "respmapdur");
		return result;
	}

	public DataControllerResponse getResponse() {
		return response;
	}
}

/*
 * Processes responses for LobAsyncConnector and adds paging params for buffer-based batches only.
 */
package com.solvavo.middleware.connectors.dataadapter.async;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.model.Context;
import com.wellato.mapper.exception.MapperException;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;

class LobBatchParamsAsyncHandler extends BatchParamsAsyncHandler {
	
	@Override
	protected Result processResponseAndUpdateBatchParams(Result finalResult, Context context) throws ConnectorException, MapperException, Exception {
		finalResult = invokeProcessResponse(finalResult, context);
		BatchContext batchContext = context.getBatchContext();
		// For example, pointer "p2" with more batches adds nextBatchId=p2 and
		// hasMoreRecords="true". A null batch context or another batch type leaves the result
		// unchanged.
		if (batchContext != null && batchContext.getBatchType() == com.wellato.adapter.criteria.BatchContext.BATCHTYPE.BUFFER_BASED) {
			String batchPointer = batchContext.getBatchPointer();
			boolean hasMoreBatch = batchContext.hasMoreBatch();
			updateResultWithBatchParams(finalResult, batchPointer, String.valueOf(hasMoreBatch));
		}
		return finalResult;
	}

}

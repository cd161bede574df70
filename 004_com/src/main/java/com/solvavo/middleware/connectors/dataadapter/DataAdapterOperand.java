/*
 * Contract for one data adapter operation. An implementation takes the adapter data and a Result
 * and is handed an AsyncHandler for the result. The constants hold the operation names and two
 * result keys for batch paging.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.handler.AsyncHandler;
import com.solvavo.middleware.dataobject.Result;

public interface DataAdapterOperand {
	public static final String KONY_ADAPTER_BATCH_ID = "nextBatchId"; //$NON-NLS-1$
	public static final String KONY_ADAPTER_HAS_MORE_BATCH = "hasMoreRecords"; //$NON-NLS-1$
	public static final String OPERAND_INITIALIZE = "initialize"; //$NON-NLS-1$
	public static final String OPERAND_PARTIAL_UPDATE = "partial update"; //$NON-NLS-1$
	public static final String OPERAND_CREATE_BINARY = "create binary"; //$NON-NLS-1$
	public static final String OPERAND_CREATE = "create"; //$NON-NLS-1$
	public static final String OPERAND_DELETE_BINARY = "delete binary"; //$NON-NLS-1$
	public static final String OPERAND_DELETE = "delete"; //$NON-NLS-1$
	public static final String OPERAND_QUERY_BINARY = "read binary"; //$NON-NLS-1$
	public static final String OPERAND_QUERY = "read"; //$NON-NLS-1$
	public static final String OPERAND_SERVICE = "service"; //$NON-NLS-1$
	public static final String OPERAND_UPDATE_BINARY = "update binary"; //$NON-NLS-1$
	public static final String OPERAND_UPDATE = "update"; //$NON-NLS-1$
	public static final String OPERAND_MICROSERVICE = "microservice";

	/**
	 * The Result and the handler are both passed in, so an implementation may fill the Result or
	 * report through the handler.
	 */
	void execute(DataAdapterData dAData, Result result,
			AsyncHandler<Result> handler);
}

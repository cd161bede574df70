package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;

/**
 * A generic interface implemented by the different types of adapter operand.
 */
public interface DataAdapterOperand {

	/**
	 * Result keys for batching: the id of the next batch and whether more records remain.
	 */
	public static final String Kony_Adapter_Batch_Id = "nextBatchId";
	public static final String Kony_Adapter_Has_More_Batch = "hasMoreRecords";

	/**
	 * 
	 * @param result
	 * @throws DataAdapterConnectorException
	 */
	void execute(Result result) throws DataAdapterConnectorException;

}

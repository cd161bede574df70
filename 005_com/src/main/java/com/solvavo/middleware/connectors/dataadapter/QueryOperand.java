/*
 * Reads records through the data adapter, using the entity metadata and criteria held in the
 * shared DataAdapterData. preExecuteStep only logs. executeStep starts the asynchronous read with
 * a handler tied to the latch and waits on it. processResults turns the returned entity list into
 * a dataset named after the entity, or records the handler's error message with the read error
 * opstatus. executeStep must run before processResults, because that is where entityListHandler is
 * set.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class QueryOperand extends AbstractOperand {
	
	public static final Logger logger = Logger.getLogger(QueryOperand.class);
	private DataAdapterAsyncHandler<EntityList> entityListHandler;

	public QueryOperand() {
		super();
	}

	public QueryOperand(DataAdapterData dataAdapterData) {
		super(dataAdapterData);
	}

	@Override
	protected void preExecuteStep() {
		logger.debug("PreExecutionStep in Query Operation");
	}

	

	@Override
	protected void executeStep(CountDownLatch latch) throws DataAdapterConnectorException {
		logger.debug("Executing Query operation");
		entityListHandler = new DataAdapterAsyncHandler<EntityList>(latch);
		try {
			getDataAdapterData().getDataAdapter().read(dataAdapterData.getEntityMetadata(), dataAdapterData.getCriteria(),
					dataAdapterData.getContext(), entityListHandler);
		} catch (DataAdapterException e) {
			logger.error("Unable to perform read Operation", e);
			// Only a failure to start the read ends up here; the latch is not waited on, and the
			// caller gets the read error code with status 500.
			throw new DataAdapterConnectorException(DataAdapterConnectorException.READ_OPERATOR_ERROR, 500);
		}
		waitForResults(latch);

	}

	@Override
	protected void processResults(Result result) {
		logger.debug("Processing the results in Query Operation");
		if (entityListHandler.getResult() != null) {
			// The dataset id is the entity metadata name, so a read of entity "Account" yields a
			// dataset named "Account".
			result.setDataSet(convertEntityListToDataset(entityListHandler.getResult(), dataAdapterData.getEntityMetadata().getName()));
		} else {
			// A null result means the read failed, and the handler's exception message is reported
			// instead of a dataset.
			result.setParam(new Param("errmsg", entityListHandler.getException().getMessage(), "string"));
			result.setParam(new Param("opstatus", DataAdapterConnectorException.READ_OPERATOR_ERROR, "int"));
		}
	}

}

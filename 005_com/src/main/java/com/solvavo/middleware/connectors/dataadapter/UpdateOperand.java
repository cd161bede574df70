/*
 * Updates one record through the data adapter. preExecuteStep stores the entity built by the base
 * class's prepareEntity. executeStep passes it to the adapter's asynchronous update with a handler
 * bound to the latch and waits on it. processResults reports results 1 on success, or the
 * handler's error message with the update error opstatus. The entity and entityHandler fields
 * carry state between the steps, so the steps must run in that order.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class UpdateOperand extends AbstractOperand {
	
	public static final Logger logger = Logger.getLogger(UpdateOperand.class);
	private DataAdapterAsyncHandler<Entity> entityHandler;
	private Entity entity;

	public UpdateOperand() {
		super();
	}

	public UpdateOperand(DataAdapterData dataAdapterData) {
		super(dataAdapterData);
	}

	@Override
	protected void processResults(Result results) {
		logger.debug("Processing the results in Update Operation");
		// A non-null result is reported as exactly one updated record; the count is fixed at 1,
		// not read from the adapter.
		if (entityHandler.getResult() != null) {
			results.setParam(new Param("results", "1", "int"));
		} else {
			results.setParam(new Param("errmsg", entityHandler.getException().getMessage(), "string"));
			results.setParam(new Param("opstatus", DataAdapterConnectorException.UPDATE_OPERATOR_ERROR, "int"));
		}

	}

	@Override
	protected void executeStep(CountDownLatch latch) throws DataAdapterConnectorException {
		logger.debug("Executing Update operation");
		entityHandler = new DataAdapterAsyncHandler<Entity>(latch);
		try {
			getDataAdapterData().getDataAdapter().update(entity, dataAdapterData.getContext(), entityHandler);
		} catch (DataAdapterException e) {
			// Only a failure to start the update ends up here; the latch is not waited on, and the
			// caller gets status 500.
			throw new DataAdapterConnectorException(DataAdapterConnectorException.UPDATE_OPERATOR_ERROR, 500);
		}
		waitForResults(latch);

	}

	@Override
	protected void preExecuteStep() {
		logger.debug("PreExecuteStep() in the Update Operation");
		entity = prepareEntity();
	}
}

/*
 * Deletes one record through the data adapter. preExecuteStep builds a Key from every field of the
 * entity that the base class prepares. executeStep starts the asynchronous delete with a handler
 * bound to the latch and waits on it. processResults then reports either results 1 or an error
 * message with the delete error opstatus. The deleteKey and entityHandler fields carry state
 * between the steps, so the three steps must run in that order.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.Key;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class DeleteOperand extends AbstractOperand {
	
	public static final Logger logger = Logger.getLogger(DeleteOperand.class);
	private Entity entity;
	private Key deleteKey;
	private DataAdapterAsyncHandler<Entity> entityHandler;
 
	public DeleteOperand() {
		super();
	}

	public DeleteOperand(DataAdapterData dataAdapterData) {
		super(dataAdapterData);
	}

	@Override
	protected void processResults(Result results) {
		logger.debug("Processing the results in Delete");
		// A non-null handler result counts as one deleted record. Otherwise the message of the
		// handler's exception becomes errmsg.
		if (entityHandler.getResult() != null) {
			results.setParam(new Param("results", "1", "int"));
		} else {
			results.setParam(new Param("errmsg", entityHandler.getException().getMessage(), "string"));
			results.setParam(new Param("opstatus", DataAdapterConnectorException.DELETE_OPERATOR_ERROR, 
					"int"));
		}

	}

	@Override
	protected void executeStep(CountDownLatch latch) throws DataAdapterConnectorException {
		logger.debug("Executing Delete operation");
		entityHandler = new DataAdapterAsyncHandler<Entity>(latch);
		try {
			getDataAdapterData().getDataAdapter().delete(getDataAdapterData().getEntityMetadata(), deleteKey, dataAdapterData.getContext(),
					entityHandler);
		} catch (DataAdapterException e) {
			// Only a failure to start the delete ends up here; it becomes the delete error code
			// with status 500, and the latch is not waited on.
			throw new DataAdapterConnectorException(DataAdapterConnectorException.DELETE_OPERATOR_ERROR, 500);
		}
		waitForResults(latch);
	}

	@Override
	protected void preExecuteStep() {
		logger.debug("PreExecutionStep in Delete Operation");
		deleteKey = new Key();
		entity = prepareEntity();
		// Every entity field becomes a key field, so fields id=5 and name=x give the key {id:5,
		// name:x}.
		for (String key : entity.getFieldNames()) {
			deleteKey.getKeyFields().put(key, entity.getFieldValue(key));
		}
	}
}

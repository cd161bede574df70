/*
 * Creates one entity through the data adapter. preExecuteStep builds the entity from the shared
 * adapter data, executeStep submits it with an async handler and blocks on the latch, and
 * processResults turns the handler's outcome into the Result. The handler field carries that
 * outcome between the last two steps, so processResults must run only after executeStep, which is
 * the order AbstractOperand.execute uses.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class CreateOperand extends AbstractOperand {

	public static final Logger logger = Logger.getLogger(CreateOperand.class);

	private Entity entity;
	private DataAdapterAsyncHandler<Entity> entityHandler;

	public CreateOperand() {
	}

	/**
	 * @param dataAdapterData
	 */
	public CreateOperand(DataAdapterData dataAdapterData) {
		super(dataAdapterData);
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.connectors.dataadapter.AbstractOperand#processResults(com.solvavo.middleware.dataobject.Result)
	 */
	@Override
	protected void processResults(Result results) {
		logger.debug("Processing the results in Create Operation");
		EntityList entityList = new EntityList();
		// A null result counts as failure: instead of a dataset, the handler's exception message
		// is reported in errmsg and opstatus params.
		if (entityHandler.getResult() != null) {

			Entity createdEntity = entityHandler.getResult();

			entityList.addEntity(createdEntity);

			// The single created entity is wrapped in a list so that the shared converter yields a
			// one-record dataset named after the entity metadata.
			results.setDataSet(convertEntityListToDataset(entityList, dataAdapterData.getEntityMetadata().getName()));
		} else {
			results.setParam(new Param("errmsg", entityHandler.getException().getMessage(), "string"));
			results.setParam(new Param("opstatus", DataAdapterConnectorException.CREATE_OPERATOR_ERROR, "int"));
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.connectors.dataadapter.AbstractOperand#executeStep(java.util.concurrent.CountDownLatch)
	 */
	@Override
	protected void executeStep(CountDownLatch latch) throws DataAdapterConnectorException {
		logger.debug("Executing create operation");
		// A new handler is created on each call and bound to the caller's latch, so an outcome
		// from an earlier run is never read here.
		entityHandler = new DataAdapterAsyncHandler<Entity>(latch);
		try {
			getDataAdapterData().getDataAdapter().create(entity, dataAdapterData.getContext(), entityHandler);
			// The prepared entity is cleared once it has been handed off, so calling executeStep
			// again without preExecuteStep submits null.
			entity = null;
		} catch (DataAdapterException e) {
			logger.error("Unable to perform create Operation", e);
			// Only a synchronous failure of the create call lands here; asynchronous errors arrive
			// through the handler's onError.
			throw new DataAdapterConnectorException(DataAdapterConnectorException.CREATE_OPERATOR_ERROR,
					500);
		}
		// Returns only after onSuccess or onError has counted the latch down.
		waitForResults(latch);
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.connectors.dataadapter.AbstractOperand#preExecuteStep()
	 */
	@Override
	protected void preExecuteStep() {
		logger.debug("PreExecuteStep() in Create Operation");
		entity = prepareEntity();
	}
}

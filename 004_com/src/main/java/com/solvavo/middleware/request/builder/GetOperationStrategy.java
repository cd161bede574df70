/*
 * Implements the operation-strategy hooks for get requests without touching any rows.
 * beforeProcessing and processHierarchy have empty bodies, and afterProcessing only writes a debug
 * trace, so input and response rows pass through unchanged.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

public class GetOperationStrategy extends AbstractOperationStrategy {

	private static final Logger LOGGER = Logger.getLogger(GetOperationStrategy.class);

	@Override
	public void beforeProcessing(Row inputRow, InputPayloadMetadata inputPayloadMetadata,
			ApplicationMetadata appMetadata) {
	}

	@Override
	public void afterProcessing(Row inputRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata,
			ApplicationMetadata appMetadata) {
		LOGGER.D().debugLog(Logger.T, " Inside afterProcessing()");
	}

	/**
	 * No child rows are resolved here, so a nested hierarchy on a get request gets no
	 * per-relationship processing from this strategy.
	 */
	@Override
	public void processHierarchy(Row requestRow, PrimaryKey requestPrimaryKey, Row responseRow, String objectName,
			InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {
	}
}

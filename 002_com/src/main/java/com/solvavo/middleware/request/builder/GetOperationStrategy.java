/*
 * Get operations need no row changes: beforeProcessing does nothing, and afterProcessing only logs
 * at debug level, leaving both rows untouched.
 */
package com.solvavo.middleware.request.builder;

import org.apache.log4j.Logger;

public class GetOperationStrategy extends AbstractOperationStrategy {

	private static final Logger LOGGER = Logger.getLogger(GetOperationStrategy.class);

	public GetOperationStrategy() {
	}

	@Override
	public void beforeProcessing(Row inputRow, InputPayloadMetadata inputPayloadMetadata) {

	}

	@Override
	public void afterProcessing(Row inputRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata) {
		LOGGER.debug(" Inside afterProcessing()");
	}

}

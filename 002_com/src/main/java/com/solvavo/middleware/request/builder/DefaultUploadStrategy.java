/*
 * Performs an upload action by handing the row, the payload metadata and the context to the
 * strategy the row itself carries; nothing else is done here.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.objservices.runtime.AbstractUploadStrategy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultUploadStrategy extends AbstractUploadStrategy {

	private static final Logger LOGGER = LogManager.getLogger(DefaultUploadStrategy.class);

	@Override
	public void performAction(Row requestRow, InputPayloadMetadata inputPayloadMetadata, Context context) {
		LOGGER.debug(" Inside performAction()");
		requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
    }

}

/*
 * Upload strategy that hands each row to the operation strategy the row itself carries, passing
 * the payload metadata and adapter context along unchanged.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.objservices.runtime.AbstractUploadStrategy;

public class DefaultUploadStrategy extends AbstractUploadStrategy {

    private static final Logger LOGGER = Logger.getLogger(DefaultUploadStrategy.class);

    @Override
    public void performAction(Row requestRow, InputPayloadMetadata inputPayloadMetadata, Context context) {
        LOGGER.D().debugLog(Logger.T, " Inside performAction()");
        requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
    }
    
}

package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;

/**
 * Action applied to one row during an upload; the result is reported through the handler held
 * in the parent context.
 */
public interface UploadRowStrategy {

    public void performAction(Row uploadingRow, InputPayloadMetadata inputPayloadMetadata,
	    Context parentContext);

}

package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.servlet.RowUploadHandler;

/**
 * Action applied to one row during an upload; the result is reported through the given handler.
 */
public interface UploadRowStrategy {

    public void performAction(Row uploadingRow, InputPayloadMetadata inputPayloadMetadata,
	    RowUploadHandler rowUploadHandler);

}

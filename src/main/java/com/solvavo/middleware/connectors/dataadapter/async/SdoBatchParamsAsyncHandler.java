package com.solvavo.middleware.connectors.dataadapter.async;

import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.wellato.adapter.model.Context;

/**
 * Handler for object services backed by another service run in-process (SDO): the inner service's
 * result is mapped like any data adapter result, and the paging params the inner service returned
 * (nextBatchId, hasMoreRecords) are carried over to the mapped result.
 */
class SdoBatchParamsAsyncHandler extends BatchParamsAsyncHandler {

    private static final String NEXT_BATCH_ID = "nextBatchId";
    private static final String HAS_MORE_RECORDS = "hasMoreRecords";

    @Override
    protected Result processResponseAndUpdateBatchParams(Result finalResult, Context context) throws Exception {
        // Read before mapping: the mapper builds a new result without the inner paging params.
        String batchPointer = paramValue(finalResult, NEXT_BATCH_ID);
        String hasMoreRecords = paramValue(finalResult, HAS_MORE_RECORDS);
        Result mappedResult = invokeProcessResponse(finalResult, context);
        if (mappedResult != null && mappedResult.getParamByName(NEXT_BATCH_ID) == null) {
            updateResultWithBatchParams(mappedResult, batchPointer, hasMoreRecords);
        }
        return mappedResult;
    }

    private static String paramValue(Result result, String name) {
        Param param = result == null ? null : result.getParamByName(name);
        return param == null ? null : param.getValue();
    }
}

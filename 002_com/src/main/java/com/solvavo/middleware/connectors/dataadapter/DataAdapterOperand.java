package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.handler.AsyncHandler;
import com.solvavo.middleware.dataobject.Result;

/**
 * Each operation receives its data, a result to fill and an async handler; the OPERAND constants
 * name the supported operations.
 */
public interface DataAdapterOperand {

    /**
     * "Kony_Adapter_Has_More_Batch" tells if more batches of data for the current resource are available for
     * fetching. "Kony_Adapter_Batch_Id" names the id of the next batch to fetch.
     */
    String Kony_Adapter_Batch_Id    = "nextBatchId";

    /**
     * Result key whose value tells the caller whether another batch can be fetched using the id
     * under Kony_Adapter_Batch_Id.
     */
    String Kony_Adapter_Has_More_Batch        = "hasMoreRecords";

    // add constants for different operations
    String OPERAND_INITIALIZE               = "initialize";

    /**
     * Operation names contain spaces and must match these strings exactly.
     */
    String OPERAND_PARTIAL_UPDATE           = "partial update";

    String OPERAND_CREATE_BINARY            = "create binary";

    String OPERAND_CREATE                   = "create";

    String OPERAND_DELETE_BINARY            = "delete binary";

    String OPERAND_DELETE                   = "delete";

    String OPERAND_QUERY_BINARY             = "read binary";

    String OPERAND_QUERY                    = "read";

    String OPERAND_SERVICE                  = "service";

    String OPERAND_UPDATE_BINARY            = "update binary";

    String OPERAND_UPDATE                   = "update";

    void execute(final DataAdapterData data, final Result result, final AsyncHandler<Result> handler);
}

/*
 * Sends the entity prepared by EntityOperand (preparedResult) to the adapter's partialUpdate with
 * the shared context and handler. After the superclass processes a returned entity, the result
 * also gets "updatedRecords" set to 1.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.solvavo.middleware.exceptions.Opstatus;

public class PartialUpdateOperand extends EntityOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().partialUpdate(preparedResult, getDataAdapterData().getContext(),
                dataAdapterAsyncHandler);
    }

    @Override
    protected void processResults(Entity dataAdapterResult) {
        super.processResults(dataAdapterResult);
        if (dataAdapterResult != null) {
            // A single entity goes in per call, so the count is fixed at 1; a null result leaves
            // the param unset.
            setResultParamInt("updatedRecords", 1);
        }
    }

    @Override
    protected String getOperandName() {
        return "partial update";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_PARTIAL_UPDATE_OPERATOR_ERROR.getCode();
    }
}

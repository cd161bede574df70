/*
 * Sends the prepared entity to the adapter's partialUpdate. Once the base entity handling has run,
 * any non-null returned entity is reported as exactly one updated record.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.solvavo.middleware.exceptions.Opstatus;

class PartialUpdateOperand extends EntityOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().partialUpdate(getPreparedResult(), getDataAdapterData().getContext(),
                getDataAdapterAsyncHandler());
    }

    @Override
    protected void processResults(Entity dataAdapterResult) {
        super.processResults(dataAdapterResult);

        // A null entity leaves updatedRecords unset.
        if (dataAdapterResult != null) {
            // update the result with the operand details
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

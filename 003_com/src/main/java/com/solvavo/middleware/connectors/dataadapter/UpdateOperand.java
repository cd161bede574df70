/*
 * Entity update step: sends the prepared result and context to the data adapter's update with the
 * async handler. It names itself update and supplies the update opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.solvavo.middleware.exceptions.Opstatus;

class UpdateOperand extends EntityOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().update(getPreparedResult(), getDataAdapterData().getContext(),
                getDataAdapterAsyncHandler());
    }

    @Override
    protected void processResults(final Entity dataAdapterResult) {
        super.processResults(dataAdapterResult);
        // The base processing runs first. A non-null result then sets updatedRecords to 1,
        // counting the single returned entity, while a null result sets nothing.
        if (dataAdapterResult != null) {
            setResultParamInt("updatedRecords", 1);
        }
    }

    @Override
    protected String getOperandName() {
        return "update";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_UPDATE_OPERATOR_ERROR.getCode();
    }

}

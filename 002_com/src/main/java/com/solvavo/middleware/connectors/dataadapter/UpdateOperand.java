/*
 * Updates an entity through the data adapter and reports failures under the name update with the
 * update-operator opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.solvavo.middleware.exceptions.Opstatus;

class UpdateOperand extends EntityOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().update(preparedResult, getDataAdapterData().getContext(), dataAdapterAsyncHandler);
    }

    @Override
    protected void processResults(Entity dataAdapterResult) {
        super.processResults(dataAdapterResult);
        // The base processing runs first. The updatedRecords parameter is then set to 1 only when
        // the adapter returned an entity; a null result leaves it unset.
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

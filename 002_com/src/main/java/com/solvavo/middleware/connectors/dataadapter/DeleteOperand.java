/*
 * Entity delete step. After the shared entity preparation, it turns every field of the prepared
 * entity into a key field. It then passes that key, the entity metadata and the request criteria
 * to the adapter's delete. The outcome is reported as one deleted record or as status 204.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.Key;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.Opstatus;

class DeleteOperand extends EntityOperand {

	private Key deleteKey;

	/**
	 * Builds the key of the record to delete from the fields of the prepared entity.
	 * @throws DataAdapterException 
	 */
	@Override
    protected void preExecuteStep(Result inputParams, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
		super.preExecuteStep(inputParams, asyncHandler);
		// A new key is built on each run so that fields from a previous run don't carry over. For
		// example, prepared fields id=7 and region=EU give a key with both fields.
		deleteKey = new Key();
		for (String key : this.preparedResult.getFieldNames()) {
			deleteKey.getKeyFields().put(key, this.preparedResult.getFieldValue(key));
		}
	}

	@Override
    protected void executeStep() throws DataAdapterException {
		// The criteria go into the context before the call so the adapter can read them along with
		// the key.
		getDataAdapterData().getContext().put("CriteriaObject", getDataAdapterData().getCriteria());
		getDataAdapterData().getDataAdapter().delete(
				(EntityMetadata) getDataAdapterData().getMetadata(), 
				deleteKey,
				getDataAdapterData().getContext(), dataAdapterAsyncHandler);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.connectors.dataadapter.EntityOperand#processResults(com.wellato.adapter.model.Entity)
	 */
	@Override
	protected void processResults(Entity dataAdapterResult) {
		// Any non-null returned entity is reported as deletedRecords 1. A null result is reported
		// as httpStatusCode 204 instead.
		if(dataAdapterResult != null) {
			this.setResultParamInt("deletedRecords", 1);
		} else {
			this.setResultParamInt("httpStatusCode", 204);
		}
	}

	@Override
	protected String getOperandName() {
		return "delete";
	}

	@Override
	protected int getOpstatusCode() {
		return Opstatus.DATA_ADAPTER_DELETE_OPERATOR_ERROR.getCode();
	}
}

/*
 * Base for binary operations. Before the adapter runs, it merges query parameters and binary
 * request parameters into the input map and builds the BinaryField from that map. After the
 * operation, it copies the returned field's attributes into the result as strings, and it turns on
 * the storage check whenever a limit is configured.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.BinaryField;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.utilities.RequestUtils;

import java.util.Map;
import java.util.Set;

/**
 * This is the abstract binary class for all DataAdapterOperation which will perform the main task 
 * of matching binary middleware types with adapter
 *
 * 
 */
abstract class BinaryOperand extends AbstractOperand<BinaryField> {

	@Override
	protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
		// Assigned first, because AbstractOperand.execute uses this handler as soon as this method
		// returns.
		dataAdapterAsyncHandler = new DataAdapterAsyncHandler<BinaryField>(this, asyncHandler);
		// The input map must be complete before prepareBinaryField reads it.
		populateInputMapWithBinaryAttributes();
		preparedResult = prepareBinaryField();
	}

	@Override
	protected void processResults(BinaryField dataAdapterResult) throws DataAdapterException {
		// A null result adds nothing; otherwise each attribute is written with String.valueOf, so
		// a null attribute becomes the text null.
		if (dataAdapterResult != null) {
			Map<String, Object> attributes = dataAdapterResult.getAttributes();
			Set<String> keySet = attributes.keySet();
			for (String key : keySet) {
				Object object = attributes.get(key);
				setResultParamString(key, String.valueOf(object));
			}
			
		}
	}

	@Override
	protected boolean isStorageSizeCheckRequired() {
		// The check runs whenever multi-tenancy or a configured limit defines it.
		return isStorageSizeCheckDefined();
	}

	private void populateInputMapWithBinaryAttributes() {
		DataAdapterData dataAdapterdata = getDataAdapterData();
		// Entries are put into this map directly, so it must be non-null.
		Map<String, Object> inputMap = dataAdapterdata.getInputMap();
		DataControllerRequest request = dataAdapterdata.getDataControllerRequest();

		// Query params come first from the request context and then from RequestUtils; each later
		// putAll overwrites keys that are already present.
		if (request.containsKeyInRequestContext("queryparams")) {
			inputMap.putAll((Map<String, Object>) request.getAttribute("queryparams"));
		}
		if(RequestUtils.getAttribute(request, "queryparams") != null ) {
			inputMap.putAll((Map<String, Object>) RequestUtils.getAttribute(request, "queryparams"));
		}

		// Request parameters named after binary attributes are applied last and win; for example,
		// a data request parameter replaces a data value taken from the query params.
		for (BinaryOperandAttributes binAttribute : BinaryOperandAttributes.values()) {
			if (request.getParameter(binAttribute.name()) != null) {
				inputMap.put(binAttribute.name(), request.getParameter(binAttribute.name()));
			}
		}
	}
}

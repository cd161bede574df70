/*
 * Base for operations on binary content. preExecuteStep installs a DataAdapterAsyncHandler
 * wrapping this operand and the caller's handler, merges query params and binary request
 * parameters into the input map, and stores the BinaryField from prepareBinaryField as the
 * prepared result. processResults copies the returned attributes into the result as strings, and
 * the storage limit check runs whenever storage size checking is defined.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.BinaryField;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.utilities.RequestUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

abstract class BinaryOperand extends AbstractOperand<BinaryField> {

	@Override
	protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "preExecuteStep");
		try {
			// The handler must be set here because execute starts its metrics timer right after
			// this method returns.
			setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<>(this, asyncHandler));
			populateInputMapWithBinaryAttributes();
			setPreparedResult(prepareBinaryField());
		} finally {
			Tracer.stopSpan(span);
		}
	}

	/*
	 * Adds the queryparams map from the request context and the binary
	 * attributes present in the request parameters to the inputMap
	 */
	private void populateInputMapWithBinaryAttributes() {
		// Mutates the input map in place, so it must be non-null. Query params are merged first;
		// request parameters named after BinaryOperandAttributes constants are put last and
		// override any query param with the same name.
		DataAdapterData dataAdapterdata = getDataAdapterData();
		Map<String, Object> inputMap = dataAdapterdata.getInputMap();
		DataControllerRequest request = dataAdapterdata.getDataControllerRequest();
		if (request.containsKeyInRequestContext("queryparams")) {
			Map<String, Object> queryParams = (Map<String, Object>) request.getAttribute("queryparams");
			inputMap.putAll(queryParams);
		}

		if (RequestUtils.getAttribute(request, "queryparams") != null) {
			inputMap.putAll((Map<String, Object>) RequestUtils.getAttribute(request, "queryparams"));
		}

		for (BinaryOperandAttributes binAttribute : BinaryOperandAttributes.values()) {
			if (request.getParameter(binAttribute.name()) != null) {
				inputMap.put(binAttribute.name(), request.getParameter(binAttribute.name()));
			}
		}

	}

	@Override
	protected void processResults(BinaryField dataAdapterResult) throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "processResults");
		try {
			if (dataAdapterResult != null) {
				Map<String, Object> attributes = dataAdapterResult.getAttributes();
				Set<String> keySet = attributes.keySet();
				for (String key : keySet) {
					Object object = attributes.get(key);
					// String.valueOf turns a null attribute into the text null.
					setResultParamString(key, String.valueOf(object));
				}
			}
		} finally {
			Tracer.stopSpan(span);
		}
	}

	@Override
	protected boolean isStorageSizeCheckRequired() {
		return isStorageSizeCheckDefined();
	}
}

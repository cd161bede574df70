/*
 * Runs binary-field operations through the data adapter. Before execution it installs a callback
 * wrapper, merges query parameters and request parameters into the input map, and builds the
 * BinaryField to send. When the adapter answers, every attribute of the returned field is copied
 * into the result as a string parameter. Concrete subclasses such as CreateBinaryOperand supply
 * the adapter call in executeStep.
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

abstract class BinaryOperand extends AbstractOperand<BinaryField> {

    /**
     * The wrapper is installed first and the input map is filled before prepareBinaryField runs.
     * The prepared field is stored so that executeStep can read it back through getPreparedResult.
     */
    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
        setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<BinaryField>(this, asyncHandler));
        populateInputMapWithBinaryAttributes();
        setPreparedResult(prepareBinaryField());
    }

    /**
     * A null adapter result adds nothing. Each value goes through String.valueOf, so a null
     * attribute value becomes the text "null".
     */
    @Override
    protected void processResults(BinaryField dataAdapterResult) throws DataAdapterException {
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
        return isStorageSizeCheckDefined();
    }

    /**
     * Later puts overwrite earlier ones for the same key. Query parameters from the request
     * context are merged first, then those read through RequestUtils, and request parameters named
     * after BinaryOperandAttributes constants last. For example, queryparams {X: a} together with
     * a request parameter X=b, where X is such a constant, leaves X=b.
     */
    private void populateInputMapWithBinaryAttributes() {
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

}

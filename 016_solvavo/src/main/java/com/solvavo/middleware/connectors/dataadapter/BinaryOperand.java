/*
 * Base for binary data-adapter operations. Before the call, it creates the async handler and
 * merges query params, plus any request parameter named like a binary attribute, into the input
 * map; it then builds the BinaryField request from that map. Afterwards each attribute of the
 * returned BinaryField is copied into the result as a string param. These operations run the
 * storage limit check whenever one is defined.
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

    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler)
            throws DataAdapterException {
        dataAdapterAsyncHandler = new DataAdapterAsyncHandler<>(this, asyncHandler);
        // Must run before prepareBinaryField, which reads its values only from the input map.
        populateInputMapWithBinaryAttributes();
        preparedResult = prepareBinaryField();
    }

    @Override
    protected void processResults(BinaryField dataAdapterResult) throws DataAdapterException {
        if (dataAdapterResult != null) {
            Map<String, Object> attributes = dataAdapterResult.getAttributes();
            Set<String> keySet = attributes.keySet();
            for (String key : keySet) {
                Object object = attributes.get(key);
                // String.valueOf turns a null attribute into the text "null" instead of failing.
                setResultParamString(key, String.valueOf(object));
            }
        }
    }

    @Override
    protected boolean isStorageSizeCheckRequired() {
        return isStorageSizeCheckDefined();
    }

    /**
     * Writes into the shared input map in place, so that map must not be null. Later puts
     * overwrite earlier ones for the same key, so explicit request parameters override query
     * params.
     */
    private void populateInputMapWithBinaryAttributes() {
        DataAdapterData dataAdapterdata = getDataAdapterData();
        Map<String, Object> inputMap = dataAdapterdata.getInputMap();
        DataControllerRequest request = dataAdapterdata.getDataControllerRequest();

        if (request.containsKeyInRequestContext("queryparams")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> queryParams = (Map<String, Object>) request.getAttribute("queryparams");
            inputMap.putAll(queryParams);
        }

        if (RequestUtils.getAttribute(request, "queryparams") != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> queryParams = (Map<String, Object>) RequestUtils.getAttribute(request, "queryparams");
            inputMap.putAll(queryParams);
        }

        for (BinaryOperandAttributes binAttribute : BinaryOperandAttributes.values()) {
            if (request.getParameter(binAttribute.name()) != null) {
                inputMap.put(binAttribute.name(), request.getParameter(binAttribute.name()));
            }
        }
    }
}

/*
 * Serializes a ResultRow from the JSON object of its row. A "[]" string stored under the metadata
 * object name is replaced with an empty JSON object. Each result param is then written onto that
 * object through OfflineUtil before its JSON text is returned. The response argument is not used.
 */
package com.solvavo.middleware.convertions;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.util.OfflineUtil;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.request.builder.ResultRow;

import org.json.JSONException;

/**
 * 
 * A Utility class to convert a ResultRow to JSON
 *
 */
public final class RowToJSON {

    /**
     * Compared with the string value of the object-name field, e.g. {"orders":"[]"} with object
     * name "orders" becomes {"orders":{}}.
     */
    private static final Object EMPTY_ARRAY_PARAM = "[]";

    public static String convert(ResultRow row, DataControllerResponse dcresponse) throws JSONException {
        return convertRow(row);
    }

    private static String convertRow(ResultRow resultRow) throws JSONException {
        
        JsonObject jsonObject = resultRow.getRow().getJsonElement().getAsJsonObject();
        String objectName = resultRow.getRow().getMetadata().getObjectName();
        
        if (jsonObject.has(objectName) && jsonObject.get(objectName).isJsonPrimitive() &&
                EMPTY_ARRAY_PARAM.equals(jsonObject.get(objectName).getAsString())) {
            jsonObject.add(objectName, new JsonObject());
        }
        
        copyResultParamsToRow(resultRow, jsonObject);
        
        resultRow = null;
        return jsonObject.toString();
    }
    
    private static void copyResultParamsToRow(ResultRow resultRow, JsonObject jsonObject) {
        
        for (Param param : resultRow.getAllParams()) {
            // Each param passes its name, value and declared type to OfflineUtil, which writes it
            // into the row's JSON object.
            OfflineUtil.addTypedValueToJson(param.getName(), param.getValue(), param.getType(), jsonObject);
        }
        
    }
    
    private RowToJSON(){}
    
    
}

/*
 * Keeps JSON conversion of results reachable at this older package path. Every public method is
 * static and passes its arguments unchanged to the method of the same name in the dataobject
 * package. It returns that method's result and lets its JSONException propagate. No logic or state
 * lives here, so any change in conversion behaviour has to be made in the delegate.
 */
package com.solvavo.middleware.convertions;

import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegates to {@link com.solvavo.middleware.dataobject.ResultToJSON}.
 **/
@Deprecated
public final class ResultToJSON {
    /**
     * The private constructor and the final class mean this class is never instantiated or
     * subclassed, so callers use only the static methods.
     */
    private ResultToJSON() {
    }

    public static String convert(Result result) throws JSONException {
        return com.solvavo.middleware.dataobject.ResultToJSON.convert(result);
    }

    public static String convert(Result result, DataControllerResponse dcresponse) throws JSONException {
        return com.solvavo.middleware.dataobject.ResultToJSON.convert(result, dcresponse);
    }

    /**
     * Method to convert a dataset to a json array
     * 
     * @param dataset
     * @return
     */
    public static JSONArray convertDataset(Dataset dataset) throws JSONException {
        return com.solvavo.middleware.dataobject.ResultToJSON.convertDataset(dataset);
    }

    /**
     * Method to convert a record to a json object
     * 
     * @param record
     * @return
     */
    public static JSONObject convertRecord(Record record) throws JSONException {
        return com.solvavo.middleware.dataobject.ResultToJSON.convertRecord(record);
    }

    public static String debugConvert(Result result) throws JSONException {
        return com.solvavo.middleware.dataobject.ResultToJSON.debugConvert(result);
    }

    public static boolean isDefaultParam(String paramName) {
        return com.solvavo.middleware.dataobject.ResultToJSON.isDefaultParam(paramName);
    }
}

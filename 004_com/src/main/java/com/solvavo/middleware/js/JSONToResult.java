package com.solvavo.middleware.js;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.dataobject.AbstractRecord;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceOutput;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class(JSONToResult) is used for creating result object with json object
 *
 * @see Service
 * @see Result
 */

public final class JSONToResult {

    private static final Logger LOGGER = Logger.getLogger(JSONToResult.class);

    /**
     * This method is used for creating result object based on Service and json object
     *
     * @param result
     * @param service
     * @param jsonString object in string format
     * @exception JSONException
     */
    public static void getResult(Result result, Service service, String jsonString) throws JSONException {

        // Throws JSONException when the string is not a JSON object, so a top-level array or blank
        // input never reaches makeResult.
        JSONObject jsonObject = new JSONObject(jsonString);

        makeResult(result, service, jsonObject);

    }

    /**
     * This method is used for creating dataset object including dataset records and params based on iput
     * json string passed
     *
     * @param jsonString JSON stirng with dataset format
     * @param id ID of dataset to be createed
     * @return the created dataset
     */
    public static Dataset convertJSON2Dataset(String jsonString, String id) {
        Dataset dataset = new Dataset();
        //set default id as passed in the method
        dataset.setId(id);
        if (StringUtils.isBlank(jsonString)) {
            return dataset;
        }
        try {
            // Only a leading '{' or '[' is detected; leading whitespace before either falls
            // through to the error log and returns an empty dataset.
            if (jsonString.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> itr = jsonObject.keys();
                // Only the first key is used, so in {"a":[...],"b":[...]} the "b" entry is ignored
                // and the dataset id becomes "a".
                if (itr.hasNext()) {
                    String key = itr.next();
                    //override id with json object key
                    dataset.setId(key);
                    // A non-array value under the key raises JSONException, which the
                    // JSONException handler logs.
                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                    convertJSONArray2Dataset(jsonArray, dataset);
                }
            } else if (jsonString.startsWith("[")) {
                convertJSONArray2Dataset(new JSONArray(jsonString), dataset);
            } else {
                LOGGER.E().errorLog(Logger.T, "JSON string is not starting with { or [");
            }
        } catch (JSONException jExe) {
            // Parse failures are logged and swallowed, so callers receive a dataset that may hold
            // only the records converted before the failure.
            LOGGER.E().errorLog(Logger.T, "JSON to Dataset conversion exception", jExe);
        }

        return dataset;
    }

    /**
     * Meta builder for creating result object based on Service and json object
     *
     * @param result
     * @param service
     * @param jsonObject
     * @exception JSONException
     */
    private static void makeResult(Result result, Service service, JSONObject jsonObject) throws JSONException {
        ServiceOutput sout = service.getServiceOutput();

        // A missing "opstatus" counts as success (0), so plain payloads are mapped through the
        // service output definition.
        int opstatus = jsonObject.optInt("opstatus", 0);

        result.addOpstatusParam(opstatus);
        
		// Params, records and datasets are filled only on success; on failure only the error
		// message and status code are added.
		if (opstatus == 0) {
			processParams(result, sout.getParams(), jsonObject);
			processRecord(result, sout.getRecords(), jsonObject, null);
			makeResult(result, sout.getDatasets(), jsonObject);

		} else {
			if (ExceptionUtil.enableErrorDescription()) {
				// getString throws JSONException if "errmsg" is absent, so a non-zero opstatus
				// without it fails the whole conversion when error descriptions are enabled.
				result.addErrMsgParam(jsonObject.getString("errmsg"));
			}
		}
        
        // Checked independently of opstatus, so the HTTP status code is copied for both success
        // and failure.
        if(jsonObject.has("httpStatusCode")) {
            result.addHttpStatusCodeParam(jsonObject.getInt("httpStatusCode"));
        }
    }

    /**
     * This method is used for creating result/dataset/record output with param format
     *
     * @param result/Dataset/Record object
     * @param params registry parameters
     * @param jsonObject
     */
	static void processParams(AbstractRecord result, List<Param> params, JSONObject jsonObject) {
    	for(Param param: params) {
    		result.addParam(buildParam(param, jsonObject));
    	}
    }
	
	private static com.solvavo.middleware.dataobject.Param buildParam(Param param, JSONObject jsonObject){
        String type = param.getDataType();
        String key = param.getName();

        // The value defaults to empty so a param is always added, even when its key is missing or
        // of the wrong JSON type.
        com.solvavo.middleware.dataobject.Param resultParam = new com.solvavo.middleware.dataobject.Param(key, "", type.toLowerCase());
        try {
            if ("string".equalsIgnoreCase(type)) {
                resultParam.setValue(jsonObject.getString(key));
            } else if ("image".equalsIgnoreCase(type)) {
                resultParam.setValue(jsonObject.getString(key));
            } else if ("double".equalsIgnoreCase(type)) {
                // Numbers are stored as strings, for example 3 read as double becomes "3.0" and
                // true becomes "true".
                resultParam.setValue(jsonObject.getDouble(key) + "");
            } else if ("int".equalsIgnoreCase(type)) {
                resultParam.setValue(jsonObject.getInt(key) + "");
            } else if ("boolean".equalsIgnoreCase(type)) {
                resultParam.setValue(jsonObject.getBoolean(key) + "");
            } else if ("collection".equalsIgnoreCase(type)) {
                resultParam.setObjectValue(jsonObject.getJSONArray(key));
            } else {
                // Unknown types keep the declared casing here, overriding the lowercased type set
                // in the constructor.
                resultParam.setType(type);
                resultParam.setValue(jsonObject.get(key) + "");
            }
        } catch (JSONException jex) {
            // Any missing key or type mismatch yields an empty value instead of failing the whole
            // result.
            resultParam.setValue("");
        }
    	return resultParam;
	}

    /**
     * This method is used for creating result output with record format
     *
     * @param result
     * @param serviceRecords registry records
     * @param jsonObject
     * @param parentRecord
     * @exception JSONException
     */
    static void processRecord(Result result, List<com.solvavo.middleware.registry.vo.Record> serviceRecords, JSONObject jsonObject,
        Record parentRecord) throws JSONException {
        for (com.solvavo.middleware.registry.vo.Record record : serviceRecords) {
            String recordId = record.getId();
            // Records declared in the service output but absent from the JSON are skipped, not
            // added empty.
            if (!jsonObject.has(recordId)) {
                continue;
            }

            // Throws JSONException if the key holds a non-object, which aborts the whole result.
            JSONObject recordJson = jsonObject.getJSONObject(recordId);

            Record newRecord = new Record();
            newRecord.setId(recordId);
            // record and subrecord/param datasets

            processParams(newRecord, record.getParams(), recordJson);
            // Nested records are attached to newRecord through the parentRecord argument; result
            // is passed only to satisfy the signature.
            processRecord(result, record.getRecords(), recordJson, newRecord);

            for (com.solvavo.middleware.registry.vo.Dataset recordDataset : record.getDatasets()) {
                makeRecord(newRecord, recordDataset, recordJson);
            }

            // A null parent marks a top-level record, which goes onto the result itself.
            if (parentRecord == null) {
                result.addRecord(newRecord);
            } else {
                parentRecord.addRecord(newRecord);
            }
        }
    }

    // ------------------- Utility methods/recursive methods ----------------
    /**
     * This method is used for creating result output with dataset format
     *
     * @param result
     * @param serviceDatasets registry datsets
     * @param jsonObject
     * @exception JSONException
     */
    private static void makeResult(Result result, ArrayList<com.solvavo.middleware.registry.vo.Dataset> serviceDatasets, JSONObject jsonObject)
        throws JSONException {
        for (com.solvavo.middleware.registry.vo.Dataset serviceDataset : serviceDatasets) {

            String id = serviceDataset.getId();
            if (! jsonObject.has(id)) {
                continue;
            }

            JSONArray jsonArray = jsonObject.getJSONArray(id);

            Dataset resultDataset = new Dataset(id);
            for (int j = 0; j < jsonArray.length(); j++) {
                // Each array element must be a JSON object; a primitive element raises
                // ClassCastException.
                JSONObject jobj = (JSONObject) jsonArray.get(j);
                Record resultRecord = new Record();
                makeRecord(resultRecord, serviceDataset, jobj);
                resultDataset.addRecord(resultRecord);
            }
            result.addDataset(resultDataset);
        }
    }

    /**
     * This internal method is used for creating dataset within a record
     *
     * @param resultRecord
     * @param serviceDataset service dataset
     * @param jsonObject
     * @throws JSONException
     */
    private static void makeRecord(Record resultRecord, com.solvavo.middleware.registry.vo.Dataset serviceDataset, JSONObject jsonObject)
        throws JSONException {
        processParams(resultRecord, serviceDataset.getParams(), jsonObject);

        // Records inside a dataset row get only their own params; their nested records and
        // datasets are not processed.
        for (com.solvavo.middleware.registry.vo.Record innerRecord: serviceDataset.getRecords()) {

            String recordId = innerRecord.getId();
            if (! jsonObject.has(recordId)) {
                continue;
            }

            Record record = new Record();
            record.setId(recordId);
            JSONObject recordJson = jsonObject.getJSONObject(recordId);

            processParams(record, innerRecord.getParams(), recordJson);
            
            resultRecord.addRecord(record);
        }

        for (com.solvavo.middleware.registry.vo.Dataset innerServiceDataset : serviceDataset.getDatasets()) {

            String id = innerServiceDataset.getId();
            if (!jsonObject.has(id)) {
                continue;
            }

            JSONArray jsonArray = jsonObject.getJSONArray(id);

            Dataset innerDataset = new Dataset(id);
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jobj = (JSONObject) jsonArray.get(j);
                Record innerRecord = new Record();
                // Recurses so datasets may nest to any depth defined by the service output.
                makeRecord(innerRecord, innerServiceDataset, jobj);
                innerDataset.addRecord(innerRecord);
            }
            resultRecord.addDataset(innerDataset);
        }
    }

    /**
     * This internal method is used for creating dataset
     *
     * @param jsonArray JSON array
     * @param dataset Dataset object
     * @throws JSONException
     */
    private static void convertJSONArray2Dataset(JSONArray jsonArray, Dataset dataset) throws JSONException {
        if (jsonArray == null) {
            return;
        }
        for (int idx = 0; idx < jsonArray.length(); idx++) {
            // Each element must be a JSON object; a primitive raises ClassCastException.
            JSONObject jsonObj = (JSONObject) jsonArray.get(idx);

            Record record = new Record();

            for (String chKey : jsonObj.keySet()) {
                Object obj = jsonObj.get(chKey);
                if (obj instanceof JSONArray) {
                    Dataset dset = new Dataset(chKey);
                    // Nested arrays are expanded by hand one level, then deeper levels recurse
                    // through convertJSONArray2Dataset.
                    for (int i = 0; i < ((JSONArray) obj).length(); i++) {
                        Record rec = new Record();
                        JSONObject jsonOb = (JSONObject) ((JSONArray) obj).get(i);

                        for (String chhKey : jsonOb.keySet()) {
                            Object innerObj = jsonOb.get(chhKey);
                            if (innerObj instanceof JSONArray) {
                                Dataset innerDataset = new Dataset(chhKey);
                                convertJSONArray2Dataset((JSONArray) innerObj, innerDataset);
                                rec.addDataset(innerDataset);
                            } else {
                                rec.addParam(createParamFromJson(chhKey, jsonOb));
                            }
                        }
                        // Empty child objects are dropped, but top-level records are always added
                        // even when empty.
                        if (rec.getAllParams().size() > 0 || rec.getAllDatasets().size() > 0) {
                            dset.addRecord(rec);
                        }
                    }
                    record.addDataset(dset);
                } else {
                    record.addParam(createParamFromJson(chKey, jsonObj));
                }
            }
            dataset.addRecord(record);
        }
    }

    private static com.solvavo.middleware.dataobject.Param createParamFromJson(String key, JSONObject jsonObj) {
        com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(key, "");
        // A JSON null leaves the value as an empty string rather than the text "null".
        if (!jsonObj.isNull(key)) {
            param.setValue(jsonObj.get(key).toString());
        }

        // Logging goes through masking so sensitive values do not appear in debug output.
        MaskUtils.logDebugWithMasking("JSON key", param.getName(), param.getValue());
        return param;
    }

    private JSONToResult() {}
}

/*
 * Fills a Result from a JSON string by walking a Service's output definition. Only the params,
 * records and datasets that the definition declares are read, and each field is converted by its
 * declared param type. getResult parses the text and hands it to makeResult, which records the
 * status and, on success, fills top-level params, records and datasets. makeRecord then recurses
 * through nested records and datasets to the depth the definition describes. Fields absent from
 * the definition are ignored.
 */
package com.solvavo.middleware.convertions;

import com.solvavo.middleware.dataobject.AbstractRecord;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceOutput;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A Utility class
 *
 */
public final class JSONToResult {
    public static void getResult(Result result, Service service, String json) throws JSONException {	
    	JSONObject jsonObject = new JSONObject(json);
    	makeResult(result, service, jsonObject);
    }
    
    private static void makeResult(Result result, Service service, JSONObject jsonObject) throws JSONException {
    	ServiceOutput sout = service.getServiceOutput();
        // A missing "opstatus" counts as 0, i.e. success, so a plain payload such as {"name":"a"}
        // still fills params and datasets.
        int opstatus = jsonObject.optInt("opstatus", 0);
        result.addOpstatusParam(opstatus);
        if (opstatus == 0) {
            processParams(result, sout.getParams(), jsonObject);
            processRecord(result, sout.getRecords(), jsonObject);
            makeResult(result, sout.getDatasets(), jsonObject);
        } else if (ExceptionUtil.enableErrorDescription()) {
        	// Reached only for a non-zero opstatus when error descriptions are enabled; getString
        	// throws JSONException if "errmsg" is missing, and that exception propagates out of
        	// getResult.
        	result.addErrMsgParam(jsonObject.getString("errmsg"));
        }
        // Checked after the branch, so an HTTP status code is copied for both success and error
        // payloads.
        if (jsonObject.has("httpStatusCode")) {
            result.addHttpStatusCodeParam(jsonObject.getInt("httpStatusCode"));
        }        
    }
    
    private static void processParams(AbstractRecord result, List<Param> params, JSONObject jsonObject) {
    	for (Param param : params) {
    		result.addParam(buildParam(param, jsonObject));
    	}
	}
    
    private static com.solvavo.middleware.dataobject.Param buildParam(Param param, JSONObject jsonObject) {
    	
    	String type = param.getDataType();
    	String key = param.getName();
    	com.solvavo.middleware.dataobject.Param resultParam =
    			new com.solvavo.middleware.dataobject.Param(key, type.toLowerCase());
    	
    	try {
	    	if ("string".equalsIgnoreCase(type)) {
	    		resultParam.setValue(jsonObject.getString(key));
            } else if ("image".equalsIgnoreCase(type)) {
            	resultParam.setValue(jsonObject.getString(key));
            	
            } else if ("double".equalsIgnoreCase(type)) {
            	// Values are converted to the declared type before being stored as text, e.g. a
            	// declared double holding 3 becomes "3.0".
            	resultParam.setValue(jsonObject.getDouble(key) + "");
            } else if ("int".equalsIgnoreCase(type)) {
            	resultParam.setValue(jsonObject.getInt(key) + "");
            } else if ("boolean".equalsIgnoreCase(type)) {
            	resultParam.setValue(jsonObject.getBoolean(key) + "");
            } else {
            	resultParam.setType(type);
            	// Unknown types take whatever the field holds and concatenate it, so a nested
            	// object is stored as its JSON text.
            	resultParam.setValue(jsonObject.get(key) + "");
            }
    	} catch (JSONException jex) {
    		// A missing key, or a value that cannot be read as the declared type, leaves the param
    		// with an empty string instead of failing the whole conversion.
    		resultParam.setValue("");
    	}
    	
    	return resultParam;
    }
    
	private static void processRecord(Result result, List<Record> serviceRecords, JSONObject jsonObject)
			throws JSONException {
        
        for (Record record : serviceRecords) {
            String recordId = record.getId();
            if (jsonObject.has(recordId)) {
                // The record field must hold a JSON object; otherwise getJSONObject throws
                // JSONException, which ends the whole conversion.
                JSONObject recordJson = jsonObject.getJSONObject(recordId);
                com.solvavo.middleware.dataobject.Record newRecord = new com.solvavo.middleware.dataobject.Record();
                newRecord.setId(recordId);

                processParams(newRecord, record.getParams(), recordJson);
                for (Dataset recordDataset : record.getDatasets()) {
                    makeRecord(newRecord, recordDataset, recordJson);
                }

                result.addRecord(newRecord);
            }
        }
    }

    private static void makeResult(Result result, ArrayList<Dataset> serviceDatasets, JSONObject jsonObject) throws JSONException {

        for (Dataset serviceDataset : serviceDatasets) {
            String id = serviceDataset.getId();
            if (jsonObject.has(id)) {
                JSONArray jsonArray = jsonObject.getJSONArray(id);
                com.solvavo.middleware.dataobject.Dataset resultDataset = new com.solvavo.middleware.dataobject.Dataset(id);
                for (int j = 0; j < jsonArray.length(); j++) {
                    // Each array element is cast to JSONObject, so every dataset entry must be a
                    // JSON object, e.g. [{"id":1},{"id":2}] yields two records.
                    JSONObject jobj = (JSONObject) jsonArray.get(j);
                    com.solvavo.middleware.dataobject.Record resultRecord = new com.solvavo.middleware.dataobject.Record();
                    makeRecord(resultRecord, serviceDataset, jobj);
                    resultDataset.addRecord(resultRecord);
                }
                result.addDataset(resultDataset);
            }
        }
    }

    private static void makeRecord(com.solvavo.middleware.dataobject.Record resultRecord,
                            Dataset serviceDataset, JSONObject jsonObject) throws JSONException {

    	processParams(resultRecord, serviceDataset.getParams(), jsonObject);
    	
        // Nested records receive only their declared params; each is built from the matching JSON
        // object and attached to the enclosing record.
        for (Record innerRecord : serviceDataset.getRecords()) {
            String recordId = innerRecord.getId();
            if (jsonObject.has(recordId)) {
            	com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
                record.setId(recordId);
                JSONObject recordJson = jsonObject.getJSONObject(recordId);
                processParams(record, innerRecord.getParams(), recordJson);
                resultRecord.addRecord(record);
            }
        }
        
        // Nested datasets recurse through makeRecord, so a dataset declared inside a dataset
        // yields a record holding a dataset of records.
        for (Dataset innerServiceDataset : serviceDataset.getDatasets()) {
            String id = innerServiceDataset.getId();
            if (jsonObject.has(id)) {
                JSONArray jsonArray = jsonObject.getJSONArray(id);
                com.solvavo.middleware.dataobject.Dataset innerDataset = new com.solvavo.middleware.dataobject.Dataset(id);
                for (int j = 0; j < jsonArray.length(); j++) {
                	JSONObject jobj = (JSONObject) jsonArray.get(j);
                	com.solvavo.middleware.dataobject.Record innerRecord = new com.solvavo.middleware.dataobject.Record();
                    makeRecord(innerRecord, innerServiceDataset, jobj);
                    innerDataset.addRecord(innerRecord);
                }
                resultRecord.addDataset(innerDataset);
            }
        }
    }
    
    private JSONToResult(){}
    
    
}

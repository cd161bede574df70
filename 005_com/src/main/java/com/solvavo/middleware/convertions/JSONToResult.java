/*
 * Fills a Result from a JSON reply, using a Service definition as its schema: only the params and
 * datasets that the service output declares are copied, each stored as a string tagged with its
 * type. getResult parses the text and passes it to the first makeResult, which checks opstatus
 * and, on zero, calls the param and dataset overloads. Datasets go through makeRecord, which
 * recurses into nested datasets at any depth. JSON keys that are not declared are ignored.
 */
package com.solvavo.middleware.convertions;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceOutput;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONToResult{
	
	private static final Logger logger = Logger.getLogger(JSONToResult.class);
	/**
	 * The text is parsed before anything is written, so malformed JSON throws JSONException and
	 * leaves result unchanged.
	 */
	public static void getResult(Result result, Service service, String jsonString)throws JSONException{
		JSONObject jsonObjcet=null;
		jsonObjcet = new JSONObject(jsonString);
		makeResult(result, service, jsonObjcet);
	}
	
	private static void makeResult(Result result, Service service, JSONObject jsonObject)
	throws JSONException{
		ServiceOutput sout = service.getServiceOutput();
		ArrayList<Param> params = sout.getParams();
		// getInt throws JSONException when opstatus is absent or not numeric, which fails the
		// whole conversion before any param is set.
		int opstatus = jsonObject.getInt("opstatus");
		if (opstatus == 0) {
			result.setParam(new com.solvavo.middleware.dataobject.Param("opstatus", "0", "int"));
			makeResult(result, params, jsonObject);
			ArrayList<Dataset> datasets = sout.getDatasets();
			makeResult(result, datasets, jsonObject, true);
		} else {
			// On a non-zero status, only opstatus, the optional errmsg and httpStatusCode are set;
			// declared params and datasets are not copied.
			result.setParam(new com.solvavo.middleware.dataobject.Param("opstatus", opstatus+"", "int"));
			if (MiddlewareValidationListener.isLogDescError()) {
				// With the flag on, getString throws JSONException if the reply has no errmsg.
				result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg", jsonObject.getString("errmsg"), "string"));
			} 
		}
		// Checked in both branches, so a present httpStatusCode is always copied.
		if(jsonObject.has("httpStatusCode")){
			result.setParam(new com.solvavo.middleware.dataobject.Param("httpStatusCode", ""+jsonObject.getInt("httpStatusCode"), "int"));
		}
	}

	/**
	 * Adds exactly one result param for each declared param, in declaration order, whether or not
	 * the JSON holds that key. A key that is absent or cannot be read as the declared type becomes
	 * "". Type names match case-insensitively, so a declared "INT" is stored as "int"; unknown
	 * types keep their declared spelling.
	 */
	private static void makeResult(Result result, ArrayList<Param> params,
			JSONObject jsonObject) {

		int paramSz=params.size();
		Param param=null;
		String type=null;
		String key=null;
		com.solvavo.middleware.dataobject.Param resultParam = null;
		for (int i=0;i<paramSz;i++) {
			param = params.get(i);
			type = param.getDataType();
			key = param.getName();
			if (type.equalsIgnoreCase("string")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("string");
				try {
					resultParam.setValue(jsonObject.getString(key));
				}catch (JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			} else if (type.equalsIgnoreCase("image")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("image");
				try {
					resultParam.setValue(jsonObject.getString(key));
				}catch (JSONException jex) {
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			} else if (type.equalsIgnoreCase("double")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("double");
				try{
					// The number is stored in Java double form, so JSON 5 becomes "5.0".
					resultParam.setValue(jsonObject.getDouble(key)+"");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			} else if (type.equalsIgnoreCase("int")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("int");
				try{
					resultParam.setValue(jsonObject.getInt(key)+"");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			} else if (type.equalsIgnoreCase("boolean")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("boolean");
				try{
					resultParam.setValue(jsonObject.getBoolean(key)+"");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			} else {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType(type);
				try{
					// Any JSON value is taken in its toString form, so a nested object or array is
					// stored as JSON text.
					resultParam.setValue(jsonObject.get(key)+"");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			}
		}
	}
	
	
	
	/**
	 * Builds one result dataset for each declared dataset whose id appears as a key at the top
	 * level of the reply.
	 */
	private static void makeResult(Result result, ArrayList<Dataset> serviceDatasets, 
			JSONObject jsonObject, boolean deep) throws JSONException{
		int datasetSz = serviceDatasets.size();
		Dataset serviceDataset=null;
		com.solvavo.middleware.dataobject.Dataset resultDataset=null;
		Record resultRecord=null;
		
		JSONArray jsonArray =null;
		JSONObject jobj =null;
		for (int i=0;i<datasetSz;i++) {
			serviceDataset=serviceDatasets.get(i);
			String id = serviceDataset.getId();
			// A declared dataset with no matching key is skipped entirely rather than added empty;
			// an empty array still adds a dataset with no records.
			if(jsonObject.has(id)){
				// getJSONArray throws JSONException if the value is not an array, which aborts the
				// rest of the conversion.
				jsonArray = jsonObject.getJSONArray(id);
				resultDataset=new com.solvavo.middleware.dataobject.Dataset(id);
				for(int j=0;j<jsonArray.length();j++){
					// Every element must be a JSON object; any other element throws
					// ClassCastException, which is not caught here.
					jobj = (JSONObject)jsonArray.get(j);
					resultRecord =new Record();
					makeRecord(resultRecord,serviceDataset,jobj);
					resultDataset.setRecord(resultRecord);
				}
				result.setDataSet(resultDataset);
			}
		
		}
		
	}
	
	/**
	 * Fills one record using the same per-type rules as the top-level param overload, then
	 * attaches the nested datasets declared under serviceDataset.
	 */
	private static void makeRecord(Record resultRecord,
		Dataset serviceDataset, JSONObject jsonObject) throws JSONException{
		ArrayList<Param> params = serviceDataset.getParams();
		int paramSz = params.size();
		Param param=null;
		String type=null;
		String key=null;
		com.solvavo.middleware.dataobject.Param resultParam = null;
		for (int i=0;i<paramSz;i++) {

			param = params.get(i);
			type = param.getDataType();
			key = param.getName();
			if (type.equalsIgnoreCase("string")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("string");
				try {
					resultParam.setValue(jsonObject.getString(key));
				}catch (JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			} else if (type.equalsIgnoreCase("image")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("image");
				try {
					resultParam.setValue(jsonObject.getString(key));
				}catch (JSONException jex) {
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			} else if (type.equalsIgnoreCase("double")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("double");
				try{
					resultParam.setValue(jsonObject.getDouble(key)+"");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			} else if (type.equalsIgnoreCase("int")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("int");
				try{
					resultParam.setValue(jsonObject.getInt(key)+"");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			} else if (type.equalsIgnoreCase("boolean")) {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("boolean");
				try{
					resultParam.setValue(jsonObject.getBoolean(key)+"");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			} else {
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType(type);
				try{
					resultParam.setValue(jsonObject.get(key)+"");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			}		
		}
		
		// Nested datasets are built recursively into the record
		ArrayList<Dataset> innerServiceDatasets = serviceDataset.getDatasets();
		// Inner ids are looked up inside this record's own JSON object, so a dataset "orders" with
		// an inner "items" reads orders[j].items, not a top-level "items".
		for(Dataset innerServiceDataset:innerServiceDatasets){
			String id = innerServiceDataset.getId();
			JSONArray jsonArray = null;
			JSONObject jobj = null;
			com.solvavo.middleware.dataobject.Dataset innerDataset = null;
			Record innerRecord = null;
			if(jsonObject.has(id)){
				jsonArray = jsonObject.getJSONArray(id);
				innerDataset=new com.solvavo.middleware.dataobject.Dataset(id);
				for(int j=0;j<jsonArray.length();j++){
					jobj = (JSONObject)jsonArray.get(j);
					innerRecord =new Record();
					makeRecord(innerRecord,innerServiceDataset,jobj);
					innerDataset.setRecord(innerRecord);
				}
				resultRecord.setDataset(innerDataset);
			}
		}
	}

}

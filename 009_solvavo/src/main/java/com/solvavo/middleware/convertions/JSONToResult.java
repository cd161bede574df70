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

/**
 * Utility class to create Result object from a JSON object.
 * <p>
 * This class uses the following classes from the org.json namespace
 * 	<ul><li> org.json.JSONObject
 * 			<li> org.json.JSONArray
 * 			<li> org.json.JSONException </ul>
 * This class uses classes from the com.solvavo.middleware.dataobject namespace.
 */
public class JSONToResult {
	
	private static final Logger logger = Logger.getLogger( JSONProcessor.class );
	
	/**
	 * Creates a Result object from a JSON object
	 * 
	 * @param		result		output object to store the Result object
	 * @param		service		Service object that defines the schema of the JSON/Result
	 * @param		jsonString	String to be converted to a Result object
	 * @exception	JSONException
	 */
	public static void getResult(Result result, Service service, String jsonString ) throws JSONException{
	
		JSONObject jsonObjcet = null;		
		// Malformed text throws JSONException to the caller before the result is touched.
		jsonObjcet = new JSONObject(jsonString);
		makeResult(result, service, jsonObjcet);
		
	}

	/**
	 * Converts a JSONObject to a Result Object
	 * 
	 * @param 		result		output object to store the Result object
	 * @param 		service		Service object that defines the schema of the JSON/Result
	 * @param 		jsonObject 	JSONObject to be used to create a Result object
	 * @exception	JSONException
	 */
	private static void makeResult(Result result, Service service, JSONObject jsonObject) throws JSONException {
		
	    ServiceOutput sout = service.getServiceOutput();
		ArrayList<Param> params = sout.getParams();
		// A missing or non-numeric "opstatus" throws JSONException; it decides whether data is
		// read at all.
		int opstatus = jsonObject.getInt("opstatus");
		// Only on opstatus 0 are the declared params and datasets copied into the result.
		if(opstatus == 0){
			result.setParam(new com.solvavo.middleware.dataobject.Param("opstatus", "0", "int"));
			makeResult(result, params, jsonObject);
			ArrayList<Dataset> datasets = sout.getDatasets();
			makeResult(result, datasets, jsonObject, true);
		}
		else{
			result.setParam(new com.solvavo.middleware.dataobject.Param("opstatus", "" + opstatus, "int"));
			// errmsg is copied only when error descriptions are enabled, and a missing "errmsg"
			// then throws JSONException.
			if(MiddlewareValidationListener.isLogDescError())
				result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg", jsonObject.getString("errmsg"), "string"));
		}
	}

	/**
	 * Converts the params data from JSON object to Result object
	 * 
	 * @param 		result 		output object to store the Result object
	 * @param 		params 		list of Param objects that defines the schema of the JSON object
	 * @param 		jsonObject 	contains the data to be stored in the output Result object
	 */
	private static void makeResult(Result result,
			ArrayList<Param> params, JSONObject jsonObject) {
		Param param = null;
		int paramSz = params.size();
		String type = null, key = null;
		com.solvavo.middleware.dataobject.Param resultParam = null;
		// Only params declared by the service are read, in declaration order; JSON keys not
		// declared are ignored.
		for(int i = 0; i < paramSz; i++){
			param = params.get(i);
			type = param.getDataType();
			key = param.getName();
			// Data types match case-insensitively; an unrecognised type adds nothing to the
			// result.
			if(type.equalsIgnoreCase("string")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("string");
				try{
					// A missing or unconvertible value becomes an empty string rather than failing
					// the whole result.
					resultParam.setValue(jsonObject.getString(key));
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			}
			else if(type.equalsIgnoreCase("image")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("image");
				try{
					resultParam.setValue(jsonObject.getString(key));
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			}
			else if(type.equalsIgnoreCase("double")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("double");
				try{
					// Numbers are stored as text, e.g. 3 becomes "3.0" for a double param.
					resultParam.setValue(jsonObject.getDouble(key) + "");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			}
			else if(type.equalsIgnoreCase("int")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("int");
				try{ 
					resultParam.setValue(jsonObject.getInt(key) + "");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			}
			else if(type.equalsIgnoreCase("boolean")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("boolean");
				try{
					resultParam.setValue(jsonObject.getBoolean(key) + "");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				result.setParam(resultParam);
			}
		}
	}
	
	/**
	 * Converts the datasets data from JSON object to Result object
	 * 
	 * @param 		result 		output object to store the Result object
	 * @param 		serviceDatasets list of Dataset objects that define the schema of the JSON object
	 * @param 		jsonObject 	contains the data to be stored in the output Result object
	 * @param		singleCol	unused; distinguishes this overload
	 * @exception	JSONException 
	 */
	private static void makeResult(Result result,
			ArrayList<Dataset> serviceDatasets, JSONObject jsonObject, 
			boolean singleCol) throws JSONException {

		Dataset serviceDataset = null;
		int datasetSz = serviceDatasets.size();
		String type = null, key = null;
		com.solvavo.middleware.dataobject.Dataset resultDataset = null;
		Record resultRecord = null;
		for(int i = 0; i < datasetSz; i++){
			serviceDataset = serviceDatasets.get(i);
			String id  = serviceDataset.getId();
			resultDataset = new com.solvavo.middleware.dataobject.Dataset(id);
			ArrayList<Param> datasetParams = serviceDataset.getParams();
			JSONArray jsonArray = jsonObject.getJSONArray(id);
			for(int j = 0; j < jsonArray.length(); j++){
				// Every array element must be a JSON object; other elements throw
				// ClassCastException.
				JSONObject jobj = (JSONObject)jsonArray.get(j);
				resultRecord = new Record();
				makeRecord(resultRecord, datasetParams, jobj);
				// Records are added in JSON array order.
				resultDataset.setRecord(resultRecord);
			}
			result.setDataSet(resultDataset);
		}
	}

	/**
	 * Converts a JSONObject to a single record
	 * @param 		resultRecord 	output result object of type Record
	 * @param 		params 		list of Param objects that define the schema of the JSON object
	 * @param 		jsonObject 	JSONObject that contains the data
	 */
	private static void makeRecord(Record resultRecord, ArrayList<Param> params,
			JSONObject jsonObject) {

		Param param = null;
		int paramSz = params.size();
		String type = null, key = null;
		com.solvavo.middleware.dataobject.Param resultParam = null;
		// Same per-type rules as the param conversion, applied to one record: missing or
		// wrong-typed values become "".
		for(int i = 0; i < paramSz; i++){
			param = params.get(i);
			type = param.getDataType();
			key = param.getName();
			if(type.equalsIgnoreCase("string")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("string");
				try{
					resultParam.setValue(jsonObject.getString(key));
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			}
			else if(type.equalsIgnoreCase("image")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("image");
				try{
					resultParam.setValue(jsonObject.getString(key));
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			}
			else if(type.equalsIgnoreCase("double")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("double");
				try{
					resultParam.setValue(jsonObject.getDouble(key) + "");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			}

			else if(type.equalsIgnoreCase("int")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("int");
				try{
					resultParam.setValue(jsonObject.getInt(key) + "");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			}
			else if(type.equalsIgnoreCase("boolean")){
				resultParam = new com.solvavo.middleware.dataobject.Param();
				resultParam.setName(key);
				resultParam.setType("boolean");
				try{
					resultParam.setValue(jsonObject.getBoolean(key) + "");
				}catch(JSONException jex){
					resultParam.setValue("");
				}
				resultRecord.setParam(resultParam);
			}
		}
	}
}

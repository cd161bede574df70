/*
 * Formats create, update, partial-update and delete results so that each carries the record's
 * primary-key values from the object metadata. Update and partial update read each key from the
 * first record under the object's name in the middleware response and fall back to the request
 * parameter of the same name. Delete takes key values from request parameters only. A partial
 * update or delete response detected as status 204 is returned as received, and every response
 * built here gets the middleware attributes copied onto it.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.List;

public class PrimaryKeyResponseFormatter extends AbstractOnlineResponseFormatter{

	/**
	 * Used only by prepareCreateResponse, where it is passed to insertPk.
	 */
	private ApplicationMetadata appMetaData;
	/**
	 * Serves as the fallback source of key values for update and partial update. Delete uses the
	 * request passed to it instead.
	 */
	private DataControllerRequest dataControllerRequest;
	
	public PrimaryKeyResponseFormatter( ApplicationMetadata appMetaDataObject,
			DataControllerRequest dcRequestObject){
		 this.appMetaData = appMetaDataObject;
		 this.dataControllerRequest = dcRequestObject;
	}
		
	@Override
	JsonObject prepareCreateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
		
		// The record is extracted from the response and gets its key inserted. The middleware
		// attributes are then copied from the original response, not from the extracted record.
		JsonObject jsonRecord = extractMiddlewareResponse(middlewareResponse,objectMetaData);
		JsonObject outputResponse = ResponseFormatterUtil.insertPk(jsonRecord, objectMetaData, this.appMetaData); 
		ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);	
		
		return outputResponse;
	}
	
	/**
	 * Prepares Update Response
	 * 
	 * @param middlewareResponse
	 * @param objectMetaData
	 */

	@Override
	JsonObject prepareUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
		
		JsonObject outputResponse = new JsonObject();		
		List<String> primaryKeys = objectMetaData.getPrimaryKeys();		
		// totalRecords is always 1, whatever the middleware returned. updatedRecords is copied
		// only when present, and it must be numeric for getAsInt.
		outputResponse.addProperty("totalRecords", 1);
		
		if (middlewareResponse.has("updatedRecords"))
        {
			outputResponse.addProperty("updatedRecords", middlewareResponse.get("updatedRecords").getAsInt());
        }
		addPrimaryKeyToResponse(dataControllerRequest,middlewareResponse,outputResponse,primaryKeys,objectMetaData.getName());
		ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
		
		return outputResponse;
	}
	
	/**
	 * Prepares Partial Update Response
	 * 
	 * @param middlewareResponse
	 * @param objectMetaData
	 */

	@Override
	JsonObject preparePartialUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) 
	{
		JsonObject outputResponse = new JsonObject();		
		// A 204 response is passed back unchanged, with no totalRecords and no key values added.
		boolean isEmptyResponse = isStatus204(middlewareResponse);
		
		if(!isEmptyResponse)
		{
			outputResponse.addProperty("totalRecords", 1);
			
			if (middlewareResponse.has("updatedRecords"))
	        {
				outputResponse.addProperty("updatedRecords", middlewareResponse.get("updatedRecords").getAsInt());
	        }
					
			List<String> primaryKeys = objectMetaData.getPrimaryKeys();
			addPrimaryKeyToResponse(dataControllerRequest,middlewareResponse,outputResponse,primaryKeys,objectMetaData.getName());
			ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
		}
		else
		{
			outputResponse = middlewareResponse;
		}
		
		return outputResponse;
	}
	
	@Override
	JsonObject prepareDeleteResponse(JsonObject middlewareResponse,	ObjectMetadata objectMetaData, DataControllerRequest dcRequest) 
	{
		JsonObject outputResponse = new JsonObject();
		boolean isEmptyResponse = isStatus204(middlewareResponse);
		List<String> primaryKeys = objectMetaData.getPrimaryKeys();
		
		if(!isEmptyResponse)
		{
			outputResponse.addProperty("totalRecords", 1);
			
			if (middlewareResponse.has("deletedRecords"))
	        {
	            outputResponse.addProperty("deletedRecords", middlewareResponse.get("deletedRecords").getAsInt());
	        }
			
			// Each key value comes from the request parameter of the same name. Gson writes a JSON
			// null for a null String, so a key missing from the request still appears, with a null
			// value.
			for(String primaryKey: primaryKeys)
			{				
				String value = dcRequest.getParameter(primaryKey);				
				outputResponse.addProperty(primaryKey, value);
			}
			ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
		}
		else{
			outputResponse = middlewareResponse;
		}
		
		return outputResponse;
	}
	
	/**
	 * A value found in the middleware response wins over the request parameter, so a key returned
	 * by the middleware replaces the one the client sent.
	 */
	private void addPrimaryKeyToResponse(DataControllerRequest dcRequest,JsonObject middlewareResponse,JsonObject outputResponse,List<String> primaryKeys,String objectName)
	{
		if( !primaryKeys.isEmpty())
		{
			for(String primaryKey:primaryKeys)
			{
				JsonElement pkValue = getPkValueFromResponse(middlewareResponse,primaryKey,objectName);
				
				if(pkValue != null)
				{
					outputResponse.add(primaryKey, pkValue);
				}
				else
				{
					outputResponse.addProperty(primaryKey, dcRequest.getParameter(primaryKey));
				}
			}
		}
	}

	/**
	 * Looks under middlewareResponse[objectName] at the first element of a non-empty array when
	 * that element is an object, or at the value itself when it is an object. It returns that
	 * record's element for the key, or null when the object name, the record or the key is
	 * missing. For example, {"Orders":[{"id":5}]} with key "id" and object name "Orders" gives 5.
	 */
	public JsonElement getPkValueFromResponse(JsonObject middlewareResponse,String primaryKey,String objectName){
		if(middlewareResponse.has(objectName)){
			JsonObject responseRecord = null;
			if(middlewareResponse.get(objectName).isJsonArray() && middlewareResponse.get(objectName).getAsJsonArray().size() >0){
				JsonArray responseRecords = middlewareResponse.get(objectName).getAsJsonArray();
				if (responseRecords.get(0) != null && responseRecords.get(0).isJsonObject()) {
					responseRecord = responseRecords.get(0).getAsJsonObject();
				}
			}else if(middlewareResponse.get(objectName).isJsonObject()){
				responseRecord = middlewareResponse.get(objectName).getAsJsonObject();
			}
			if( responseRecord != null){
				if(responseRecord.has(primaryKey)){
					return responseRecord.get(primaryKey);
				}
			}
		}
		return null;
	}

}

package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;

public abstract class AbstractOnlineResponseFormatter {

    /**
     * Prepares the response of the DB Layer
     * 
     * @param middlewareResponse
     * @param objectMetaData
     * @return final response
     */
    public JsonObject prepareGetResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
    	
        //final response to be returned
        JsonObject outputResponse = new JsonObject();
        
        //variable to store result returned by middleware
        JsonObject resultResponse = new JsonObject();
        
		String objectId = objectMetaData.getName();
		// A response keyed by the object name holds the data; an array goes straight into
		// "records", and an object becomes the single record.
		if (middlewareResponse.has(objectId)) {
			JsonElement middlewareResponseObject = middlewareResponse
				 .get(objectId);
			if (middlewareResponseObject.isJsonArray()) {
				outputResponse.add("records", middlewareResponseObject
										  .getAsJsonArray());
			} else {
				resultResponse = middlewareResponseObject
										 .getAsJsonObject();
			}
		  /*
			* Without the object key the entire middlewareResponse becomes the resultResponse.
			* The status code and operation status are moved to the output response.
		*/
		} else {
			// Status fields are moved out of middlewareResponse, which is then used as the record,
			// so they do not show up as record data.
			if(middlewareResponse.has("httpStatusCode")){
				Long httpStatusCode = middlewareResponse.get("httpStatusCode").getAsLong();
				outputResponse.addProperty("httpStatusCode", httpStatusCode);
				middlewareResponse.remove("httpStatusCode");
			}
			
			if(middlewareResponse.has("opstatus")){
				int opStatus = middlewareResponse.get("opstatus").getAsInt();
				outputResponse.addProperty("opstatus", opStatus);
				middlewareResponse.remove("opstatus");
			}			
			resultResponse = middlewareResponse;
		}
		
		// Every response gets a "records" array: a single record is wrapped, and an empty record
		// gives [] rather than [{}].
		if (!outputResponse.has("records")) {
			JsonArray responseJson = new JsonArray();
			if (!resultResponse.entrySet()
							   .isEmpty()) {
				responseJson.add(resultResponse);
			}
			outputResponse.add("records", responseJson);
		}
		
		// Runs after the status keys were removed, so in the no-key case it sees the middleware
		// response without them.
		ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
		
        return outputResponse;
    }

	/**
	 * Retrieves the relevant data from Middleware Response
	 * 
	 * @param middlewareResponse
	 * @param objectMetaData
	 * @return database Response
	 */
	protected JsonObject extractMiddlewareResponse (JsonObject middlewareResponse,
			ObjectMetadata objectMetaData) {

		JsonObject jsonRecord = null;
		
		// Under the object name key the records are in a json array;
		// without that key the middleware response itself is the record
		
		String objectId = objectMetaData.getName();
		if(middlewareResponse.has(objectId)){
			// Assumes the value under the object name is an array; an empty array gives an
			// empty record.
			JsonArray jsonArray = middlewareResponse.get(objectId).getAsJsonArray();
			// Capture the first element of the array
			jsonRecord = jsonArray.size() > 0 ? jsonArray.get(0).getAsJsonObject() : new JsonObject();
		} else {
			jsonRecord = middlewareResponse;
		}
		
		return jsonRecord;
	}

	/**
	 * Decides whether the operation should have 204 returned or not
	 * 
	 * @param middlewareResponse
	 * @return true/false based on the httpStatus code in the MW response
	 */
	public boolean isStatus204(JsonObject middlewareResponse) {
		// has() is checked first so a response without a status code returns false instead of
		// failing on get().
		return middlewareResponse.has("httpStatusCode") && middlewareResponse.get("httpStatusCode").getAsInt() == 204;
	}
	
	/**
	 * Hook for subclasses; the default leaves finalResponse unchanged.
	 */
	public void populateAdapterResponse(JsonObject finalResponse,DataControllerRequest dcr){
		//do nothing in default case
	}
	abstract JsonObject prepareCreateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData);
	abstract JsonObject prepareUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData);	
	abstract JsonObject preparePartialUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData);	
	abstract JsonObject prepareDeleteResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData,DataControllerRequest dcr);
	
}

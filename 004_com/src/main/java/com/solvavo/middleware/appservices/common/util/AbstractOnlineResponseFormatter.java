/*
 * Reshapes a middleware JSON response into the client form of a "records" array plus top-level
 * status fields. prepareGetResponse handles reads: a value under the object's name supplies the
 * records, otherwise the whole response becomes one record after httpStatusCode and opstatus are
 * lifted out of it. Subclasses supply the create, update, partial-update and delete shapes through
 * the abstract methods. extractMiddlewareResponse and isStatus204 are helpers for those
 * single-record paths.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

public abstract class AbstractOnlineResponseFormatter {
    
    /**
     * Common method used to format process GET output
     * 
     * forms an empty response with records if empty Else Forms response with
     * records
     * 
     * @param middlewareResponse
     * @param objectMetaData
     * @return
     */
    public JsonObject prepareGetResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
 // The span is opened first and stopped just before the return, so it times the whole reshaping.
 Optional<TemnSpan> span = Tracer.createSpan(this.getClass(),"prepareGetResponse");
        JsonObject outputResponse = new JsonObject();
        JsonObject resultResponse = new JsonObject();
        String objectId = objectMetaData.getName();
        // When the object-name key exists, an array value becomes "records" directly and an object
        // value is wrapped as a single record further down.
        if(middlewareResponse.has(objectId)) {
            JsonElement middlewareResponseObject = middlewareResponse.get(objectId);
            if (middlewareResponseObject.isJsonArray()) {
                outputResponse.add("records", middlewareResponseObject.getAsJsonArray());
            }else{
                resultResponse = middlewareResponseObject.getAsJsonObject();
            }
        } else {
            // Without the key, the two status fields are moved to the output and removed from the
            // caller's object, so they do not reappear inside the record built from the rest.
            if(middlewareResponse.has("httpStatusCode")) {
                Long httpStatusCode = middlewareResponse.get("httpStatusCode").getAsLong();
                outputResponse.addProperty("httpStatusCode" , httpStatusCode);
                middlewareResponse.remove("httpStatusCode");
            }
            if(middlewareResponse.has("opstatus")) {
                int opStatus = middlewareResponse.get("opstatus").getAsInt();
                outputResponse.addProperty("opstatus" , opStatus);
                middlewareResponse.remove("opstatus");
            }
            resultResponse = middlewareResponse;
        }
        // Example: {"name":"x","opstatus":0} with no object key gives
        // {"opstatus":0,"records":[{"name":"x"}]}, while a remainder with no fields gives
        // "records":[].
        if (!outputResponse.has("records")) {
            JsonArray responseJson = new JsonArray();
            if(!resultResponse.entrySet().isEmpty()){
                responseJson.add(resultResponse);
            }
            outputResponse.add("records", responseJson);
        }
        
        // The middleware response passed here has already lost httpStatusCode and opstatus in the
        // no-key branch.
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        Tracer.stopSpan(span);
        return outputResponse;
    }
    
    
    
    
    /**
     * Under the object-name key the value must be an array, and only its first element is
     * returned; an empty array gives an empty record.
     */
    protected JsonObject extractMiddlewareResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData){
        JsonObject jsonRecord = null;
        String objectId = objectMetaData.getName();
        if (middlewareResponse.has(objectId)) {
            JsonArray jsonArray = middlewareResponse.get(objectId).getAsJsonArray();
            jsonRecord = jsonArray.size() > 0 ? jsonArray.get(0).getAsJsonObject() : new JsonObject();
        }
        else{
            // Without the object-name key, the response object itself is returned as the record.
            jsonRecord = middlewareResponse;
        }
        return jsonRecord;
    }
    public boolean isStatus204(JsonObject middlewareResponse){
        // The status is read with getAsInt, so a numeric 204 or a numeric string "204" both match.
        if(middlewareResponse.has("httpStatusCode") && (middlewareResponse.get("httpStatusCode").getAsInt() == 204))
            return true;
        return false;
    }
    
    /**
     * The body is empty, so calling this on the base class changes nothing in finalResponse.
     */
    public void populateAdapterResponse(JsonObject finalResponse, DataControllerRequest dcr){
        
    }
    
    /**
     * These abstract methods have package access, so only subclasses in this package can implement
     * them.
     */
    abstract JsonObject prepareCreateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData);
    
    abstract JsonObject prepareUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData);
    
    abstract JsonObject preparePartialUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData);
    
    abstract JsonObject prepareDeleteResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData, DataControllerRequest dcr);
    
}

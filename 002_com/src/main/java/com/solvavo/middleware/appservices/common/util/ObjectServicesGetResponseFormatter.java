/*
 * Merges a GetResponse's per-object backend JSON into one client reply. Each object becomes an
 * entry in an "Objects" array with its records, optional "_metadata", error message, status fields
 * and name. The loop counts successes and tracks whether any object failed. Those two values
 * select the top-level opstatus and httpStatusCode, and also decide whether "hasMoreRecords" and
 * the delta context signal further data.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ObjectServicesGetResponseFormatter {

  public  JsonObject prepareJsonResponse(Object result,RequestData requestData,GetResponse responseObj,
      ResponseDeltaContextDTO responseDeltaContextDto,boolean isErrorInObjectService) {
    // result is used only for this null check; a null result counts as a service error even if
    // every object succeeds.
    if(result==null)
      isErrorInObjectService=true;
    JsonObject objectlevelJsonResponse=null;
    JsonObject outputResponse=new JsonObject();

    JsonArray jsonarr = new JsonArray();

    int successCount=0;
    for(Map.Entry<String, Object> objectEntry : responseObj.getResponseMap().entrySet()){
      objectlevelJsonResponse = new JsonObject();
      boolean isErrorInObject =false;
      JsonObject backendResponse =(JsonObject) objectEntry.getValue();
      String objectId=objectEntry.getKey();
      JsonElement objResp=null;
      // Every backend response must carry an integer opstatus, and any non-zero value marks the
      // object as failed. A failing object's errmsg is moved from the backend JSON to the object
      // entry.
      isErrorInObject =(backendResponse.get("opstatus").getAsInt()!=0);
      isErrorInObjectService=isErrorInObjectService||isErrorInObject;
       if(!isErrorInObject )
         successCount++;
       else{
         objectlevelJsonResponse.add("errmsg",backendResponse.get("errmsg"));
         backendResponse.remove("errmsg");
       }
       
       DownloadResponseFormatter.setHttpAndOpstatus(objectlevelJsonResponse, backendResponse);
       //setting op status and http status code to the object response


      if(backendResponse.has(objectId))
      {
        objResp = backendResponse.get(objectId);
        JsonObject metadataJsonObj = ObjectServiceUtil.addMetadataToGetOperation(backendResponse);
        if(metadataJsonObj!= null){
          objectlevelJsonResponse.add("_metadata", metadataJsonObj);
        }
      }
      else
       objResp=backendResponse;



      // Arrays are used as they are. A single object is wrapped in a one-element array, and an
      // empty object yields an empty "records" array.
      if(objResp.isJsonArray())
      {
        //Adding record set for response as an array
        objectlevelJsonResponse.add("records",objResp.getAsJsonArray());
      } else{
        JsonArray responseJson = new JsonArray();
        if(!objResp.getAsJsonObject().entrySet().isEmpty()) {
          responseJson.add(objResp);
        }
        objectlevelJsonResponse.add("records", responseJson);
      }

      objectlevelJsonResponse.addProperty("name", objectId);
      jsonarr.add(objectlevelJsonResponse);//Adding all object responses as single array
    }//end of object level loop
    // "Objects" is left out entirely when the response map is empty.
    if(jsonarr.size() > 0){
      outputResponse.add("Objects", jsonarr);
    }
    boolean hasmoreRecords = false;
    if(responseDeltaContextDto != null)
    {
      //a current object in the delta context means there are more records
      hasmoreRecords = (StringUtils.isNotBlank(responseDeltaContextDto.getCurobj())); 

      // The delta context is serialised with Gson and added only if at least one field survives
      // serialisation.
      JsonObject responseDeltaContext = (JsonObject) new Gson().toJsonTree(responseDeltaContextDto, ResponseDeltaContextDTO.class);
      if(responseDeltaContext.entrySet().size() > 0)
      {
        outputResponse.add("delta_context", responseDeltaContext);
      }
    }

    //START- http Status code and opstatus



    ResponseStatusEnum responseStatusEnum=null;
    // For example, three objects with one failing give PARTIAL_SUCCESS, and no failures give
    // SUCCESS. All failures, or a null result with no successful object, give
    // BULK_RECORD_COMPLETE_FAILURE.
    if(isErrorInObjectService && successCount>0)
      responseStatusEnum= ResponseStatusEnum.PARTIAL_SUCCESS;
    else if(!isErrorInObjectService) //no errors found.. so just success
      responseStatusEnum= ResponseStatusEnum.SUCCESS;
    else
      responseStatusEnum= ResponseStatusEnum.BULK_RECORD_COMPLETE_FAILURE;

    ObjectServiceUtil.addHttpStatusCodeAndOpstatusAsPerResponseStatus(responseStatusEnum, outputResponse);

    //END - http Status code and opstatus
    if(!isErrorInObjectService && 
        (responseObj.isHasMoreChangesAvailable() || hasmoreRecords)){
      outputResponse.addProperty("hasMoreRecords", String.valueOf(true));
    }

    return outputResponse;
  }


}

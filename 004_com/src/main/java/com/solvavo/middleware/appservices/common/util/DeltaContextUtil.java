/*
 * Carries a per-object delta-sync cursor between requests. A "delta_context" JSON is read into a
 * ResponseDeltaContextDTO, whose entry for the object becomes query parameters: a pending batch id
 * selects the getbatch variant, otherwise the stored delta becomes a "field gt value" $filter and
 * selects the getupdated variant. After the middleware answers, updateDeltaContextFromResponse
 * computes the new cursor as the larger of the request's value and processed_delta_context,
 * keeping a batch entry while more records remain, and addDeltaCtxtToResponse writes the context
 * back into the output. Each parameter is written both to the request's query-param map and to
 * urlParams so the two stay in step.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.objservices.runtime.BatchDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.ObjectDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.DeltaContextFieldObject;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DeltaContextUtil {

    private static final String AND_DELTACTXTFILTERAPPENDER = " and ";
    private static final String GT_DELTACTXTFILTERAPPENDER = " gt ";
    private static final Logger LOGGER = Logger.getLogger(DeltaContextUtil.class); 
    
    
    /**
     * An absent or non-object "delta_context" yields an empty DTO instead of null.
     */
    public ResponseDeltaContextDTO getDeltaContextObjectFromRequest(RequestData requestData){
        JsonElement rawJsonDeltaContext = (JsonElement)requestData.getInputParams().get("delta_context");
        if(rawJsonDeltaContext != null && rawJsonDeltaContext.isJsonObject()){
            return prepareDeltaContextObj(rawJsonDeltaContext.getAsJsonObject());
        }
        return (new ResponseDeltaContextDTO());
    }
    
    public  void addDeltaCtxtToResponse(ResponseDeltaContextDTO resDeltaContext, RequestData requestData, JsonObject middlewareResponse, JsonObject outputResponse, ObjectMetadata objectMetadata) {
        // The context is written only when the middleware reported processed_delta_context or the
        // request carried delta values; curobj is cleared first so it is not serialized.
        if((middlewareResponse.has("processed_delta_context") || requestData.getDeltaContextMap().size()>0) && resDeltaContext!=null){
            resDeltaContext.setCurobj(null);
            outputResponse.add("delta_context", new Gson().toJsonTree(resDeltaContext,ResponseDeltaContextDTO.class));
        }
    }
    
    public ResponseDeltaContextDTO updateDeltaContextFromResponse(ResponseDeltaContextDTO resDeltaContext, RequestData requestData, JsonObject middlewareResponse, ObjectMetadata objectMetadata) {
        ObjectDeltaContextDTO oDTO = null;
        // A null context is replaced by a new DTO, so the method never returns null.
        resDeltaContext = resDeltaContext!=null ? resDeltaContext : (new ResponseDeltaContextDTO());
        if(resDeltaContext.getObjs()!=null){
            oDTO= resDeltaContext.getObjs().get( objectMetadata.getId());
        }
        oDTO = getOrUpdateObjectDeltaContext(objectMetadata, middlewareResponse, oDTO,requestData);
        // Only a non-null entry is stored, under the object's id, and the objs map is created on
        // first use.
        if(oDTO!=null){
            if(resDeltaContext.getObjs()==null)
                resDeltaContext.setObjs(new HashMap<String,ObjectDeltaContextDTO>());

            resDeltaContext.getObjs().put(objectMetadata.getId(),oDTO);
        }
        return resDeltaContext;
    }

    /**
     * Parses the raw JSON and then applies its filters; processDeltaContext does the same for an
     * already parsed DTO.
     */
    public ResponseDeltaContextDTO processDeltaContextFromRequest(RequestData requestData, JsonObject deltaContext, ObjectMetadata runtimeObject, Map<String, String[]> urlParams) {
        ResponseDeltaContextDTO resDeltaContext = prepareDeltaContextObj(deltaContext);
        addFiltersFromDeltaContext(requestData, runtimeObject, urlParams,resDeltaContext);
        return resDeltaContext;
    }
    
    public void processDeltaContext(RequestData requestData, ResponseDeltaContextDTO deltaContextObj, ObjectMetadata runtimeObject, Map<String, String[]> urlParams) {
        addFiltersFromDeltaContext(requestData, runtimeObject, urlParams,deltaContextObj);
    }

    private void addFiltersFromDeltaContext(RequestData requestData, ObjectMetadata runtimeObject, Map<String, String[]> urlParams, ResponseDeltaContextDTO resDeltaContext) {
        ObjectDeltaContextDTO deltaContextObj;
        // Does nothing unless the context holds an entry for this object's id.
        if(resDeltaContext !=null && resDeltaContext.getObjs()!=null && resDeltaContext.getObjs().containsKey(runtimeObject.getId())){
            deltaContextObj = resDeltaContext.getObjs().get(runtimeObject.getId());
            // The OData parameters are applied first, so a $filter they set is then combined with
            // the delta condition.
            addObjectServiceLevelFilter(deltaContextObj, urlParams, requestData);
            // A batch context takes precedence: when bc is set, the delta filter is not added even
            // if delta is also set, and an empty batch id adds nothing further.
            if(deltaContextObj.getBc() != null){
                BatchDeltaContextDTO batchCtxt=deltaContextObj.getBc();
                if(batchCtxt.getBatchid() != null && !batchCtxt.getBatchid().isEmpty() ) {
                    requestData.getQueryParamMap().put("$batchid", batchCtxt.getBatchid());
                    urlParams.put("$batchid", new String[]{batchCtxt.getBatchid()});
                    setGetVariant(requestData, runtimeObject.getId(), OperationEnum.getbatch.name()); 
                    requestData.putDeltaContextParam(runtimeObject.getId(), batchCtxt.getBdelta());
                }
            }else if(deltaContextObj.getDelta() != null){
                // Example: field "lastmod" of type number with delta 100 gives "lastmod gt 100".
                String lastUpdateTimeFilter = prepareLastUpdateTimeFilter(runtimeObject.getDeltaContextfieldObj(), deltaContextObj);
                String dollorFilterFromRequest = requestData.getQueryParamMap().get("$filter");
                if(dollorFilterFromRequest != null && !dollorFilterFromRequest.isEmpty())  {
                    // The delta condition goes first and the caller's filter is appended with
                    // "and" in parentheses, e.g. "lastmod gt 100 and (status eq 'A')".
                    StringBuilder dollorFilterValueSB = new StringBuilder(lastUpdateTimeFilter).append(AND_DELTACTXTFILTERAPPENDER).append("(").append(dollorFilterFromRequest).append(")");
                    requestData.getQueryParamMap().put("$filter", dollorFilterValueSB.toString());
                    urlParams.put("$filter", new String[]{dollorFilterValueSB.toString()});
                }else{
                    // With no caller filter, the delta condition alone becomes the $filter.
                    requestData.getQueryParamMap().put("$filter", lastUpdateTimeFilter);
                    urlParams.put("$filter", new String[]{lastUpdateTimeFilter});
                }
                // The service id changes only when the application maps a service to this variant.
                setGetVariant(requestData, runtimeObject.getId(), OperationEnum.getupdated.name()); 
                requestData.putDeltaContextParam(runtimeObject.getId(), deltaContextObj.getDelta());
            }
        }
    }
    
    /**
     * Prepares filter based on Delta context
     * 
     * @param deltaContextFieldObject
     * @param deltaContextObj
     * @return lastUpdateTimeFilter string in the form of filter syntax
     */
    private String prepareLastUpdateTimeFilter(DeltaContextFieldObject deltaContextFieldObject, ObjectDeltaContextDTO deltaContextObj) {
        StringBuilder lastUpdateTimeFilter = new StringBuilder(deltaContextFieldObject.getDeltaContextFieldName()).append(GT_DELTACTXTFILTERAPPENDER);
        // The type check ignores case; a number type is emitted bare and any other type is quoted,
        // so "lastmod" with delta 100 as a string gives "lastmod gt '100'".
        return deltaContextFieldObject.getDataType().equalsIgnoreCase("number") ? lastUpdateTimeFilter.append(deltaContextObj.getDelta()).toString() : lastUpdateTimeFilter.append("'").append(deltaContextObj.getDelta()).append("'").toString();
    }
    
    public static ObjectDeltaContextDTO getOrUpdateObjectDeltaContext(ObjectMetadata runtimeObject, JsonObject middlewareResponse, 
            ObjectDeltaContextDTO oDTO, RequestData requestData) {
        // The merged delta is computed before either branch so that both can store it.
        String deltaContextValue = compareUpdateDeltaContext(runtimeObject, middlewareResponse ,requestData);
        // When hasMoreRecords is true and nextBatchId exists, the batch context is created or
        // reused, given the new batch id and the merged delta as bdelta, and the top-level delta
        // is left as it was.
        if(middlewareResponse.has("hasMoreRecords") && !middlewareResponse.get("hasMoreRecords").isJsonNull() &&
                middlewareResponse.get("hasMoreRecords").getAsBoolean() && middlewareResponse.has("nextBatchId")){
            Object batchID = middlewareResponse.get("nextBatchId").getAsString();
            oDTO = oDTO!=null ? oDTO : (new ObjectDeltaContextDTO());
            BatchDeltaContextDTO batchDTO = oDTO.getBc()!=null ? oDTO.getBc() : (new BatchDeltaContextDTO());
            oDTO.setBc(batchDTO);
            if(deltaContextValue!=null){
                oDTO.getBc().setBdelta(deltaContextValue);
            }
            oDTO.getBc().setBatchid(batchID.toString());
        }else{
            // Otherwise any batch context is dropped and delta is updated when a value exists;
            // with no value and no prior entry the result stays null.
            if(deltaContextValue!=null){
                oDTO = oDTO!=null ? oDTO :( new ObjectDeltaContextDTO());
                oDTO.setDelta(deltaContextValue);
            }
            if(oDTO!=null)
                oDTO.setBc(null);
        }
        return oDTO;
    }

    private static String compareUpdateDeltaContext(ObjectMetadata runtimeObject, JsonObject middlewareResponse,  RequestData requestData) {
        // The cursor is the request's value, converted to a long, merged with the response's value
        // and formatted back per the field's metadata.
        DeltaContextFieldObject deltaCntxtMetaObj = runtimeObject.getDeltaContextfieldObj();
        Long deltaValueFromRequestInLong = getDeltaValueFromRequestInLong(runtimeObject, requestData, deltaCntxtMetaObj);
        Long finalDeltaValue = getFinalDeltaValue(middlewareResponse, deltaValueFromRequestInLong);
        return getDeltaContextValue(deltaCntxtMetaObj, finalDeltaValue); 
    }
    
    public ResponseDeltaContextDTO prepareDeltaContextObj(JsonObject deltaContextValueInRequest){
           return (new Gson().fromJson(deltaContextValueInRequest,ResponseDeltaContextDTO.class));
    }

    /**
     * This method is to get the Service Id for requested Variant
     * 
     * @param appMetadata
     * @param objectId
     * @param operationId
     * @return
     */
    public static String getGetVariantServiceId(ApplicationMetadata appMetadata, String objectId, Object operationId) {
        // Returns null when the object has no mapping for this operation.
        String serviceId = null;
        if (appMetadata.getOperatonMapingByObjectId(objectId).containsKey(operationId)) {
            serviceId = appMetadata.getOperatonMapingByObjectId(objectId).get(operationId).getServiceid();
            LOGGER.D().debugLog(Logger.T, "Service fetched {} for Operation {}", new Object[] { serviceId, operationId });
        }
        return serviceId;
    }
    
    private void setGetVariant(RequestData requestData, String objectName, String operationName) {
        String serviceID = DeltaContextUtil.getGetVariantServiceId(requestData.getAppMetadata(), objectName, operationName);
        if (StringUtils.isNotBlank(serviceID)) {
            requestData.setServiceId(serviceID);
        }
    }

    private void addObjectServiceLevelFilter(ObjectDeltaContextDTO deltaContextObj, Map<String, String[]> urlParams, RequestData requestData) {
        if(deltaContextObj.getOdataString() !=null){
            // Example: "$top=10&$skip=5" gives $top=10 and $skip=5; "a=b=c" has three parts and is
            // skipped, and "a=" splits to one part and is skipped.
            String[] odataParamsArray = deltaContextObj.getOdataString().split("&");
            String value;
            for(String odataParams: odataParamsArray){
                if (odataParams.contains("=")) {
                    String[] odataParamaters = odataParams.split("=");
                    if(odataParamaters.length ==2){
                        value = odataParamaters[1].toString();
                        // Keys are trimmed but values are not, and each entry replaces any
                        // existing parameter of the same name.
                        urlParams.put(odataParamaters[0].trim(), new String[]{value});
                        requestData.getQueryParamMap().put(odataParamaters[0].trim(), value);
                    }
                }
            }
        }
    }
    
    /**
     * Fetches the DeltaContext value from Request for the object specified
     * @param runtimeObject
     * @param requestData
     * @param deltaCntxtMetaObj
     * @return value of DetaContext
     */
    private static Long getDeltaValueFromRequestInLong(ObjectMetadata runtimeObject,
            RequestData requestData, DeltaContextFieldObject deltaCntxtMetaObj) {
        Long deltaValueFromRequestInLong = null;
        // The request value is looked up by object name, and null is returned when the object has
        // no delta metadata or no value.
        if(deltaCntxtMetaObj != null && requestData.getDeltaContextMap().get(runtimeObject.getName()) != null)
            deltaValueFromRequestInLong = getRequestedDeltaValueFromRequestInLong(deltaCntxtMetaObj, requestData.getDeltaContextMap().get(runtimeObject.getName()));
        return deltaValueFromRequestInLong;
    }
    
    /**
     * This method is used to get delta context from request and return it in long. 
     * If a timestamp format is set and the field is not a number, the value is converted
     * to milliseconds using that format. Else the value is parsed as a long.
     * 
     * @param deltaCntxtMetaObj delta context meta object
     * @param requestDeltaContextValue delta context value
     * @return long  delta context value from request
     */
    private static long getRequestedDeltaValueFromRequestInLong(DeltaContextFieldObject deltaCntxtMetaObj, Object requestDeltaContextValue) {
        Long deltactxtInLong = 0l;
        if (requestDeltaContextValue != null) {
            // A timestamp format applies only to non-number types; otherwise the value must parse
            // as a long, and Long.parseLong throws NumberFormatException if it does not.
            if (deltaCntxtMetaObj.getTimeStampFieldFormat() != null && !deltaCntxtMetaObj.getDataType().equalsIgnoreCase("number")) {
                deltactxtInLong = OfflineUtil.getTimeInMilliseconds(requestDeltaContextValue, deltaCntxtMetaObj.getTimeStampFieldFormat());
            } else {
                deltactxtInLong = Long.parseLong(requestDeltaContextValue.toString());
            }
        }
        return deltactxtInLong;
    }
    
    /**
     * This method is to find out the final delta value by comparing the values fetched from request and response
     * @param middlewareResponse
     * @param deltaValueFromRequestInLong
     * @return 
     */
    private static Long getFinalDeltaValue(JsonObject middlewareResponse, Long deltaValueFromRequestInLong) {
        // processed_delta_context is read with getAsLong, so it must be numeric or a numeric
        // string.
        Long storedMaxDeltaValue = middlewareResponse.has("processed_delta_context") ? middlewareResponse.get("processed_delta_context").getAsLong() : null;
        Long finalDeltaValue = null;
        if(storedMaxDeltaValue !=null && deltaValueFromRequestInLong!=null){
            // Example: stored 200 and request 150 give 200; if only one is present it is used, and
            // if neither is present the result is null.
            finalDeltaValue = (storedMaxDeltaValue > deltaValueFromRequestInLong) ? storedMaxDeltaValue :deltaValueFromRequestInLong;
        }else if(storedMaxDeltaValue!=null){
            finalDeltaValue = storedMaxDeltaValue;
        }else if(deltaValueFromRequestInLong!=null){
            finalDeltaValue =deltaValueFromRequestInLong;
        }
        
        return finalDeltaValue;
    }
    private static String getDeltaContextValue(DeltaContextFieldObject deltaCntxtMetaObj, Long finalDeltaValue) {
        Object deltaContextValue = null;
        if(finalDeltaValue != null){
            // A date field ignores the configured timestamp format; any other type uses the
            // timestamp format when one is set, and otherwise keeps the number.
            if("date".equalsIgnoreCase(deltaCntxtMetaObj.getDataType())){
                deltaContextValue = OfflineUtil.getDateFormatFromMilliseconds(finalDeltaValue,"",false);
            }else if(StringUtils.isNotEmpty(deltaCntxtMetaObj.getTimeStampFieldFormat())) {
                deltaContextValue = OfflineUtil.getDateFormatFromMilliseconds(finalDeltaValue, deltaCntxtMetaObj.getTimeStampFieldFormat(), false);
            }else{
                deltaContextValue = finalDeltaValue;
            }
        }
        // A number-typed value is returned in decimal form, so 200 becomes "200", and a null
        // merged value gives null.
        return deltaContextValue!=null ? deltaContextValue.toString() : null;
    }
    
}

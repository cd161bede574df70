/*
 * Reads the delta_context JSON sent by a client and turns its per-object sync state into OData
 * query parameters and a switch to the getupdated or getbatch service. After the backend replies,
 * it works out the new high-water mark and writes it back into the same context object. For each
 * object id the context holds either a plain delta value or a batch context (batch id plus the
 * delta to resume with). Calls run in order: parse the context, add the filters before the backend
 * call, update from the response, then serialize the context into the output.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.objservices.runtime.BatchDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.ObjectDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.DeltaContextFieldObject;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeltaContextUtil {

    /**
     * Spaced OData operators used to build the "field gt value" filter and join it to a filter the
     * caller already supplied.
     */
    private static final String AND_DELTACTXTFILTERAPPENDER = " and ";
    private static final String GT_DELTACTXTFILTERAPPENDER = " gt ";
    private static final Logger LOGGER = LogManager.getLogger(DeltaContextUtil.class);

    /**
     * Returns an empty context rather than null when delta_context is missing or not a JSON
     * object, so callers can always read it.
     */
    public ResponseDeltaContextDTO getDeltaContextObjectFromRequest(RequestData requestData) {
        // check if delta_context is inside the request
        JsonElement rawJsonDeltaContext = (JsonElement) requestData.getInputParams().get("delta_context");
        ResponseDeltaContextDTO resDeltaContext = null;
        if (rawJsonDeltaContext != null && rawJsonDeltaContext.isJsonObject()) {
            // if present then prepare ResponseDeltaContextDTO
            resDeltaContext = prepareDeltaContextObj(rawJsonDeltaContext.getAsJsonObject());
        }
        else {
            resDeltaContext = new ResponseDeltaContextDTO();
        }
        return resDeltaContext;
    }

    public void addDeltaCtxtToResponse(ResponseDeltaContextDTO resDeltaContext, RequestData requestData,
            JsonObject middlewareResponse, JsonObject outputResponse, ObjectMetadata objectMetadata) {
        // The context is written only when the backend reported a processed delta value or the
        // request carried delta values, so plain calls get no delta_context key.
        if ((middlewareResponse.has("processed_delta_context")
                || requestData.getDeltaContextMap().size() > 0)
                && resDeltaContext != null) {
            // Clears curobj so it is not serialized into the response.
            resDeltaContext.setCurobj(null);
            outputResponse.add("delta_context",
                    new Gson().toJsonTree(resDeltaContext, ResponseDeltaContextDTO.class));
        }
    }

    // delta context change for sync
    public ResponseDeltaContextDTO updateDeltaContextFromResponse(ResponseDeltaContextDTO resDeltaContext,
            RequestData requestData, JsonObject middlewareResponse, ObjectMetadata objectMetadata) {
        ObjectDeltaContextDTO oDTO = null;
        // Lazily creates the context and its objs map so a first sync with no incoming context can
        // still record a delta.
        resDeltaContext = (resDeltaContext != null) ? resDeltaContext : new ResponseDeltaContextDTO();
        if (resDeltaContext.getObjs() != null)
            oDTO = resDeltaContext.getObjs().get(objectMetadata.getId());

        // Passes the object's existing entry (or null) and keeps the result only when non-null, so
        // an object with no delta or batch data gets no entry.
        oDTO = getOrUpdateObjectDeltaContext(objectMetadata, middlewareResponse, oDTO, requestData);

        if (oDTO != null) {
            if (resDeltaContext.getObjs() == null)
                resDeltaContext.setObjs(new HashMap<String, ObjectDeltaContextDTO>());
            resDeltaContext.getObjs().put(objectMetadata.getId(), oDTO);
        }

        return resDeltaContext;
    }

    // delta context change for sync
    public ResponseDeltaContextDTO processDeltaContextFromRequest(RequestData requestData,
            JsonObject deltaContext, ObjectMetadata runtimeObject, Map<String, String[]> urlParams) {
        // Parses the raw JSON and applies its filters in one step; processDeltaContext below does
        // the same for an already parsed context.
        ResponseDeltaContextDTO resDeltaContext = prepareDeltaContextObj(deltaContext);
        addFiltersFromDeltaContext(requestData, runtimeObject, urlParams, resDeltaContext);
        return resDeltaContext;
    }

    public void processDeltaContext(RequestData requestData,
            ResponseDeltaContextDTO deltaContextObj, ObjectMetadata runtimeObject, Map<String, String[]> urlParams) {
        addFiltersFromDeltaContext(requestData, runtimeObject, urlParams, deltaContextObj);
    }

    private void addFiltersFromDeltaContext(RequestData requestData, ObjectMetadata runtimeObject,
            Map<String, String[]> urlParams, ResponseDeltaContextDTO resDeltaContext) {
        // Does nothing unless the context has an entry under this object's id.
        if (resDeltaContext != null && resDeltaContext.getObjs() != null
                && resDeltaContext.getObjs().containsKey(runtimeObject.getId())) {
            ObjectDeltaContextDTO deltaContextObj = resDeltaContext.getObjs().get(runtimeObject.getId());

            // handle object level odata params
            addObjectServiceLevelFilter(deltaContextObj, urlParams, requestData);

            // A batch context wins over a plain delta; if bc exists but its batch id is empty, no
            // filter, service switch or delta parameter is added.
            if (deltaContextObj.getBc() != null) {
                BatchDeltaContextDTO batchCtxt = deltaContextObj.getBc();
                if (batchCtxt.getBatchid() != null && !batchCtxt.getBatchid().isEmpty()) {
                    requestData.getQueryParamMap().put("$batchid", batchCtxt.getBatchid());
                    urlParams.put("$batchid", new String[] { batchCtxt.getBatchid() });

                    // if deltacontext is for batch then set service id for getbatch
                    setGetVariant(requestData, runtimeObject.getId(), OperationEnum.getbatch.name());
                    requestData.putDeltaContextParam(runtimeObject.getId(), batchCtxt.getBdelta());
                }
            }
            else if (deltaContextObj.getDelta() != null) {
                String lastUpdateTimeFilter =
                        prepareLastUpdateTimeFilter(runtimeObject.getDeltaContextfieldObj(), deltaContextObj);
                // object service level odata/filter $filter takes precedence w.r.t the top level filters
                String dollorFilterFromRequest =
                        (String) requestData.getQueryParamMap().get("$filter");
                // Example: field modified (number), delta 1700 and an existing $filter "status eq
                // 'A'" give "modified gt 1700 and (status eq 'A')". The brackets keep any "or" in
                // the caller's filter from binding to the delta condition.
                if (dollorFilterFromRequest != null && !dollorFilterFromRequest.isEmpty()) {
                    StringBuilder dollorFilterValueSB = new StringBuilder(lastUpdateTimeFilter)
                            .append(AND_DELTACTXTFILTERAPPENDER).append("(").append(dollorFilterFromRequest).append(")");
                    requestData.getQueryParamMap().put("$filter", dollorFilterValueSB.toString());
                    // The same filter goes into both the query map and urlParams so both views of
                    // the request agree.
                    urlParams.put("$filter", new String[] { dollorFilterValueSB.toString() });
                }
                else {
                    requestData.getQueryParamMap().put("$filter", lastUpdateTimeFilter);
                    urlParams.put("$filter", new String[] { lastUpdateTimeFilter });
                }
                // If dc does not have batchcontext then add getupdated operation in the request
                setGetVariant(requestData, runtimeObject.getId(), OperationEnum.getupdated.name());
                requestData.putDeltaContextParam(runtimeObject.getId(), deltaContextObj.getDelta());
            }
        }
    }

    private String prepareLastUpdateTimeFilter(DeltaContextFieldObject deltaContextFieldObject,
            ObjectDeltaContextDTO deltaContextObj) {
        StringBuilder lastUpdateTimeFilter = new StringBuilder(
                deltaContextFieldObject.getDeltaContextFieldName()).append(GT_DELTACTXTFILTERAPPENDER);
        // Only type "number" (any case) is left unquoted; for a field ts of another type with
        // delta X the result is "ts gt 'X'".
        lastUpdateTimeFilter = deltaContextFieldObject.getDataType().equalsIgnoreCase("number") ?
                lastUpdateTimeFilter.append(deltaContextObj.getDelta()) :
                lastUpdateTimeFilter.append("'").append(deltaContextObj.getDelta()).append("'");
        return lastUpdateTimeFilter.toString();
    }

    public static ObjectDeltaContextDTO getOrUpdateObjectDeltaContext(ObjectMetadata runtimeObject,
            JsonObject middlewareResponse, ObjectDeltaContextDTO oDTO, RequestData requestData) {
        String deltaContextValue =
                compareUpdateDeltaContext(runtimeObject, middlewareResponse, requestData);
        // A true hasMoreRecords with a nextBatchId means the backend paged the result: the batch
        // id and the computed delta go into bc and the top-level delta is left unchanged until the
        // last page.
        if (middlewareResponse.has("hasMoreRecords")
                && !middlewareResponse.get("hasMoreRecords").isJsonNull()
                && middlewareResponse.get("hasMoreRecords").getAsBoolean()
                && middlewareResponse.has("nextBatchId")) {
            Object batchID = middlewareResponse.get("nextBatchId").getAsString();
            oDTO = (oDTO != null) ? oDTO : new ObjectDeltaContextDTO();
            BatchDeltaContextDTO batchDTO = (oDTO.getBc() != null) ? oDTO.getBc() : new BatchDeltaContextDTO();
            oDTO.setBc(batchDTO);
            // A null computed value keeps the bdelta already stored in the batch context.
            if (deltaContextValue != null)
                oDTO.getBc().setBdelta(deltaContextValue);
            oDTO.getBc().setBatchid(batchID.toString());
        }
        else {
            // On the last or only page the computed value becomes the new delta and bc is removed
            // so the next request is not treated as a batch. Returns null when there was no entry
            // and no value.
            if (deltaContextValue != null) {
                oDTO = (oDTO != null) ? oDTO : new ObjectDeltaContextDTO();
                oDTO.setDelta(deltaContextValue);
            }
            if (oDTO != null)
                oDTO.setBc(null);
        }
        return oDTO;
    }

    private static String compareUpdateDeltaContext(ObjectMetadata runtimeObject,
            JsonObject middlewareResponse, RequestData requestData) {
        Long deltaValueFromRequestInLong = null;
        Long finalDeltaValue = null;
        Object deltaContextValue = null;
        Long storedMaxDeltaValue = null;
        DeltaContextFieldObject deltaCntxtMetaObj = runtimeObject.getDeltaContextfieldObj();

        // get the delta context from the request
        if (deltaCntxtMetaObj != null && requestData.getDeltaContextMap().get(runtimeObject.getName()) != null) {
            deltaValueFromRequestInLong = getRequestedDeltaValueFromRequestInLong(deltaCntxtMetaObj,
                    requestData.getDeltaContextMap().get(runtimeObject.getName()));
        }
        // populate the stored delta context from the response
        if (middlewareResponse.has("processed_delta_context")) {
            // processed_delta_context must be a number readable as a long.
            storedMaxDeltaValue = middlewareResponse.get("processed_delta_context").getAsLong();
        }
        // The larger of the two values is kept so the mark never moves backwards: request 100 and
        // response 250 give 250; request 300 and response 250 give 300.
        if (storedMaxDeltaValue != null && deltaValueFromRequestInLong != null) {
            finalDeltaValue = storedMaxDeltaValue > deltaValueFromRequestInLong ?
                    storedMaxDeltaValue : deltaValueFromRequestInLong;
        }
        else {
            if (storedMaxDeltaValue != null)
                finalDeltaValue = storedMaxDeltaValue;
            else if (deltaValueFromRequestInLong != null)
                finalDeltaValue = deltaValueFromRequestInLong;
        }
        if (finalDeltaValue != null) {
            // Type "date" is formatted from milliseconds with an empty pattern; other types use
            // the field's timestamp pattern if one is set, or else stay the raw long.
            if (deltaCntxtMetaObj.getDataType().equalsIgnoreCase("date"))
                deltaContextValue =
                        OfflineUtil.getDateFormatFromMilliseconds(finalDeltaValue, "", false);
            else if (!deltaCntxtMetaObj.getTimeStampFieldFormat().isEmpty())
                deltaContextValue = OfflineUtil.getDateFormatFromMilliseconds(finalDeltaValue,
                        deltaCntxtMetaObj.getTimeStampFieldFormat(), false);
            else
                deltaContextValue = finalDeltaValue;
        }

        return deltaContextValue != null ? deltaContextValue.toString() : null;
    }

    private static long getRequestedDeltaValueFromRequestInLong(DeltaContextFieldObject deltaCntxtMetaObj,
            Object requestDeltaContextValue) {
        // Falls back to 0 when no value is given; the caller above only calls this with a non-null
        // value.
        Long deltactxtInLong = 0L;
        if (requestDeltaContextValue != null) {
            // A timestamp value is parsed with the field's pattern into milliseconds; a "number"
            // field, or one with no pattern, must be a decimal long, or Long.parseLong throws
            // NumberFormatException.
            if (deltaCntxtMetaObj.getTimeStampFieldFormat() != null && !deltaCntxtMetaObj.getDataType().equalsIgnoreCase("number")) {
                deltactxtInLong =
                        OfflineUtil.getTimeInMilliseconds(requestDeltaContextValue, deltaCntxtMetaObj.getTimeStampFieldFormat());
            }
            else
                deltactxtInLong = Long.parseLong(requestDeltaContextValue.toString());
        }

        return deltactxtInLong;
    }

    public ResponseDeltaContextDTO prepareDeltaContextObj(JsonObject deltaContextValueInRequest) {
        // Gson maps the JSON onto the DTO by field name; keys with no matching field are ignored.
        return new Gson().fromJson(deltaContextValueInRequest, ResponseDeltaContextDTO.class);
    }

    private void addObjectServiceLevelFilter(ObjectDeltaContextDTO deltaContextObj, Map<String, String[]> urlParams,
            RequestData requestData) {

        if (deltaContextObj.getOdataString() != null) {
            // assuming odata parameters are separated by '&'
            String[] odataParamsArray = deltaContextObj.getOdataString().split("&");
            for (String odataParams : odataParamsArray) {

                // assuming odata params is in a=b format
                // adding key, value pair into the map
                if (odataParams.contains("=")) {
                    String[] odataParamaters = odataParams.split("=");
                    // Parts such as "a=b=c" or "a=" (which splits to one element) are dropped;
                    // keys are trimmed but values are not.
                    if (odataParamaters.length == 2) {
                        String value = odataParamaters[1].toString();
                        urlParams.put(odataParamaters[0].trim(), new String[] { value });
                        requestData.getQueryParamMap().put(odataParamaters[0].trim(), value);
                    }
                }
            }
        }
    }

    public static String getGetVariantServiceId(ApplicationMetadata appMetadata, String objectId,
            Object operationId) {
        String serviceId = null;
        // Returns null when the object has no service mapped for the operation.
        if (appMetadata.getOperatonMapingByObjectId(objectId).containsKey(operationId)) {
            serviceId = appMetadata.getOperatonMapingByObjectId(objectId).get(operationId).getServiceid();
            LOGGER.debug("Service fetched {} for Operation {}", serviceId, operationId);
        }
        return serviceId;
    }

    private void setGetVariant(RequestData requestData, String objectName, String operationName) {
        String serviceID = getGetVariantServiceId(requestData.getAppMetadata(), objectName, operationName);
        // A blank or missing service id leaves the request's current service in place.
        if (StringUtils.isNotBlank(serviceID))
            requestData.setServiceId(serviceID);
    }
}

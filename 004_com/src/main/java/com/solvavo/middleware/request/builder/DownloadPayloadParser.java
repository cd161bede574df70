/*
 * Parses a download request into ObjectServiceRequestData for the object-services pipeline. parse
 * first sets delta_context from the body or query string, then copies request-context values and
 * query params, and checks that $batchsize parses as an integer. For response pass-through it
 * builds a DataControllerRequest from the request parameters. Otherwise it works out which objects
 * to download and fails when there are none. The order matters: getObjectsTobeDownloaded reads the
 * delta_context param, and the pass-through path reads the query param map filled earlier.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class DownloadPayloadParser extends AbstractPayloadParser {
    private static final Logger LOGGER = Logger.getLogger(DownloadPayloadParser.class);

    public DownloadPayloadParser(HttpServletRequest httpServletRequest, RequestContext context,
            HttpServletResponse httpServletResponse, JsonElement totalPayload, Map<String, String> queryParams,
            XSSValidator xssValidator) {
        super(httpServletRequest, context, httpServletResponse, totalPayload, queryParams, xssValidator);
    }

    @Override
    public RequestData parse() throws AppRegistryException, MiddlewareException, Exception {
        LOGGER.D().debugLog(Logger.T, " Inside GetPayloadParser()");
        RequestContext context = getRequestContext();
        ObjectServiceRequestData objectServiceRequestData = new ObjectServiceRequestData(context.getAppMetadata());
        InputPayloadMetadata payloadMetadata = new InputPayloadMetadata();
        // The same query-param map is kept on the payload metadata.
        payloadMetadata.setJsonQueryParam(getQueryParams());
        setDeltaContextFromPayload(objectServiceRequestData);
        setParamsToObjectServiceRequestData(objectServiceRequestData, payloadMetadata);
        // An absent or empty $batchsize skips the check; a value such as "abc" throws
        // OBJECT_SERVICES_INVALID_BATCHSIZE_IN_URL.
        if (StringUtils.isNotEmpty(getQueryParams().get("$batchsize"))) {
            validateThatBatchSizeIsNumber(getQueryParams().get("$batchsize"));
        }
        // Pass-through requests skip the object list, so the no-download-mode error cannot occur
        // on this path.
        if (context.isResponsePassThrough()) {
            prepareDcrForResponsePassthrough(objectServiceRequestData, payloadMetadata);
        } else {
            List<String> objectsTobeDownloaded = getObjectsTobeDownloaded(objectServiceRequestData);
            // An empty list, for example an app call where no object qualifies, throws
            // OBJECT_SERVICES_NO_DOWNLOD_MODE_FOUND.
            if (objectsTobeDownloaded.size() > 0) {
                payloadMetadata.setDownloadbleObjectList(objectsTobeDownloaded);
            } else {
                throw new ObjectServicesException(Opstatus.OBJECT_SERVICES_NO_DOWNLOD_MODE_FOUND);
            }
        }
        return objectServiceRequestData;
    }

    /**
     * Only parseability is checked and the parsed value is discarded. Non-numeric text, or a
     * number outside the int range such as "3000000000", fails parseInt and is wrapped with the
     * offending value.
     */
    private void validateThatBatchSizeIsNumber(String batchSize) throws ObjectServicesException {
        try {
            Integer.parseInt(batchSize);
        } catch (Exception e) {
            throw new ObjectServicesException(e, Opstatus.OBJECT_SERVICES_INVALID_BATCHSIZE_IN_URL, batchSize);
        }
    }

    /**
     * Servlet parameters go in first and query-map entries overwrite them as one-element arrays.
     * For example, a servlet "a" of ["1","2"] and a query "a" of "3" give ["3"].
     */
    private void prepareDcrForResponsePassthrough(ObjectServiceRequestData objectServiceRequestData, InputPayloadMetadata payloadMetadata)
            throws IOException {
        Map<String, String[]> urlParams = new HashMap<>();
        // The servlet parameter map is copied only when non-null, so a missing map leaves just the
        // query-map entries.
        if (getHttpServletRequest().getParameterMap() != null) {
            urlParams.putAll(getHttpServletRequest().getParameterMap());
        }
        Map<String, String> originalQueryParams = objectServiceRequestData.getQueryParamMap();
        if (originalQueryParams != null) {
            for (Map.Entry<String, String> entry : originalQueryParams.entrySet()) {
                urlParams.put(entry.getKey(), new String[] { entry.getValue() });
            }
        }
        DataControllerRequest jsonDcr = DataFoundationWSHelper.createDcr(getHttpServletRequest(), urlParams, objectServiceRequestData);
        payloadMetadata.setDcr(jsonDcr);
    }

    private void setDeltaContextFromPayload(ObjectServiceRequestData objectServiceRequestData) {
        // A JSON object body is the only source of delta_context when present; query params are
        // used only when the body is absent (an empty object, as extractJson gives it) or not an
        // object. A JSON null delta_context is ignored, but a non-object value throws on
        // getAsJsonObject.
        if (getTotalPayload() != null && getTotalPayload().isJsonObject() && getTotalPayload().getAsJsonObject().size() > 0) {
            JsonObject rawJsonPayload = getTotalPayload().getAsJsonObject();
            if (rawJsonPayload.has("delta_context")) {
                JsonElement deltaContextJE = rawJsonPayload.get("delta_context");
                if (!deltaContextJE.isJsonNull()) {
                    objectServiceRequestData.putParam("delta_context",
                            rawJsonPayload.get("delta_context").getAsJsonObject());
                }
            }
        } else {
            // A blank query value is ignored. Text that is not valid JSON makes JsonParser throw,
            // and valid JSON that is not an object throws on getAsJsonObject.
            String deltaContext = getQueryParams().get("delta_context");
            if (StringUtils.isNotBlank(deltaContext)) {
                objectServiceRequestData.putParam("delta_context",
                        JsonParser.parseString(deltaContext).getAsJsonObject());
            }
        }
    }

    /**
     * The delta_context param may be absent, in which case the cast passes null to
     * prepareDeltaContextObj. An object-level call returns only its own object id and ignores the
     * prepared delta context. An app-level call lets PayloadParserUtil fill the list.
     */
    private List<String> getObjectsTobeDownloaded(ObjectServiceRequestData objectServiceRequestData) {
        List<String> objectsTobeDownloaded = new ArrayList<>();
        ResponseDeltaContextDTO deltaContextObj = new DeltaContextUtil()
                .prepareDeltaContextObj((JsonObject) objectServiceRequestData.getParam("delta_context"));
        RequestContext context = getRequestContext();
        if (context.isObjectLevelCall()) {
            objectsTobeDownloaded.add(context.getObjectId());
        } else {
            boolean downloadMode = false;
            // parseBoolean is true only for "true" in any letter case, so a missing or other value
            // keeps downloadMode false.
            if (getQueryParams().get("offline") != null) {
                downloadMode = Boolean.parseBoolean(getQueryParams().get("offline").toString());
            }
            PayloadParserUtil.getObjectsToBeDownloaded(context.getAppMetadata(), deltaContextObj, downloadMode, objectsTobeDownloaded);
        }
        return objectsTobeDownloaded;

    }

    /**
     * isObjectServiceRequest is the inverse of isObjectLevelCall.
     */
    private void setParamsToObjectServiceRequestData(ObjectServiceRequestData objectServiceRequestData,
            InputPayloadMetadata payloadMetadata) {
        RequestContext context = getRequestContext();
        objectServiceRequestData.putCustomParam("objectID", context.getObjectId());
        objectServiceRequestData.putCustomParam("appID", context.getAppId());
        objectServiceRequestData.putCustomParam("isObjectServiceRequest", (context.isObjectLevelCall() ? false : true));
        // putAll requires the request data's query map to exist already; entries from the request
        // overwrite any with the same key.
        objectServiceRequestData.getQueryParamMap().putAll(getQueryParams());
        objectServiceRequestData.setAppVersion(context.getAppVersion());
        objectServiceRequestData.setHttpServletRequest(getHttpServletRequest());
        objectServiceRequestData.setHttpServletResponse(getHttpServletResponse());
        objectServiceRequestData.setInputPayloadMetadata(payloadMetadata);
        objectServiceRequestData.setAppId(context.getAppId());
        objectServiceRequestData.setServiceId(context.getServiceId());
        objectServiceRequestData.setMbaasGateWayWrapper(context.getGateWayWrapper());
    }

}

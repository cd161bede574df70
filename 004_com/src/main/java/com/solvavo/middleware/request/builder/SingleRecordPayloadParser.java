/*
 * Builds the request data for a single-record object-service call from the servlet request. The
 * JSON body, or an empty object when there is none, becomes one metadata-bearing row. That row,
 * the uploaded files, selected request attributes and headers are packed into a
 * DataControllerRequestRowImpl. The result is returned inside ObjectServiceRequestData together
 * with the query parameters and the servlet request and response. The controller request is stored
 * on InputPayloadMetadata, the same type SingleRecordProcessingStrategy.process later reads it
 * from.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.api.processor.impl.RequestPayload;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.controller.impl.DataControllerRequestRowImpl;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SingleRecordPayloadParser extends AbstractPayloadParser {

    private static final Logger LOGGER = Logger.getLogger(SingleRecordPayloadParser.class);

    public SingleRecordPayloadParser(HttpServletRequest httpServletRequest
            , RequestContext requestContext, HttpServletResponse httpServletResponse, JsonElement totalPayload, Map<String,String> queryParams, XSSValidator xssValidator) {
        super(httpServletRequest, requestContext, httpServletResponse, totalPayload,queryParams, xssValidator);
    }

    @Override
    public RequestData parse() throws AppRegistryException, MiddlewareException, Exception {
        LOGGER.D().debugLog(Logger.T, "Inside parse()");
        RequestContext requestContext = this.getRequestContext();
        ObjectServiceRequestData requestData = new ObjectServiceRequestData(requestContext.getAppMetadata());
        InputPayloadMetadata inputPayloadMetadata = new InputPayloadMetadata();
        inputPayloadMetadata.setJsonQueryParam(getQueryParams());
        // A missing body is treated as an empty JSON object so a row can still be built; a body
        // that is not a JSON object makes Gson's getAsJsonObject throw.
        JsonObject inputPayload = getTotalPayload() != null ? getTotalPayload().getAsJsonObject() : new JsonObject();

        Row inputRow =  this.prepareRowWithMetadata(inputPayload);
        // Only this one row is added to the metadata, and the same row backs the controller
        // request below.
        inputPayloadMetadata.addRow(inputRow);
        // Pick up uploaded files, if any
        Map<String,File> dataFileMap= new HashMap<String,File>();
        Map<String,File> fileDetailsMap = new HashMap<String,File>();
        HttpServletRequest request = this.getHttpServletRequest();
        // The request must carry a RequestPayload under REQUEST_PAYLOAD, because it is
        // dereferenced on the next line without a check.
        RequestPayload payload = (RequestPayload) RequestUtils.getAttribute(request, "REQUEST_PAYLOAD");
        // Both maps are filled in place from the raw input. dataFileMap is read below for the
        // binary data entry, while fileDetailsMap is handed to the controller request.
        PayloadParserUtil.getUploadedFiles(payload.getInputPayload(), dataFileMap, fileDetailsMap);

        DataControllerRequestRowImpl dcr = new DataControllerRequestRowImpl(inputRow, request, fileDetailsMap);
        File uploadedFile = dataFileMap.get(BinaryOperandAttributes.data.name());
        // Only the uploaded file's name, not its path or content, becomes the data request
        // parameter.
        if(uploadedFile != null ) {
            dcr.addRequestParam_(BinaryOperandAttributes.data.name(), uploadedFile.getName());
        }
        dcr.setAttribute("tenantBean", request.getAttribute("tenantBean"));
        // If no channel was provided by request, set it to rc
        String channel= request.getParameter("channel");
        dcr.setAttribute("queryparams", inputPayloadMetadata.getQueryParamMap());
        dcr.setAttribute("gatewaywrapperobject", requestContext.getGateWayWrapper());
        // A blank channel is replaced as well as a missing one: ?channel=%20 gives rc, while
        // ?channel=web keeps web.
        dcr.addRequestParam_("channel", (channel==null || channel.trim().isEmpty())?"rc":channel);
        // The version comes from the row's app metadata; put replaces any value already held under
        // this name in the header map.
        dcr.getHeaderMap().put("X-Kony-API-Version", inputRow.getMetadata().getAppVersion().getVersion());
        dcr.setAttribute("appregistry_Cache", requestContext.getAppCache());
        dcr.setAttribute("metricsBean", request.getAttribute("metricsBean"));
        dcr.setAttribute("cacheDirector", RequestUtils.getAttribute(request,"cacheDirector"));
        // Installs a mapper callback handler, built from a fresh AbstractRowProcessingStratergy,
        // for the row's object metadata on dcr.
        DataFoundationWSHelper.setMapperCallbackHandler(new AbstractRowProcessingStratergy(), inputRow.getMetadata().getObjectMetadata(), dcr);
        // For delete, only the first $filter URL value is parsed into dcr. For example,
        // ?$filter=id eq 5 passes "id eq 5" to addFilterValues, and any further $filter values are
        // ignored.
        if(OperationEnum.delete.name().equals(inputRow.getMetadata().getOperationId())) {
            Map<String, String[]> parameterMap = request.getParameterMap();
            Map<String, String[]> urlParams = new HashMap<String, String[]>();
            urlParams.putAll(parameterMap);
            String[] filters = urlParams.get("$filter");
            if(filters != null)
            {
                String exp = filters[0];
                ObjectServiceUtil.addFilterValues(exp, dcr);
            }
        }
        inputPayloadMetadata.setDcr(dcr);
        requestData.setHttpServletRequest(request);
        requestData.setHttpServletResponse(this.getHttpServletResponse());
        requestData.setInputPayloadMetadata(inputPayloadMetadata);
        return requestData;
    }

}

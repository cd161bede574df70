/*
 * Turns a single-record request body into request data for the object service. The JSON object
 * becomes one Row carrying metadata, and a data-controller request is built from that row and the
 * servlet request; it carries the channel, query parameters, API version header and app cache. For
 * delete operations the first $filter URL value is also applied to that controller request. The
 * result bundles the servlet request, the response and the payload metadata.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.controller.impl.DataControllerRequestRowImpl;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SingleRecordPayloadParser extends AbstractPayloadParser {
    private static final Logger LOGGER = Logger.getLogger(SingleRecordPayloadParser.class);
    
    public SingleRecordPayloadParser(HttpServletRequest httpServletRequest,
	    RequestContext context, HttpServletResponse httpServletResponse, JsonElement totalPayload, Map<String, String> queryParams) {
	super(httpServletRequest, context, httpServletResponse, totalPayload, queryParams);
    }

    @Override
    public RequestData parse() throws AppRegistryException, MiddlewareException,
	    Exception {
	LOGGER.debug( " Inside parse()");
	ObjectServiceRequestData objectServiceRequestData = new ObjectServiceRequestData(context.getAppMetadata());
	InputPayloadMetadata payloadMetadata = new InputPayloadMetadata();
	payloadMetadata.setJsonQueryParam(getQueryParams());
	// A missing body is treated as an empty object, while a body that is not a JSON object makes
	// getAsJsonObject throw.
	JsonObject inputPayload = getTotalPayload() != null ? getTotalPayload().getAsJsonObject() : new JsonObject();
	Row inputRow = prepareRowWithMetadata(inputPayload);
	payloadMetadata.addRow(inputRow);
	DataControllerRequestRowImpl dcr = new DataControllerRequestRowImpl(inputRow, httpServletRequest);
	String channel = httpServletRequest.getParameter("channel");
	dcr.setAttribute("queryparams", payloadMetadata.getQueryParamMap());
	// A missing or blank channel parameter falls back to rc, so ?channel=%20 trims to empty and
	// sends rc.
	dcr.addRequestParam_("channel", (channel==null || channel.trim().isEmpty())?"rc":channel);
	dcr.getHeaderMap().put("X-Kony-API-Version", inputRow.getMetadata().getAppVersion().getVersion());
	dcr.setAttribute("appregistry_Cache", context.getAppCache());
	// Filters from the URL are applied only when the row's operation id is delete.
	if (OperationEnum.delete.name().equals(inputRow.getMetadata().getOperationId())) {
	    Map parameterMap = httpServletRequest.getParameterMap();
	    Map<String, String[]> urlParams = new HashMap<>();
	    urlParams.putAll(parameterMap);
	    String[] filters = urlParams.get("$filter");
	    if (filters != null) {
		// Only the first value is used: ?$filter=a&$filter=b passes just a.
		String exp = filters[0];
		ObjectServiceUtil.addFilterValues(exp, dcr);
	    }
	}
	payloadMetadata.setDCR(dcr);
	objectServiceRequestData.setHttpServletRequest(httpServletRequest);
	objectServiceRequestData.setHttpServletResponse(httpServletResponse);
	objectServiceRequestData.setInputPayloadMetadata(payloadMetadata);
	return objectServiceRequestData;
    }


}

/*
 * Builds request data for passthrough object calls without parsing the body. It packs the servlet
 * input stream, query parameters and identifiers from the request context into a JSON-style
 * DataControllerRequest, together with tenant, cache, gateway, metrics and version information.
 * The DataControllerRequest is then wrapped in input payload metadata on an
 * ObjectServiceRequestData. The context must already hold app metadata, the object id, the default
 * operation and the app version before parse is called.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PassthroughPayloadParser extends AbstractPayloadParser {
    private static final Logger LOGGER = Logger.getLogger(PassthroughPayloadParser.class);

    public PassthroughPayloadParser(HttpServletRequest httpServletRequest, RequestContext context,
            HttpServletResponse httpServletResponse) {
        super(httpServletRequest, context, httpServletResponse);
    }
    

    @Override
    public RequestData parse() throws MiddlewareException, Exception {
        LOGGER.debug(" Inside parse()");
        ObjectServiceRequestData objectServiceRequestData=new ObjectServiceRequestData(context.getAppMetadata());
        Map<String, String> queryMap = new HashMap<String, String>();
        // The raw query string is split into queryMap, which is attached below as the
        // "queryparams" attribute.
        PayloadParserUtil.setQueryParams(queryMap, httpServletRequest.getQueryString());
        InputPayloadMetadata payloadMetadata = new InputPayloadMetadata();
        DataControllerRequest dcr=new DataControllerRequestJSONImpl(null, httpServletRequest);
        // The body is not read here; the servlet input stream is attached as "passThruHttpEntity"
        // so later stages can forward it unchanged.
        dcr.setAttribute("passThruHttpEntity", httpServletRequest.getInputStream());
        dcr.addRequestParam_("objectID", context.getObjectId());
        dcr.addRequestParam_("appID", context.getAppId());
        dcr.addRequestParam_("serviceID", context.getServiceId());
        OperationEnum operationEnum=context.getDefaultOperation();
        // The operation id is the name of the context's default operation, as set by the request
        // builder from the HTTP method or the URI.
        String operationId= operationEnum.getOperationName();
        dcr.addRequestParam_("operationId", operationId);
        dcr.setAttribute("queryparams", queryMap);
        // Every passthrough request is tagged with channel "rc".
        dcr.addRequestParam_("channel", "rc");
        dcr.setAttribute("tenantBean", context.getTenantBean());
        dcr.setAttribute("appregistry_Cache", context.getAppMetadata().getAppCache());
        dcr.setAttribute("gatewaywrapperobject", context.getGateWayWrapper());
        dcr.setAttribute("metricsBean", httpServletRequest.getAttribute("metricsBean"));
        // The API version header carries the app version from the context.
        dcr.getHeaderMap().put("X-Kony-API-Version", context.getAppVersion().getVersion());
        // A mapper callback is registered for the object's metadata, using a new
        // AbstractRowProcessingStratergy instance.
        DataFoundationWSHelper.setMapperCallbackHandler(
                new AbstractRowProcessingStratergy(), context.getAppMetadata().getObjectMetadata(context.getObjectId()), dcr);
        payloadMetadata.setDCR(dcr);
        objectServiceRequestData.setHttpServletRequest(httpServletRequest);
        objectServiceRequestData.setHttpServletResponse(httpServletResponse);
        // The servlet request and response travel alongside the payload metadata so later stages
        // can use them directly.
        objectServiceRequestData.setInputPayloadMetadata(payloadMetadata);
        return objectServiceRequestData;
    }

}

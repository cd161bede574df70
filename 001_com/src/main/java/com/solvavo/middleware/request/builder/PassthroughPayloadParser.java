/*
 * Builds request data for a passthrough call without parsing the body: the servlet input stream is
 * stored unread on a DataControllerRequest, together with the object, app and service IDs, the
 * context's default operation, the parsed query string, tenant, cache, gateway wrapper, metrics
 * and API version. That request is wrapped in InputPayloadMetadata and returned inside an
 * ObjectServiceRequestData, which also carries the servlet request and response.
 */
package com.solvavo.middleware.request.builder;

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
        // The request data is created from the app metadata, and the same metadata later supplies
        // the app cache and the object's metadata.
        ObjectServiceRequestData objectServiceRequestData = new ObjectServiceRequestData(
                context.getAppMetadata());
        Map<String,String> queryMap = new HashMap<>();
        // Only query-string pairs with a non-blank key and value reach the map, decoded; for
        // "a=1&b=" the map becomes {a=1}.
        PayloadParserUtil.setQueryParams(queryMap,httpServletRequest.getQueryString());
        InputPayloadMetadata payloadMetadata = new InputPayloadMetadata();
        DataControllerRequest dcr = new DataControllerRequestJSONImpl(null,httpServletRequest);
        // The body stream is attached as-is and parse() never reads it, so whatever consumes this
        // attribute gets the whole body.
        dcr.setAttribute("passThruHttpEntity", httpServletRequest.getInputStream());
        dcr.addRequestParam_("objectID", context.getObjectId());
        dcr.addRequestParam_("appID",context.getAppId());
        dcr.addRequestParam_("serviceID",context.getServiceId());
        // The operation is not read from the request; it is always the context's default
        // operation.
        String operationId = context.getDefaultOperation();
        dcr.addRequestParam_("operationId", operationId);
        dcr.setAttribute("queryparams", queryMap);
        dcr.addRequestParam_("channel", "rc");
        dcr.setAttribute("tenantBean", context.getTenantBean());
        dcr.setAttribute("appregistry_Cache", context.getAppMetadata().getAppCache());
        dcr.setAttribute("gatewaywrapperobject", context.getGateWayWrapper());
        dcr.setAttribute("metricsBean", httpServletRequest.getAttribute("metricsBean"));
        // The API version header is taken from the context's app version, not from the client's
        // headers.
        dcr.getHeaderMap().put("X-Kony-API-Version", context.getAppVersion().getVersion());
        // The row-processing strategy is registered for the metadata of the context's object ID,
        // on the same request that is then attached to the payload metadata.
        DataFoundationWSHelper.setMapperCallbackHandler(new AbstractRowProcessingStratergy(),context.getAppMetadata().getObjectMetadata(context.getObjectId()),dcr);
        payloadMetadata.setDCR(dcr);
        objectServiceRequestData.setHttpServletRequest(httpServletRequest);
        objectServiceRequestData.setHttpServletResponse(httpServletResponse);
        objectServiceRequestData.setInputPayloadMetadata(payloadMetadata);
        return objectServiceRequestData;
    }
}

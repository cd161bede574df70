/*
 * Turns a pass-through request into request data without reading the body as JSON. parse() builds
 * one DataControllerRequestJSONImpl that carries the body stream, the object, app, service and
 * operation ids, the query parameters and several context objects as attributes and parameters. It
 * registers a row-processing callback for the target object, then wraps the request in an
 * InputPayloadMetadata. Last, it attaches that metadata and the servlet request and response to an
 * ObjectServiceRequestData, which parse() returns.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePreProcessorUtil;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.MiddlewarePayloadParsingUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PassthroughPayloadParser extends AbstractPayloadParser {

    private static final Logger LOGGER = Logger.getLogger(PassthroughPayloadParser.class);

    public PassthroughPayloadParser(HttpServletRequest httpServletRequest, RequestContext context, HttpServletResponse httpServletResponse) {
        super(httpServletRequest, context, httpServletResponse);
    }

    @Override
    public RequestData parse() throws MiddlewareException, Exception {
        LOGGER.D().debugLog(Logger.T, "Inside parse()");
        final RequestContext context = this.getRequestContext();
        final HttpServletRequest httpServletRequest = this.getHttpServletRequest();

        // Built from the app metadata, so the app metadata must already be set on the context.
        ObjectServiceRequestData objectServiceRequestData = new ObjectServiceRequestData(context.getAppMetadata());
        // Query parameters come only from the raw query string and are kept as a map attribute
        // rather than as separate request parameters.
        Map<String, String> queryMap = MiddlewarePayloadParsingUtil.parseQueryParams(httpServletRequest.getQueryString());

        InputPayloadMetadata payloadMetadata = new InputPayloadMetadata();
        // The JSON argument is null because pass-through requests carry no parsed JSON body.
        DataControllerRequest dcr = new DataControllerRequestJSONImpl(null, httpServletRequest);

        // The body stream is kept as an attribute so the operation can forward the entity
        // unchanged.
        dcr.setAttribute("passThruHttpEntity", ObjectServicePreProcessorUtil.getInputStreamFromCustomProcessor(httpServletRequest, context ));
        dcr.addRequestParam_("objectID", context.getObjectId());
        dcr.addRequestParam_("appID", context.getAppId());
        dcr.addRequestParam_("serviceID", context.getServiceId());
        // A pass-through request always runs the context's default operation.
        String operationId = context.getDefaultOperation();
        dcr.addRequestParam_("operationId", operationId);
        dcr.setAttribute("queryparams", queryMap);
        dcr.addRequestParam_("channel", "rc");
        dcr.setAttribute("tenantBean", context.getTenantBean());
        dcr.setAttribute("appregistry_Cache", context.getAppMetadata().getAppCache());
        dcr.setAttribute("gatewaywrapperobject", context.getGateWayWrapper());
        dcr.setAttribute("metricsBean", httpServletRequest.getAttribute("metricsBean"));
        // The API version header comes from the context's app version and is written straight into
        // the request's header map.
        dcr.getHeaderMap().put("X-Kony-API-Version", context.getAppVersion().getVersion());

        // The mapper callback uses the metadata of the current object id, so that object must be
        // registered in the app metadata.
        DataFoundationWSHelper.setMapperCallbackHandler(new AbstractRowProcessingStratergy(), context.getAppMetadata().getObjectMetadata(context.getObjectId()), dcr);
        payloadMetadata.setDcr(dcr);

        // Holding both the servlet request and response lets the processing step later write the
        // reply directly.
        objectServiceRequestData.setHttpServletRequest(httpServletRequest);
        objectServiceRequestData.setHttpServletResponse(this.getHttpServletResponse());
        objectServiceRequestData.setInputPayloadMetadata(payloadMetadata);
        return objectServiceRequestData;
    }

}

/*
 * Builds RequestData for integration-service calls by running the shared builder steps in a fixed
 * order, taking the service id from the URI, and using the integration payload parser and
 * validator. Validation, post-validation and authorization run only when request redirection is
 * disabled for the app and service.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.validator.IntegrationRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;
import com.solvavo.middleware.utilities.MobileFabricUtils;

import org.apache.log4j.Logger;

/**
 * This class will extract the information required for building the
 * RequestData for Integration service call.
 */
public class IntegrationServiceRequestBuilder extends AbstractRequestBuilder {
    
    private static final Logger LOGGER = Logger.getLogger(IntegrationServiceRequestBuilder.class);

    @Override
    protected RequestValidator getRequestValidator() {
        return new IntegrationRequestValidator();
    }

    @Override
    protected void addRequestParams() {
        super.addRequestParams();
        // The service id is the second URI segment; for example, segments ["services", "Orders",
        // "op"] give "Orders". With fewer than two segments it is null.
        context.setServiceId(uriContext.getUriparam() != null && uriContext.getUriparam().length > 1 ? uriContext.getUriparam()[1]
                : null);
    }

    @Override
    protected PayloadParser getPayloadParser() {
        return new IntegrationServicePayloadParser(httpServletRequest,context,httpServletResponse);
    }

    @Override
    public RequestData build() throws MiddlewareException,Exception {
        LOGGER.debug(" Inside build()");
        // Order matters: the app cache and URI are checked first, and addRequestParams puts the
        // service id on the context before the parser reads it.
        super.populateAppCache();
        super.validateUriAndServerName();
        addRequestParams();
	    RequestData parsePayload = parsePayload();
	    // do XSS check here
	    super.doXSSCheck();
	    // With redirection enabled, the parsed data is returned without validation,
	    // post-validation or authorization, and its app metadata is not reset from the context.
	    if (!MobileFabricUtils.isRequestRedirectionEnabled(
			    context.getAppId(), context.getServiceId())) {
		    getRequestValidator().validateRequest(context);
		    postValidation();
		    parsePayload.setAppMetadata(context.getAppMetadata());
		    // authorize the request
		    postAuthentication(getAuthenticator().authorize());
        }
        return parsePayload;
    }

    @Override
    protected void postValidation() throws AppRegistryException {
        // The security level comes from the service selected by the context's service id. The
        // admin logical URL is chosen when the console header is present with any value; otherwise
        // the user URL is used.
        super.postValidation();
        Service service = context.getAppMetadata().getServiceMetadata(
                context.getServiceId()).getService();
        context.setSecurityLevel(service.getSecurity());
        MBAASLogicalUrlEnum logicalUrl=MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_USER_URL;
        if (httpServletRequest.getHeader("x-kony-server-console") != null)
        	logicalUrl=MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_ADMIN_URL;
        context.setLogicalUrl(logicalUrl);
        context.setResourceName(context.getServiceId());
    }

    /**
     * Does nothing, so this builder sets no processing strategy on the RequestData.
     */
    @Override
    protected void addProcessingStrategy(PayloadParser payloadParser,
            RequestData requestData) {
        // No need to add processing strategies for the Integration
        // service call.
    }

    @Override
    protected RequestData parsePayload() throws AppRegistryException, MiddlewareException,Exception {
       
        return super.parsePayload();
    }
    
}

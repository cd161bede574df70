/*
 * Supplies the object-service defaults for request building. The HTTP method, possibly overridden,
 * picks the default operation, and security may come from the app's metadataSecurity setting. The
 * payload parser and processing strategy are chosen from the request. Subclasses refine these
 * steps and can turn on pass-through by overriding isRequestPassthrough.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.validator.ObjectServiceRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class will extract the information required for building the
 * RequestData for Object service call.
 */
public class ObjectServiceRequestBuilder extends AbstractRequestBuilder {
    
    private static final Logger LOGGER = Logger.getLogger(ObjectServiceRequestBuilder.class);

 
    @Override
    protected RequestValidator getRequestValidator() {
        return new ObjectServiceRequestValidator();
    }

    @Override
    protected void addRequestParams() {
        LOGGER.debug(" Inside addRequestParams()");
        super.addRequestParams();
        
        // An override value of upload (any case) marks a bulk request and keeps the real HTTP
        // method. Any other non-blank override replaces the method; for example, POST with
        // override PUT yields requested method PUT and the operation mapped from PUT.
        String overrideMethod = ObjectServiceUtil.getOverrideMethod(httpServletRequest);

        String method = httpServletRequest.getMethod();
		LOGGER.debug("requested method " + method);
		if ("upload".equalsIgnoreCase(overrideMethod)) {
			context.setBulkRequest(true);
		} else if (StringUtils.isNotBlank(overrideMethod)) {
			LOGGER.debug("found X-HTTP-Method-Override header: " + overrideMethod);
			method = overrideMethod;
		}
		context.setRequestedMethod(method);
		context.setDefaultOperation(OperationEnum.getObjectOperationByHttpmethod(context.getRequestedMethod()));
		// Sets only the base resource name; subclasses extend it with the object and operation.
		context.setResourceName(new StringBuilder("objects").toString());
	}

	@Override
	protected void postValidation() throws AppRegistryException {
		LOGGER.debug(" Inside postValidation()");
		super.postValidation();
		ApplicationMetadata appMetadata = context.getAppMetadata();
		// Without a metadataSecurity setting, the security level set earlier is kept.
		ConfigParam configParam = appMetadata.getConfigParamByParamName("metadataSecurity");
		if (configParam != null) {
			context.setSecurityLevel(configParam.getValue());
		}
		context.setLogicalUrl(MBAASLogicalUrlEnum.METADATA_LOGICAL_USER_URL);
	}

    @Override
    protected PayloadParser getPayloadParser() throws Exception {
		LOGGER.debug(" Inside getPayloadParser()");

		// Pass-through requests get a PassthroughPayloadParser; all others get the parser that
		// PayloadParserUtil selects for this request and context.
		return isRequestPassthrough() ? new PassthroughPayloadParser(
				httpServletRequest, context,
				httpServletResponse) : PayloadParserUtil.getPayloadParser(
				httpServletRequest, httpServletResponse, context);
	}

	/**
	 * Always false here, so this class never picks the pass-through parser; subclasses override
	 * it.
	 */
	protected boolean isRequestPassthrough() {
		return false;
	}

    @Override
    protected RequestData parsePayload() throws AppRegistryException, MiddlewareException, Exception {
        RequestData requestData = super.parsePayload();
		// Copies the app id from the context onto whatever RequestData the parser produced.
		requestData.setAppId(context.getAppId());
		return requestData;
	}

	@Override
	protected void addProcessingStrategy(PayloadParser payloadParser, RequestData requestData) {
		// The strategy is picked from both the parser that was used and the context.
		requestData.setRequestProcessingStrategy(ProcessingStrategyFactory.getProcessingStrategy(payloadParser, context));
	}
}

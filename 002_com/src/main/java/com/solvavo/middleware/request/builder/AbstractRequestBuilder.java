/*
 * Provides the shared flow for request builders. The with(...) setters store the servlet request
 * and response, URI context, request context and XSS validator, and each returns this so calls can
 * be chained. build() records service info in the metrics bean, delegates to the subclass's
 * buildCore(), and then adds the client log level header. Subclasses can call parsePayload() from
 * buildCore() to parse the body with their own parser and strategy. The servlet request and
 * request context must be set before build(), because build() reads them directly.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MetricsBeanUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply buildCore(), getPayloadParser() and addProcessingStrategy(); everything else
 * here runs on the fields filled by the with(...) setters.
 */
public abstract class AbstractRequestBuilder implements RequestBuilder {
	
	private static final Logger LOGGER = LogManager.getLogger(AbstractRequestBuilder.class);
	/**
	 * Filled only through the with(...) setters. A later call to the same setter replaces the
	 * earlier value, and the helpers dereference these fields without null checks.
	 */
	protected HttpServletRequest httpServletRequest;
	protected HttpServletResponse httpServletResponse;
	protected UriContext uriContext;
	protected RequestContext requestContext;
	protected XSSValidator xssValidator;
	
	@Override
	public RequestBuilder with(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
		return this;
	}

	@Override
	public RequestBuilder with(UriContext uriContext) {
		this.uriContext = uriContext;
		return this;
	}

	@Override
	public RequestBuilder with(HttpServletResponse httpServletResponse) {
		this.httpServletResponse = httpServletResponse;
		return this;
	}
	
	@Override
	public RequestBuilder with(XSSValidator xssValidator){
	    this.xssValidator = xssValidator;
	    return this;
	}
	
	@Override
	public RequestBuilder with(RequestContext requestContext) {
		this.requestContext = requestContext;
		return this;
	}

	@Override
	public RequestData build() throws MiddlewareException, Exception {
		LOGGER.debug("Inside build()");
		addServiceInfoToMetricsBean();
		RequestData requestData = buildCore();
		// Reached only when buildCore() returns normally.
		LoggerUtility.addClientLogLevelInResponseHeader(httpServletRequest, httpServletResponse);
        return requestData;
	}
	
	/**
	 * Template used by subclasses: the subclass picks the parser, the parser produces the
	 * RequestData, and the subclass then attaches the processing strategy to that parsed data.
	 */
	protected RequestData parsePayload() throws AppRegistryException, MiddlewareException, Exception {
		LOGGER.debug("Inside parsePayload()");
		PayloadParser payloadParser = getPayloadParser();
		RequestData requestData = payloadParser.parse();
		// Must follow parse(), because the app id used to match a dynamic log level comes from the
		// parsed request data.
		LoggerUtility.matchAndSetDynamicLogLevel(httpServletRequest,
                httpServletResponse, requestData.getAppId());
		addProcessingStrategy(payloadParser, requestData);
        // The passthrough flag comes from the request context, so with(RequestContext) must have
        // been called before parsing.
        DiagnosticLogService.setDiagnosticContextInfo(httpServletRequest, requestContext.isRequestpassthrough());
		return requestData;
	}
	
	protected abstract RequestData buildCore() throws Exception;
	
	protected abstract PayloadParser getPayloadParser() throws Exception;
	
	protected abstract void addProcessingStrategy(PayloadParser payloadParser,RequestData requestData);
	
	/**
	 * Needs with(XSSValidator) first; the check runs over the whole servlet request and signals
	 * failure by throwing XssException.
	 */
	protected void doXSSCheck() throws XssException {
	    xssValidator.doXSSCheck(httpServletRequest);
    }
	
	/**
	 * Skips matching when the configured criteria is blank or exactly "{}" (case ignored), and
	 * also when the gateway has no fabric app id. For example, criteria "{}" leaves the log level
	 * unchanged whatever the app id is.
	 */
	protected void matchAndSetLevelForAppName(MBAASGateWayWrapper gatewayWrapper) 
    {
        String criteria = (String)LoggerProperties.MFAPP_NAME_LOG_CRITERIA.getFromConfig();

        if (StringUtils.isNotBlank(criteria) && !"{}".equalsIgnoreCase(criteria)) 
        {
            String appID = gatewayWrapper.getFabricAppId();
            if (appID != null) 
            {
                LoggerUtility.matchAndSetDynamicLogLevel (LoggerProperties.MFAPP_NAME_LOG_CRITERIA, appID);
            }
        }
    }
	
    /**
     * The service id goes under "svcid" and the app id from the request context goes under
     * "svcgroup".
     */
    protected void addServiceInfoToMetricsBean() {
        MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "svcid", requestContext.getServiceId());
        MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "svcgroup", requestContext.getAppId());
    }

}

/*
 * Template for request builders with fluent setters. The with() calls store the request, response,
 * XSS validator and context, and all of them must happen before build(), which dereferences them.
 * build() records the service in the metrics bean, lets the subclass do the real work in
 * buildCore, then adds the client log level header. Subclasses usually call parsePayload from
 * buildCore. It obtains their parser, parses, adjusts logging by app id, attaches the subclass's
 * processing strategy and sets the diagnostic context.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.LoggerUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractRequestBuilder implements RequestBuilder {
	private static final Logger LOGGER = Logger.getLogger(AbstractRequestBuilder.class);
	private HttpServletRequest httpServletRequest;
	private HttpServletResponse httpServletResponse;
	private RequestContext requestContext;
	private XSSValidator xssValidator;

	protected abstract PayloadParser getPayloadParser() throws Exception;

	protected abstract void addProcessingStrategy(PayloadParser payloadParser, RequestData requestData);

	/**
	 * Subclass hook that produces the RequestData. An exception here skips the log-level header
	 * step in build().
	 */
	protected abstract RequestData buildCore() throws Exception;

	@Override
	public RequestBuilder with(HttpServletRequest httpServletRequestInput) {
		httpServletRequest = httpServletRequestInput;
		return this;
	}

	@Override
	public RequestBuilder with(HttpServletResponse httpServletResponseInput) {
		this.httpServletResponse = httpServletResponseInput;
		return this;
	}

	@Override
	public RequestBuilder with(XSSValidator xssValidatorInput) {
		this.xssValidator = xssValidatorInput;
		return this;
	}

	@Override
	public RequestBuilder with(RequestContext requestContextInput) {
		this.requestContext = requestContextInput;
		return this;
	}

	@Override
	public RequestData build() throws MiddlewareException, Exception {
		LOGGER.D().debugLog(Logger.T, "Inside build()");
		// Runs before buildCore, so the service id and group are in the metrics bean even if
		// building fails.
		addServiceInfoToMetricsBean();
		RequestData requestData = buildCore();
		LoggerUtility.addClientLogLevelInResponseHeader(httpServletRequest, httpServletResponse);
		return requestData;
	}

	protected RequestData parsePayload() throws AppRegistryException, MiddlewareException, Exception {
		LOGGER.D().debugLog(Logger.T, "Inside parsePayload()");
		PayloadParser payloadParser = getPayloadParser();
		RequestData requestData = payloadParser.parse();
		// The dynamic log level can only be matched after parsing, because the app id comes from
		// the parsed data.
		LoggerUtility.matchAndSetDynamicLogLevel(httpServletRequest, httpServletResponse, requestData.getAppId());
		// The subclass attaches its strategy after parsing, using both the parser and the data it
		// produced.
		addProcessingStrategy(payloadParser, requestData);
		DiagnosticLogService.setDiagnosticContextInfo(httpServletRequest, requestContext.isRequestpassthrough());
		return requestData;
	}

	protected void doXSSCheck() throws XssException {
		// Checks the whole servlet request and requires a validator set through
		// with(XSSValidator).
		xssValidator.doXSSCheck(httpServletRequest);
	}

	protected void addServiceInfoToMetricsBean() {
		MetricsUtils.addParamToMetricsBean(httpServletRequest, "svcid", requestContext.getServiceId());
		// The metrics "svcgroup" parameter carries the app id, not a separate group name.
		MetricsUtils.addParamToMetricsBean(httpServletRequest, "svcgroup", requestContext.getAppId());
	}

	HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}

	HttpServletResponse getHttpServletResponse() {
		return httpServletResponse;
	}

	RequestContext getRequestContext() {
		return requestContext;
	}

	XSSValidator getXSSValidator() {
		return xssValidator;
	}
}

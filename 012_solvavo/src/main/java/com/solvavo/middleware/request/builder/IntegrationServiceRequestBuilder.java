/*
 * Request builder for integration service calls that fills in the hooks of AbstractRequestBuilder.
 * The service id comes from the second URI parameter. After validation, the service's security
 * level, logical URL and resource name are set on the context. preBuild authenticates unless
 * redirection is enabled for the app and service, and buildCore parses the payload with
 * IntegrationServicePayloadParser, runs the XSS check and attaches the app metadata. Metrics are
 * tagged with an orchestration or integration service type.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.validator.IntegrationRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;
import com.solvavo.middleware.utilities.MobileFabricUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class IntegrationServiceRequestBuilder extends AbstractRequestBuilder {

	private static final Logger LOGGER = Logger.getLogger(IntegrationServiceRequestBuilder.class);

	@Override
	protected RequestValidator getRequestValidator() {
		return new IntegrationRequestValidator();
	}

	@Override
	protected void addRequestParams() {
		super.addRequestParams();
		// Index 1 of the URI parameters is the service id. With fewer than two parameters it is
		// null, and the payload parser then takes it from the request parameters.
		context.setServiceId(uriContext.getUriparam() != null && uriContext.getUriparam().length > 1
				? uriContext.getUriparam()[1] : null);
	}

	@Override
	protected PayloadParser getPayloadParser() {
		return new IntegrationServicePayloadParser(httpServletRequest, context, httpServletResponse);
	}

	@Override
	protected void postValidation() throws AppRegistryException {
		super.postValidation();
		// Assumes the context's service id resolves to service metadata in the app.
		final Service service = context.getAppMetadata().getServiceMetadata(context.getServiceId()).getService();
		context.setSecurityLevel(service.getSecurity());
		MBAASLogicalUrlEnum logicalUrl = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_USER_URL;
		/* Requests coming through the server console use the admin gateway URL */
		if (httpServletRequest.getHeader("x-kony-server-console") != null) {
			logicalUrl = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_ADMIN_URL;
		}
		context.setLogicalUrl(logicalUrl);
		context.setResourceName(context.getServiceId());
	}

	/**
	 * Left empty, so no processing strategy is attached for integration requests.
	 */
	@Override
	protected void addProcessingStrategy(final PayloadParser payloadParser, final RequestData requestData) {
	}

	@Override
	protected void preBuild() throws Exception {
		LOGGER.debug("Inside preBuild of IntegrationServiceRequestBuilder");

		// With redirection enabled, validation and authentication are skipped here, and buildCore
		// likewise attaches no app metadata or gateway wrapper.
		if (!MobileFabricUtils.isRequestRedirectionEnabled(context.getAppId(), context.getServiceId())) {
			validateRequestAndAuthenticate();
		}

	}

	@Override
	protected RequestData buildCore() throws Exception {
		LOGGER.debug("Inside buildCore of IntegrationServiceRequestBuilder");
		final RequestData parsePayload = parsePayload();
		// The request is taken out of RequestData, checked for XSS and then put back, so
		// RequestData carries the checked request.
		final HttpServletRequest httpServletRequest = parsePayload.getAndRemoveHttpServletRequest();
		xssValidator.doXSSCheck(httpServletRequest, httpServletResponse);
		parsePayload.setHttpServletRequest(httpServletRequest);
		if (!MobileFabricUtils.isRequestRedirectionEnabled(context.getAppId(), context.getServiceId())) {
			parsePayload.setAppMetadata(context.getAppMetadata());
			parsePayload.setMbaasGateWayWrapper(context.getGateWayWrapper());
		}
		return parsePayload;
	}

	@Override
	protected void addServiceTypeToMetricsBean() {
		String svcType = context.getAppMetadata().getServiceMetadata(context.getServiceId()).getService()
				.getServiceType();
		// Composite and looping connector types, matched case-insensitively, count as
		// orchestration. Any other value, including null, counts as integration.
		svcType = (MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.CompositeConnector.name().equalsIgnoreCase(svcType)
				|| MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.LoopingConnector.name().equalsIgnoreCase(svcType))
						? "orchestration" : "integration";
		MetricsUtils.addParamToMetricsBean(httpServletRequest, "svctype", svcType);
	}
}

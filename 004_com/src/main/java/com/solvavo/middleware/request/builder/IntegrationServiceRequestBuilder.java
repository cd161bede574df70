/*
 * Builds the RequestData for integration and orchestration service calls. buildCore parses the
 * payload through IntegrationServicePayloadParser and runs the XSS check on the request it
 * detaches, then reattaches that request. It then copies the app metadata and gateway wrapper from
 * the request context, unless the migration properties list the app/service pair. The metrics bean
 * receives an svctype of "orchestration" or "integration" for each call.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.IntegrationValidationListener;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IntegrationServiceRequestBuilder extends AbstractRequestBuilder {
	private static final Logger LOGGER = Logger.getLogger(IntegrationServiceRequestBuilder.class);

	@Override
	protected PayloadParser getPayloadParser() {
		return new IntegrationServicePayloadParser(getHttpServletRequest(), getRequestContext(),
				getHttpServletResponse());
	}

	@Override
	protected void addProcessingStrategy(PayloadParser payloadParser, RequestData requestData) {
		// Heterogeneous Service Call No processing strategy required
	}

	@Override
	protected RequestData buildCore() throws Exception {
		LOGGER.D().debugLog(Logger.T, "Inside buildCore of IntegrationServiceRequestBuilder");

		RequestData requestData = parsePayload();

		// The request is taken out of RequestData, checked and put back. The check therefore sees
		// the parsed wrapper, which already carries the parameters the parser added.
		HttpServletRequest request = requestData.getAndRemoveHttpServletRequest();
		getXSSValidator().doXSSCheck(request);
		requestData.setHttpServletRequest(request);
		RequestContext requestContext = getRequestContext();
		// With request redirection enabled, the previously captured app metadata
		// and gateway wrapper are not carried over.
		if (!isRequestRedirectionEnabled(requestContext.getAppId(), requestContext.getServiceId())) {
			requestData.setAppMetadata(requestContext.getAppMetadata());
			requestData.setMbaasGateWayWrapper(requestContext.getGateWayWrapper());
		}
		return requestData;
	}

	@Override
	protected void addServiceInfoToMetricsBean() {
		super.addServiceInfoToMetricsBean();
		// For example, a service whose type is the composite or looping connector is recorded as
		// "orchestration", and any other type as "integration".
		String svcType = getRequestContext().getAppMetadata().getService(getRequestContext().getServiceId())
				.getServiceType();
		svcType = IdentityProvider.ConnectorType.CompositeConnector.nameEquals(svcType)
				|| IdentityProvider.ConnectorType.LoopingConnector.nameEquals(svcType)
				? "orchestration"
				: "integration";
		MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "svctype", svcType);
	}

	/**
	 * For example, with app "a1" and service "s1" it looks for the key "a1/s1". When no migration
	 * properties are loaded, redirection counts as disabled.
	 */
	static boolean isRequestRedirectionEnabled(String appId, String serviceId) {
		Properties properties = IntegrationValidationListener.getMigrationProperties();
		return properties != null && properties.containsKey(appId + "/" + serviceId);
	}
}

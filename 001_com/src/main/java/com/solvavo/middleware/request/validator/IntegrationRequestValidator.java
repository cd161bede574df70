/*
 * Validates integration-service requests in three steps: the app id through the shared check, then
 * the service id, then the requested HTTP method against the service's comma-separated list of
 * supported methods. A GET that is not in the list can still pass when the
 * KONY_SERVER_HTTP_GET_SUPPORT setting is on.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.middleware.common.HttpMethods;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IntegrationRequestValidator extends AbstractRequestValidator {
	private static final Logger logger = Logger.getLogger(IntegrationRequestValidator.class);

	@Override
	public void validateRequest(RequestContext requestContext) throws AppRegistryException {
		validateAppId(requestContext);
		validateServiceId(requestContext);
		logger.debug("validation completed no errors found for the integration service request");
	}


	protected String validateServiceId(RequestContext validatorContext) throws AppRegistryException {
		String serviceId = validatorContext.getServiceId();
		if (StringUtils.isBlank(serviceId)) {
			throwServiceIdNotFoundError();
		}
		// Reached only with a non-blank id, because the throw above never returns.
		ServiceMetadata serviceMetadata = validatorContext.getAppMetadata().getServiceMetadata(serviceId);
		if (serviceMetadata == null) {
			throwServiceNotFoundWithIdError();
		}
		// serviceMetadata is non-null here, since a null result threw just above.
		String supportedVerbs = serviceMetadata.getSupportedMethods();
		String requestedMethod = validatorContext.getRequestedMethod();
		// A null requested method skips the method check entirely.
		if (requestedMethod != null && !isRequestedMethodAllowed(requestedMethod, supportedVerbs)) {
			throwMethodNotSupportedError();
		}
		return serviceId;
	}

	/**
	 * Returns true if requestedHTTPMethod is in supportedVerbs. If
	 * requestedHTTPMethod is GET && configuration KONY_SERVER_HTTP_GET_SUPPORT
	 * is true this will be supported by default.
	 */
	public static boolean isRequestedMethodAllowed(String requestedMethod, String supportedVerbs)
			throws AppRegistryException {
		// The split does not trim or change case: "GET, POST" yields "GET" and " POST", so the
		// method "POST" is not matched. supportedVerbs must be non-null.
		List<String> items = Arrays.asList(supportedVerbs.split(","));
		boolean isRequestedMethodConfigured = items.contains(requestedMethod);
		// Defaults to false when the setting is absent, so an unlisted GET is rejected unless the
		// setting is enabled.
		boolean isHttpGetSupported = ConfigUtility.getBoolean("KONY_SERVER_HTTP_GET_SUPPORT", false);
		if (!isRequestedMethodConfigured && HttpMethods.GET.nameEquals(requestedMethod) && isHttpGetSupported) {
			return true;
		}
		return isRequestedMethodConfigured;

	}

}

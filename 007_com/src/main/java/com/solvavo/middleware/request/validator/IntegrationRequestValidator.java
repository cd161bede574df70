/*
 * Validates integration service requests by requiring an existing application and an existing
 * service id, using the base class default error codes.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;

import org.apache.log4j.Logger;

public class IntegrationRequestValidator extends AbstractRequestValidator {

	private final static Logger logger = Logger
			.getLogger(IntegrationRequestValidator.class);

	@Override
	public void validateRequestAndSetServiceId(RequestData requestData) throws AppRegistryException {

		// The app is checked before the service, so a request missing both reports the app error.
		validateAppId(requestData);
		validateServiceId(requestData);
		
		logger.debug("validation completed no errors found for the integration service request");
		requestData.setServiceId(requestData.getServiceId());
	}
}

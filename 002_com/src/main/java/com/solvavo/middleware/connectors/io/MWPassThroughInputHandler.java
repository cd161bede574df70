/*
 * Gives pass-through services an empty input map and no message body, and leaves header building
 * to the parent class.
 */
package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.HashMap;
import java.util.Map;

public class MWPassThroughInputHandler extends AbstractServiceInputHandler {

	@Override
	public Map<String, Object> getInputMap(DataControllerRequest request,
			Map<String, Object> configMap, Service service, String endpointURL)
			throws ConnectorException {
		// Returns a new, mutable empty map on each call, so no request parameter is forwarded
		// through it.
		return new HashMap<>();
	}
	
	
	@Override
	public String getMessage(DataControllerRequest request,
			Map<String, Object> inputMap, Map<String, Object> configMap, Service service)
			throws ConnectorException {
		return null;
	}


	@Override
	public Map<String, String> getHeaders(DataControllerRequest request,
			Map<String, Object> configMap, Service service)
			throws ConnectorException {
		
		return super.getHeaders(request, configMap, service);
	}

}

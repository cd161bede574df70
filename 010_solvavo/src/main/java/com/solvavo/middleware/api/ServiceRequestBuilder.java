package com.solvavo.middleware.api;

import com.solvavo.middleware.controller.DataControllerRequest;

import java.util.Map;

/**
 * Builder for {@link ServiceRequest}.
 * 
 */
public interface ServiceRequestBuilder {
	/**
	 * Additional parameters are set in inputMap in dcRequest object. Important params are service identifiers.
	 * 
	 * @param dcRequest
	 *            - DataControllerRequest
	 * @return instance of {@link ServiceRequestBuilder}
	 */
	public ServiceRequestBuilder withDCRRequest(DataControllerRequest dcRequest);

	/**
	 * Inputs parameters of Volt MX Foundry service.
	 * 
	 * @param inputs
	 *            - input Map<String, Object>
	 * @return instance of {@link ServiceRequestBuilder}
	 */
	public ServiceRequestBuilder withInputs(Map<String, Object> inputs);

	/**
	 * 
	 * Headers of Volt MX Foundry service.
	 * 
	 * @param headers
	 *            - request headers Map<String, Object>
	 * @return instance of {@link ServiceRequestBuilder}
	 */
	public ServiceRequestBuilder withHeaders(Map<String, Object> headers);

	/**
	 * Volt MX Foundry attribute for a particular Volt MX Foundry service.
	 * 
	 * @param attributes
	 *            - Attributes key-value pairs Map<String, Object>
	 * @return instance of {@link ServiceRequestBuilder}
	 */
	public ServiceRequestBuilder withAttributes(Map<String, Object> attributes);

	/**
	 * Authorization/Session token of current request.
	 * 
	 * @param authorizationToken
	 *            - authorizationToken
	 * @return instance of {@link ServiceRequestBuilder}
	 */
	public ServiceRequestBuilder withAuthorizationToken(String authorizationToken);

	/**
	 * Session map set for current request.
	 * 
	 * @param sessionMap
	 *            - sessionMap
	 * @return instance of {@link ServiceRequestBuilder}
	 */
	public ServiceRequestBuilder withSessionMap(Map<String, Object> sessionMap);

	/**
	 * Instance of {@link ServiceRequest}
	 * @return instance of {@link ServiceRequest}
	 */
	public ServiceRequest build();
}

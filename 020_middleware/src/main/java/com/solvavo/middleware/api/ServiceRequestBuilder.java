package com.solvavo.middleware.api;

import com.solvavo.middleware.controller.DataControllerRequest;

import java.util.Map;

/**
 * To place request information for the operation we are going to invoke.
 *
 */
public interface ServiceRequestBuilder {
    
    /**
     * Configure the DCR for the service request.
     * 
     * @param request
     *            the DCR
     * @return the instance of request builder
     */
    ServiceRequestBuilder withDCRRequest(DataControllerRequest request);
    
    /**
     * Configure the inputs for the service request.
     * 
     * @param inputs
     *            the inputs to be applied
     * @return the instance of request builder
     */
    ServiceRequestBuilder withInputs(Map<String, Object> inputs);
    
    /**
     * Configure the headers for the service request.
     * 
     * @param headers
     *            the headers to be applied
     * @return the instance of request builder
     */
    ServiceRequestBuilder withHeaders(Map<String, Object> headers);
    
    /**
     * Configure the attributes for the service request.
     * 
     * @param attributes
     *            the attributes to be applied
     * @return the instance of request builder
     */
    ServiceRequestBuilder withAttributes(Map<String, Object> attributes);
    
    /**
     * To prepare the service request.
     * 
     * @return the instance of service request.
     */
    ServiceRequest build();
}

/*
 * Builds an integration-service URI context from the service id and operation id fixed at
 * construction. The two ids are passed on positionally, service id first and operation id second.
 */
package com.solvavo.middleware.frontendurls.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.request.builder.IntegrationServiceUriContext;
import com.solvavo.middleware.request.builder.UriContext;

public class IntegrationServiceFrontendUrlBuilder implements FrontendUrlBuilder {
    private static final Logger LOGGER = Logger.getLogger(IntegrationServiceFrontendUrlBuilder.class);
    private final String serviceId;
    private final String operationId;

    public IntegrationServiceFrontendUrlBuilder(String serviceId, String operationId) {
        this.serviceId = serviceId;
        this.operationId = operationId;
    }

    @Override
    public UriContext buildUriContext() {
        LOGGER.D().debugLog(Logger.T, "Generating IntegrationServiceUriContext for service {} and operation {}.", serviceId, operationId);
        // The context gets a new two-element array on each call, with index 0 holding serviceId
        // and index 1 holding operationId.
        return new IntegrationServiceUriContext(new String[] {serviceId, operationId});
    }
}

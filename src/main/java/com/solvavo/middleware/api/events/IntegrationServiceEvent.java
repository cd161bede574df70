package com.solvavo.middleware.api.events;

import com.solvavo.middleware.api.OperationDataBuilder;

/**
 * Subscriber that invokes an integration service operation for every event it receives.
 */
public class IntegrationServiceEvent extends AbstractServiceEvent {

    public IntegrationServiceEvent(String serviceId, String operationId, String version) {
        super(serviceId, operationId, version);
    }

    @Override
    protected void addTarget(OperationDataBuilder operationDataBuilder) {
        // an integration service operation is fully named by service, operation and version
    }
}

package com.solvavo.middleware.api.events;

import com.solvavo.middleware.api.OperationDataBuilder;

/**
 * Subscriber that invokes an object service operation (e.g. create on an object) for every event
 * it receives.
 */
public class ObjectServiceEvent extends AbstractServiceEvent {

    private final String objectId;

    public ObjectServiceEvent(String serviceId, String objectId, String operationId, String version) {
        super(serviceId, operationId, version);
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    @Override
    protected void addTarget(OperationDataBuilder operationDataBuilder) {
        operationDataBuilder.withObjectId(objectId);
    }
}

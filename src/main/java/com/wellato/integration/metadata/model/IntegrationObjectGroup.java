package com.wellato.integration.metadata.model;

/**
 * A group of integration objects: the objects of one app (service definition), named by the app id.
 */
public class IntegrationObjectGroup {

    private final String applicationId;

    public IntegrationObjectGroup(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getName() {
        return applicationId;
    }
}

package com.wellato.integration.metadata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A service of an app that the integration adapter can run, with the description of its inputs and
 * outputs ({@link com.wellato.integration.params.CustomMetadata} items).
 */
public class IntegrationService {

    private String applicationId;
    private String serviceId;
    private String serviceName;
    private String displayName;
    private String description;
    private final List<Object> inputTypes = new ArrayList<>();
    private final List<Object> outputTypes = new ArrayList<>();

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Descriptions of the inputs (live list). */
    public List<Object> getInputTypes() {
        return inputTypes;
    }

    /** Descriptions of the outputs (live list). */
    public List<Object> getOutputTypes() {
        return outputTypes;
    }
}

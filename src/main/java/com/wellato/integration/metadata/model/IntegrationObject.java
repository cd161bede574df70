package com.wellato.integration.metadata.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.wellato.adapter.metadata.model.EntityMetadata;

/**
 * An object of an app that the integration adapter reads and writes through the app's services:
 * its name, the object id in the app and the app id, and the verbs (operations) the app maps for it.
 */
public class IntegrationObject extends EntityMetadata {

    private final String description;
    private final String objectId;
    private final String applicationId;
    private Set<String> supportedVerbs = new LinkedHashSet<>();

    public IntegrationObject(String name, String displayName, String description, String objectId,
            String applicationId) {
        super(name);
        setDisplayName(displayName);
        this.description = description;
        this.objectId = objectId;
        this.applicationId = applicationId;
    }

    public String getDescription() {
        return description;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Set<String> getSupportedVerbs() {
        return Collections.unmodifiableSet(supportedVerbs);
    }

    public void setSupportedVerbs(Set<String> supportedVerbs) {
        this.supportedVerbs = supportedVerbs == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(supportedVerbs);
    }
}

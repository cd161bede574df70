/*
 * Builds EventWorkflowData. The topic name is kept here and the common values in the parent
 * builder, and build copies all of them into a fresh data object.
 */
package com.solvavo.middleware.api.workflow;

/**
 * Builder of {@link EventWorkflowData}.
 */
public class EventWorkflowDataBuilder extends AbstractWorkflowDataBuilder<EventWorkflowDataBuilder> {

    private String topicName;

    public EventWorkflowDataBuilder withTopicName(String topicName) {
        this.topicName = topicName;
        // This builder is already the concrete type, so it returns this without going through
        // self().
        return this;
    }

    /**
     * Each call makes a new data object from the current values.
     */
    public EventWorkflowData build() {
        EventWorkflowData workflowData = new EventWorkflowData();
        workflowData.setWorkflowName(getWorkflowName());
        workflowData.setAuthToken(getAuthToken());
        workflowData.setRequestId(getRequestId());
        workflowData.setRequestJson(getRequestJson());
        // The map is passed by reference, so every object built from this builder shares one
        // session map with it.
        workflowData.setSessionMap(getSessionMap());
        workflowData.setClientUUID(getClientUUID());
        workflowData.setTokenId(getTokenId());
        workflowData.setTopicName(topicName);
        return workflowData;
    }
}

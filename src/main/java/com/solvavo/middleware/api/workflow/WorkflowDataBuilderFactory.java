package com.solvavo.middleware.api.workflow;

import com.solvavo.middleware.api.workflow.integration.APIWorkflowDataBuilder;

/**
 * Gives a new builder for each kind of workflow data.
 */
public interface WorkflowDataBuilderFactory {

    EventWorkflowDataBuilder getEventWorkflowDataBuilder();

    default APIWorkflowDataBuilder getAPIWorkflowDataBuilder() {
        return new APIWorkflowDataBuilder();
    }
}

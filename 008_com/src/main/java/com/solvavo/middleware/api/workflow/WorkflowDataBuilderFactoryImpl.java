/*
 * Returns a new builder on every call, one for event workflow data and one for API workflow data.
 * No state is kept between calls.
 */
package com.solvavo.middleware.api.workflow;

import com.solvavo.middleware.api.workflow.integration.APIWorkflowDataBuilder;

/**
 * Implementation of {@link WorkflowDataBuilderFactory}
 */
public class WorkflowDataBuilderFactoryImpl implements WorkflowDataBuilderFactory {
    public EventWorkflowDataBuilder getEventWorkflowDataBuilder() {
        return new EventWorkflowDataBuilder();
    }

    @Override
    public APIWorkflowDataBuilder getAPIWorkflowDataBuilder() {
        return new APIWorkflowDataBuilder();
    }
}

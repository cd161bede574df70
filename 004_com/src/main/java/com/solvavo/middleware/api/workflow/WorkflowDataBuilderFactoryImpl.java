package com.solvavo.middleware.api.workflow;

/**
 * Implementation Class for Workflow Data Builder Factory
 *
 * @see WorkflowDataBuilderFactory
 */
public class WorkflowDataBuilderFactoryImpl implements WorkflowDataBuilderFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public EventWorkflowDataBuilder getEventWorkflowDataBuilder() {
        // A new builder on each call, so builders are never shared between callers.
        return new EventWorkflowDataBuilder();
    }
}

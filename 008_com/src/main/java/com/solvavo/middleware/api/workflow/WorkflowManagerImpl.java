/*
 * Gives out a new builder factory on each call and picks an executor service from the runtime type
 * of the workflow data.
 */
package com.solvavo.middleware.api.workflow;

import com.solvavo.middleware.api.workflow.integration.APIWorkflowData;

/**
 * Implementation for {@link WorkflowManager}
 */
public class WorkflowManagerImpl implements WorkflowManager {
    @Override
    public WorkflowDataBuilderFactory getWorkflowDataBuilderFactory() {
        return new WorkflowDataBuilderFactoryImpl();
    }

    @Override
    public WorkflowExecutorService getWorkflowExecutorService(WorkflowData workflowData) {
        // Each call builds a new executor around the given data, chosen by the data's runtime
        // type.
        if (workflowData instanceof EventWorkflowData) {
            return new EventWorkflowExecutorServiceImpl((EventWorkflowData) workflowData);
        } else if (workflowData instanceof APIWorkflowData) {
            return new APIWorkflowExecutorServiceImpl((APIWorkflowData) workflowData);
        }
        // Null input, or data of any other type, yields null rather than an exception.
        return null;
    }
}

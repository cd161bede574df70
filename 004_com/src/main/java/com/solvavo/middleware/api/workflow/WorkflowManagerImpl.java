/*
 * Hands out workflow helpers: a new data builder factory on each call, and an executor service
 * chosen by the runtime type of the workflow data.
 */
package com.solvavo.middleware.api.workflow;

/**
 * Implementation for Workflow Manager
 *
 * @see WorkflowManager
 */
public class WorkflowManagerImpl implements WorkflowManager {

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowDataBuilderFactory getWorkflowDataBuilderFactory() {
        return new WorkflowDataBuilderFactoryImpl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowExecutorService getWorkflowExecutorService(WorkflowData workflowData) {
        // Only event workflow data gets an executor; any other type, or null, which fails
        // instanceof, makes the method return null.
        if (workflowData instanceof EventWorkflowData) {
            return new EventWorkflowExecutorServiceImpl((EventWorkflowData) workflowData);
        }
        return null;
    }
}

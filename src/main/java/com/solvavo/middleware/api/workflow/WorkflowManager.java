package com.solvavo.middleware.api.workflow;

/**
 * Entry point of custom code to workflows: builders for workflow data and the executor for it.
 */
public interface WorkflowManager {

    WorkflowDataBuilderFactory getWorkflowDataBuilderFactory();

    /**
     * @return the executor for the kind of data, or null when the kind is not supported
     */
    WorkflowExecutorService getWorkflowExecutorService(WorkflowData workflowData);
}

package com.solvavo.middleware.api.workflow;

import com.solvavo.middleware.exceptions.WorkflowServiceException;

/**
 * Runs one workflow for the data it was made with.
 */
public interface WorkflowExecutorService {

    /**
     * @return the response of the workflow, or null when it gives none
     */
    String invokeWorkflow() throws WorkflowServiceException;
}

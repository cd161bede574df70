package com.solvavo.middleware.api.workflow;

/**
 * Input of one workflow run; the kind of data (event or API call) selects the executor.
 */
public interface WorkflowData {

    String getWorkflowName();
}

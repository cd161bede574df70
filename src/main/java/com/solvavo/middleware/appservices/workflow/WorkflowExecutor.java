package com.solvavo.middleware.appservices.workflow;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.wellato.component.GlobalContext;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;

/**
 * Runs the workflow linked to an object around the object service call: the pre step before the
 * call finds or creates the instance, the post step after it moves the workflow on.
 */
public interface WorkflowExecutor {

    /**
     * @return the workflow instance the post step works on, or null when there is none
     */
    WorkflowInstanceInfo executePreWorkflow() throws WorkflowException;

    void executePostWorkflow(GlobalContext globalContext, WorkflowInstanceInfo workflowInstanceInfo,
            DataControllerRequest dcRequest) throws WorkflowException;
}

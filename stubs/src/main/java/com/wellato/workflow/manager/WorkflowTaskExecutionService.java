/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Runs a workflow again from one of its tasks (a failed task being retried, or a timer firing).
 */
package com.wellato.workflow.manager;

import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.exception.WorkflowException;
import com.solvavo.middleware.exceptions.MiddlewareException;

public interface WorkflowTaskExecutionService {

    void retryWorkflowFromFailedTask(Long workflowTaskId) throws WorkflowException, MiddlewareException;

    void executeWorkflowFromTask(Long workflowInstanceId, String workflowTaskElementId)
            throws WorkflowException, MiddlewareException;

    WorkflowEntity getWorkflowDetailsByTaskId(Long workflowTaskId);

    WorkflowEntity getWorkflowDetailsByInstanceIdAndTaskId(Long workflowInstanceId, String workflowTaskElementId);
}

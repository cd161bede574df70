/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * The service of one workflow definition. Running, resuming and evaluating workflow elements is the
 * engine's work, which is not rebuilt: those calls refuse with a WorkflowException instead of pretending
 * to run. Terminating an instance marks the stored instance terminated.
 */
package com.wellato.workflow.manager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowInstanceStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;

public class WorkflowService {

    private static final Logger LOGGER = LogManager.getLogger(WorkflowService.class);

    private final WorkFlowMetadata workflowMetadata;

    public WorkflowService(final WorkFlowMetadata workflowMetadata) {
        this.workflowMetadata = workflowMetadata;
    }

    public void executeWorkflow(final GlobalContext globalContext, final Node workflowNode,
            final WorkflowInstanceInfo instanceInfo, final String instanceGuid) throws WorkflowException {
        throw notRunnable("run instance " + instanceGuid);
    }

    public void executeWorkflowFromGivenElement(final GlobalContext globalContext, final Node workflowNode,
            final String instanceGuid, final String elementId) throws WorkflowException {
        throw notRunnable("resume instance " + instanceGuid + " from element " + elementId);
    }

    public void evaluatePreCondition(final Node workflowNode, final WorkflowInstanceInfo instanceInfo)
            throws WorkflowException {
        throw notRunnable("evaluate the precondition");
    }

    public void evaluateExpression(final Node workflowNode, final WorkflowInstanceInfo instanceInfo)
            throws WorkflowException {
        throw notRunnable("evaluate the expression");
    }

    /** The node and context saved when a task paused or failed; the engine that saves them is not part of this build. */
    public ContextWorkflowNodeWrapper retrieveWfNodeAndGlobalContext(final long instanceId, final String taskId)
            throws WorkflowException {
        throw new WorkflowException(String.format(
                "No saved workflow node for task %s of instance %d of workflow %s", taskId, instanceId,
                workflowMetadata.getWorkflowName()), "700016");
    }

    /** Marks the stored instance terminated. */
    public void terminateWorkflow(final long instanceId, final String additionalInfo) throws WorkflowException {
        new WorkflowInstanceDAO().updateStatus(instanceId, WorkflowInstanceStatus.TERMINATED);
        LOGGER.info("Workflow {} instance {} terminated: {}", workflowMetadata.getWorkflowName(), instanceId,
                additionalInfo);
    }

    private WorkflowException notRunnable(final String what) {
        return new WorkflowException(String.format("Cannot %s of workflow %s: the workflow engine is not part of this build",
                what, workflowMetadata.getWorkflowName()), "700035");
    }
}

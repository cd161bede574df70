/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * What an event asking to run a workflow carries: the workflow's service, its node and global context,
 * the instance, and the element to resume from (null to run from the start).
 */
package com.wellato.workflow.controller;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.manager.WorkflowService;

public class WorkflowEventContext {

    private final WorkflowService workflowService;
    private final Node workflowNode;
    private final GlobalContext globalContext;
    private final WorkflowInstanceInfo instanceInfo;
    private final String instanceGuid;
    private final String workflowNodeElementId;
    private final LogData logData;

    /** To run the workflow from its start (instanceInfo is null for a new instance). */
    public WorkflowEventContext(final WorkflowService workflowService, final Node workflowNode,
            final GlobalContext globalContext, final WorkflowInstanceInfo instanceInfo, final String instanceGuid,
            final LogData logData) {
        this(workflowService, workflowNode, globalContext, instanceInfo, instanceGuid, null, logData);
    }

    /** To resume an instance from the given element. */
    public WorkflowEventContext(final WorkflowService workflowService, final GlobalContext globalContext,
            final Node workflowNode, final WorkflowInstanceInfo instanceInfo, final String workflowNodeElementId,
            final LogData logData) {
        this(workflowService, workflowNode, globalContext, instanceInfo, instanceInfo.getInstanceGuid(),
                workflowNodeElementId, logData);
    }

    private WorkflowEventContext(final WorkflowService workflowService, final Node workflowNode,
            final GlobalContext globalContext, final WorkflowInstanceInfo instanceInfo, final String instanceGuid,
            final String workflowNodeElementId, final LogData logData) {
        this.workflowService = workflowService;
        this.workflowNode = workflowNode;
        this.globalContext = globalContext;
        this.instanceInfo = instanceInfo;
        this.instanceGuid = instanceGuid;
        this.workflowNodeElementId = workflowNodeElementId;
        this.logData = logData;
    }

    public WorkflowService getWorkflowService() {
        return workflowService;
    }

    public Node getWorkflowNode() {
        return workflowNode;
    }

    public GlobalContext getGlobalContext() {
        return globalContext;
    }

    public WorkflowInstanceInfo getInstanceInfo() {
        return instanceInfo;
    }

    public String getInstanceGuid() {
        return instanceGuid;
    }

    /** The element to resume from, or null to run from the start. */
    public String getWorkflowNodeElementId() {
        return workflowNodeElementId;
    }

    public LogData getLogData() {
        return logData;
    }
}

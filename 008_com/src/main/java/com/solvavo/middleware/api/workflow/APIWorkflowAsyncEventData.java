/*
 * Immutable carrier for everything an asynchronous API workflow run needs once invokeWorkflow has
 * returned: the prepared workflow node, global context, instance identity, log data, correlation
 * values, metadata and the executor service that built it. APIWorkflowExecutorServiceImpl creates
 * one and publishes it as the context of an internal workflow event, so a listener can carry on
 * without the original request.
 */
package com.solvavo.middleware.api.workflow;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.controller.LogData;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.metadata.WorkFlowMetadata;

import java.util.Map;

public class APIWorkflowAsyncEventData {

    private final Node workflowNode;
    private final GlobalContext globalContext;
    private final WorkflowInstanceInfo instanceInfo;
    private final String instanceGuid;
    private final LogData logData;
    /**
     * Stored as passed, not copied, so later changes to the caller's map show through. In the
     * async path it holds the correlation fields that produced instanceGuid.
     */
    private final Map<String, String> correlationAttributes;
    private final WorkFlowMetadata workflowMetadata;
    /**
     * Set to the creating executor service itself, so the receiver of the event can call back into
     * it.
     */
    private final WorkflowExecutorService executorService;

    @SuppressWarnings("AlibabaMethodTooManyParameters")
    public APIWorkflowAsyncEventData(Node workflowNode, GlobalContext globalContext,
                                     WorkflowInstanceInfo instanceInfo, String instanceGuid, LogData logData,
                                     Map<String, String> correlationAttributes, WorkFlowMetadata workflowMetadata,
                                     WorkflowExecutorService executorService) {
        this.workflowNode = workflowNode;
        this.globalContext = globalContext;
        this.instanceInfo = instanceInfo;
        this.instanceGuid = instanceGuid;
        this.logData = logData;
        this.correlationAttributes = correlationAttributes;
        this.workflowMetadata = workflowMetadata;
        this.executorService = executorService;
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

    public LogData getLogData() {
        return logData;
    }

    public Map<String, String> getCorrelationAttributes() {
        return correlationAttributes;
    }

    public WorkflowExecutorService getExecutorService() {
        return executorService;
    }

    public WorkFlowMetadata getWorkflowMetadata() {
        return workflowMetadata;
    }
}

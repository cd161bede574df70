/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * A published workflow definition: id, name, type and mode, its flow elements (the first is the start
 * element), the topics it subscribes to, and the service that runs it.
 */
package com.wellato.workflow.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wellato.workflow.manager.WorkflowService;

public class WorkFlowMetadata {

    private final long workflowId;
    private final String workflowName;
    private final WorkflowType workflowType;
    private final WorkflowMode workflowMode;
    private final Map<String, FlowElementMeta> flowElements = new LinkedHashMap<>();
    private final FlowElementMeta startTaskMeta;
    private final List<String> subscriberTopicNames;
    private final boolean parallelGatewayExists;
    private final WorkflowService service;

    public WorkFlowMetadata(final long workflowId, final String workflowName, final WorkflowType workflowType,
            final WorkflowMode workflowMode, final List<FlowElementMeta> flowElements,
            final List<String> subscriberTopicNames, final boolean parallelGatewayExists) {
        if (flowElements.isEmpty()) {
            throw new IllegalArgumentException("Workflow " + workflowName + " has no flow elements");
        }
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        this.workflowType = workflowType;
        this.workflowMode = workflowMode;
        for (final FlowElementMeta element : flowElements) {
            this.flowElements.put(element.getElementId(), element);
        }
        this.startTaskMeta = flowElements.get(0);
        this.subscriberTopicNames = Collections.unmodifiableList(new ArrayList<>(subscriberTopicNames));
        this.parallelGatewayExists = parallelGatewayExists;
        this.service = new WorkflowService(this);
    }

    public long getWorkflowId() {
        return workflowId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public WorkflowType getWorkflowType() {
        return workflowType;
    }

    /** The mode of an API workflow, or null when none was published. */
    public WorkflowMode getWorkflowMode() {
        return workflowMode;
    }

    public FlowElementMeta getStartTaskMeta() {
        return startTaskMeta;
    }

    /** The flow element with this id, or null. */
    public FlowElementMeta getFlowElementMeta(final String elementId) {
        return flowElements.get(elementId);
    }

    public List<String> getSubscriberTopicNames() {
        return subscriberTopicNames;
    }

    public boolean isParallelGatewayExists() {
        return parallelGatewayExists;
    }

    public WorkflowService getService() {
        return service;
    }
}

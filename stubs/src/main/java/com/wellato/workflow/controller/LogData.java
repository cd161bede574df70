/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * What a workflow run logs under: request id, service and operation (or event name), workflow name,
 * instance id and tenant.
 */
package com.wellato.workflow.controller;

public class LogData {

    private final String requestId;
    private final String serviceName;
    private final String operation;
    private final String workflowName;
    private final String instanceGuid;
    private final String tenantId;
    private final String eventName;

    /** For a workflow started by an object or API service. */
    public LogData(final String requestId, final String serviceName, final String operation, final String workflowName,
            final String instanceGuid, final String tenantId) {
        this(requestId, serviceName, operation, workflowName, instanceGuid, tenantId, null);
    }

    /** For a workflow started or resumed by an event. */
    public LogData(final String requestId, final String workflowName, final String instanceGuid, final String tenantId,
            final String eventName) {
        this(requestId, null, null, workflowName, instanceGuid, tenantId, eventName);
    }

    private LogData(final String requestId, final String serviceName, final String operation, final String workflowName,
            final String instanceGuid, final String tenantId, final String eventName) {
        this.requestId = requestId;
        this.serviceName = serviceName;
        this.operation = operation;
        this.workflowName = workflowName;
        this.instanceGuid = instanceGuid;
        this.tenantId = tenantId;
        this.eventName = eventName;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getOperation() {
        return operation;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getInstanceGuid() {
        return instanceGuid;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getEventName() {
        return eventName;
    }
}

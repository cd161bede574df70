/*
 * Workflow input for an integration service operation. It adds the service, operation and version
 * to the common values and appends them to the parent's toString text.
 */
package com.solvavo.middleware.api.workflow.integration;

import com.solvavo.middleware.api.workflow.AbstractWorkflowData;

/**
 * Input of a workflow run through an integration service operation: the service, operation and
 * version besides the common values.
 */
public class APIWorkflowData extends AbstractWorkflowData {

    /**
     * All three fields start null, and nothing here checks them.
     */
    private String serviceName;
    private String operationName;
    private String version;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // For example, with service s, operation o and version 1, the text ends in
        // APIWorkflowData[workflowName=..., requestId=..., clientUUID=...,
        // requestJson=...][serviceName=s, operationName=o, version=1].
        return super.toString() + "[serviceName=" + serviceName + ", operationName=" + operationName
                + ", version=" + version + "]";
    }
}

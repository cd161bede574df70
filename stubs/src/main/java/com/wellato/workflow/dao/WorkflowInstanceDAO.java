/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Creates, finds and updates workflow instances in the in-memory store.
 */
package com.wellato.workflow.dao;

import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;

public class WorkflowInstanceDAO {

    private final WorkflowStore store = WorkflowStore.INSTANCE;

    /** Stores a new running instance of the workflow and returns its id. */
    public int createWorkflowInstance(final long workflowId, final String instanceGuid, final String linkedKey,
            final String serviceName, final String operationName, final String version, final Long startTimeInMillis)
            throws WorkflowException {
        final WorkflowInstanceInfo instance = store.addInstance(workflowId, instanceGuid);
        if (instance == null) {
            throw new WorkflowException(String.format(
                    "Workflow instance already exists with workflowInstanceId: %s.", instanceGuid), "700032");
        }
        synchronized (store) {
            instance.setInitiatedDate(startTimeInMillis);
            instance.setStatus(WorkflowInstanceStatus.RUNNING.name());
            instance.setLinks(linkedKey, serviceName, operationName, version);
        }
        return (int) instance.getId();
    }

    /** The stored instance of the workflow with this instance id, or null. */
    public WorkflowInstanceInfo getWorkflowInstance(final long workflowId, final String instanceGuid)
            throws WorkflowException {
        return store.instance(workflowId, instanceGuid);
    }

    /** The stored instance with this id, or null. */
    public WorkflowInstanceInfo getWorkflowInstanceById(final long instanceId) {
        return store.instance(instanceId);
    }

    /** Sets the status of a stored instance. */
    public void updateStatus(final long instanceId, final WorkflowInstanceStatus status) throws WorkflowException {
        final WorkflowInstanceInfo instance = store.instance(instanceId);
        if (instance == null) {
            throw new WorkflowException("Workflow instance not found with id " + instanceId, "700016");
        }
        synchronized (store) {
            instance.setStatus(status.name());
        }
    }
}

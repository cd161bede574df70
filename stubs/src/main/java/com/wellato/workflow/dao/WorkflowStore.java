/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * The in-memory store behind the DAOs: the published workflows and the workflow instances, shared by
 * every DAO object (a DAO factory may make a new one for each caller).
 */
package com.wellato.workflow.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;

final class WorkflowStore {

    static final WorkflowStore INSTANCE = new WorkflowStore();

    private final Map<Long, WorkflowEntity> workflows = new LinkedHashMap<>();
    private final Map<Long, WorkflowInstanceInfo> instances = new LinkedHashMap<>();
    private final Map<String, Long> instanceIdByGuid = new LinkedHashMap<>();
    private long lastInstanceId;

    private WorkflowStore() {
    }

    synchronized void saveWorkflow(final WorkflowEntity workflow) {
        workflows.put(workflow.getId(), workflow);
    }

    synchronized WorkflowEntity workflow(final long workflowId) {
        return workflows.get(workflowId);
    }

    synchronized List<WorkflowEntity> workflows() {
        return new ArrayList<>(workflows.values());
    }

    /** Stores a new instance and returns it; null when the workflow already has an instance with that id. */
    synchronized WorkflowInstanceInfo addInstance(final long workflowId, final String instanceGuid) {
        final String key = guidKey(workflowId, instanceGuid);
        if (instanceIdByGuid.containsKey(key)) {
            return null;
        }
        lastInstanceId++;
        final WorkflowInstanceInfo instance = new WorkflowInstanceInfo(lastInstanceId, workflowId, instanceGuid);
        instances.put(lastInstanceId, instance);
        instanceIdByGuid.put(key, lastInstanceId);
        return instance;
    }

    synchronized WorkflowInstanceInfo instance(final long workflowId, final String instanceGuid) {
        final Long id = instanceIdByGuid.get(guidKey(workflowId, instanceGuid));
        return id == null ? null : instances.get(id);
    }

    synchronized WorkflowInstanceInfo instance(final long instanceId) {
        return instances.get(instanceId);
    }

    synchronized List<WorkflowInstanceInfo> instances() {
        return new ArrayList<>(instances.values());
    }

    /** A copy of the workflow whose instance list holds a copy of the instance with just this task. */
    synchronized WorkflowEntity detailsOf(final WorkflowInstanceInfo instance, final WorkflowTaskInfo task) {
        final WorkflowEntity workflow = workflows.get(instance.getWorkflowId());
        if (workflow == null) {
            return null;
        }
        final WorkflowEntity details = new WorkflowEntity(workflow.getId(), workflow.getName(), workflow.getProcessId(),
                workflow.getStatus(), workflow.getLinkedObjSvcName(), workflow.getLinkedObjSvcVer(),
                workflow.getLinkedObjName());
        final WorkflowInstanceInfo view = new WorkflowInstanceInfo(instance.getId(), instance.getWorkflowId(),
                instance.getInstanceGuid());
        view.setInitiatedDate(instance.getInitiatedDate());
        view.setStatus(instance.getStatus());
        view.setWorkflowContext(instance.getWorkflowContext());
        view.setParallelExecutionCounter(instance.getParallelExecutionCounter());
        view.setLinks(instance.getLinkedKey(), instance.getLinkedService(), instance.getLinkedOperation(),
                instance.getLinkedVersion());
        view.getTaskInfos().add(task);
        details.getWorkflowInstanceInfos().add(view);
        return details;
    }

    private static String guidKey(final long workflowId, final String instanceGuid) {
        return workflowId + "/" + instanceGuid;
    }
}

/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Finds a task run in the in-memory store, with its instance and workflow.
 */
package com.wellato.workflow.dao;

import java.util.List;

import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;

public class WorkflowTaskInfoDAO {

    private final WorkflowStore store = WorkflowStore.INSTANCE;

    /**
     * The workflow of the task run with this id; its only instance is the task's instance, holding just that
     * task. Null when no such task run is stored.
     */
    public WorkflowEntity getWorkflowDetailsByTaskId(final Long workflowTaskId) {
        if (workflowTaskId == null) {
            return null;
        }
        for (final WorkflowInstanceInfo instance : store.instances()) {
            synchronized (store) {
                for (final WorkflowTaskInfo task : instance.getTaskInfos()) {
                    if (task.getId() == workflowTaskId) {
                        return store.detailsOf(instance, task);
                    }
                }
            }
        }
        return null;
    }

    /** As above, for the latest run of the flow element in the instance with this id. */
    public WorkflowEntity getWorkflowDetailsByInstanceIdAndTaskId(final Long workflowInstanceId,
            final String workflowTaskElementId) {
        final WorkflowInstanceInfo instance = workflowInstanceId == null ? null : store.instance(workflowInstanceId);
        if (instance == null) {
            return null;
        }
        synchronized (store) {
            final List<WorkflowTaskInfo> tasks = instance.getTaskInfos();
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.get(i).getTaskId().equals(workflowTaskElementId)) {
                    return store.detailsOf(instance, tasks.get(i));
                }
            }
        }
        return null;
    }
}

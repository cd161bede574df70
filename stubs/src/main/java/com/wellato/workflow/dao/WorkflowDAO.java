/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Keeps the published workflows in the in-memory store and finds those of an app process.
 */
package com.wellato.workflow.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.exception.WorkflowException;

public class WorkflowDAO {

    private final WorkflowStore store = WorkflowStore.INSTANCE;

    /** Stores (or replaces) a published workflow. */
    public void saveWorkflow(final WorkflowEntity workflow) {
        store.saveWorkflow(workflow);
    }

    /**
     * The workflows of the process with this publish status (for example "deployed"), by name; a null
     * process id stands for every process.
     */
    public Map<String, WorkflowEntity> getWorkflowsLinkedToProcessId(final Long processId, final String status)
            throws WorkflowException {
        final Map<String, WorkflowEntity> found = new LinkedHashMap<>();
        for (final WorkflowEntity workflow : store.workflows()) {
            if ((processId == null || workflow.getProcessId() == processId) && workflow.getStatus().equals(status)) {
                found.put(workflow.getName(), workflow);
            }
        }
        return found;
    }
}

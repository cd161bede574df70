/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Loads workflow definitions into its manager. Reading a published definition from the engine's own
 * store is the engine's work, which is not rebuilt: getWorkflowMetadataByName refuses with a
 * WorkflowException rather than hand back a made-up definition.
 */
package com.wellato.workflow.metadata;

import com.wellato.workflow.exception.WorkflowException;

public class WorkflowMetadataService {

    private final WorkflowMetadataManagerImpl manager;

    WorkflowMetadataService(final WorkflowMetadataManagerImpl manager) {
        this.manager = manager;
    }

    /** Would read the published definition of this name; refuses, as the engine is not part of this build. */
    public WorkFlowMetadata getWorkflowMetadataByName(final String workflowName) throws WorkflowException {
        throw new WorkflowException(String.format(
                "Cannot read the published definition of workflow [%s]: the workflow engine is not part of this build",
                workflowName), "700002");
    }

    /** Loads (or replaces) the definition of this name into the manager. */
    public void loadWorkflowMetadata(final String workflowName, final WorkFlowMetadata metadata) throws WorkflowException {
        if (workflowName == null || metadata == null) {
            throw new WorkflowException("Workflow name and definition are required", "700002");
        }
        manager.put(workflowName, metadata);
    }
}

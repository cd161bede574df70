/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * The workflow definitions a tenant has loaded, by name.
 */
package com.wellato.workflow.metadata;

public interface WorkflowMetadataManager {

    /** The loaded definition of this name, or null. */
    WorkFlowMetadata getWorkflowMetadataByName(String workflowName);

    /** Drops the loaded definition of this name. */
    void remove(String workflowName);

    /** The service that loads definitions into this manager. */
    WorkflowMetadataService getService();
}

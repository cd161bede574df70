/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Keeps the loaded workflow definitions in memory, by name.
 */
package com.wellato.workflow.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkflowMetadataManagerImpl implements WorkflowMetadataManager {

    private final Map<String, WorkFlowMetadata> definitions = new ConcurrentHashMap<>();
    private final WorkflowMetadataService service = new WorkflowMetadataService(this);

    @Override
    public WorkFlowMetadata getWorkflowMetadataByName(final String workflowName) {
        return workflowName == null ? null : definitions.get(workflowName);
    }

    @Override
    public void remove(final String workflowName) {
        definitions.remove(workflowName);
    }

    @Override
    public WorkflowMetadataService getService() {
        return service;
    }

    void put(final String workflowName, final WorkFlowMetadata metadata) {
        definitions.put(workflowName, metadata);
    }
}

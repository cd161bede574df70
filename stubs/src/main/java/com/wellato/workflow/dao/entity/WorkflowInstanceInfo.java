/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * One instance of a workflow: ids, start time, status, stored workflow context, its task runs and what
 * service started it.
 */
package com.wellato.workflow.dao.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;

public class WorkflowInstanceInfo {

    private final long id;
    private final long workflowId;
    private final String instanceGuid;
    private Long initiatedDate;
    private String status;
    private JsonObject workflowContext;
    private final List<WorkflowTaskInfo> taskInfos = new ArrayList<>();
    private int parallelExecutionCounter;
    private String linkedKey;
    private String linkedService;
    private String linkedOperation;
    private String linkedVersion;

    public WorkflowInstanceInfo(final long id, final long workflowId, final String instanceGuid) {
        this.id = id;
        this.workflowId = workflowId;
        this.instanceGuid = instanceGuid;
    }

    public long getId() {
        return id;
    }

    public long getWorkflowId() {
        return workflowId;
    }

    public String getInstanceGuid() {
        return instanceGuid;
    }

    public Long getInitiatedDate() {
        return initiatedDate;
    }

    public void setInitiatedDate(final Long initiatedDate) {
        this.initiatedDate = initiatedDate;
    }

    /** The name of a WorkflowInstanceStatus, or null when no status was stored. */
    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    /** The stored workflow context, or null when none was stored. */
    public JsonObject getWorkflowContext() {
        return workflowContext;
    }

    public void setWorkflowContext(final JsonObject workflowContext) {
        this.workflowContext = workflowContext;
    }

    /** The task runs, oldest first. */
    public List<WorkflowTaskInfo> getTaskInfos() {
        return taskInfos;
    }

    /** The task runs that are paused (waiting for a user or an event), oldest first. */
    public List<WorkflowTaskInfo> getPausedTasks() {
        final List<WorkflowTaskInfo> paused = new ArrayList<>();
        for (final WorkflowTaskInfo task : taskInfos) {
            if ("PAUSED".equals(task.getStatus())) {
                paused.add(task);
            }
        }
        return Collections.unmodifiableList(paused);
    }

    /** How many parallel paths are running; above zero means a task is on a parallel path. */
    public int getParallelExecutionCounter() {
        return parallelExecutionCounter;
    }

    public void setParallelExecutionCounter(final int parallelExecutionCounter) {
        this.parallelExecutionCounter = parallelExecutionCounter;
    }

    /** What identifies the record or event the instance is linked to (for example its correlation fields). */
    public String getLinkedKey() {
        return linkedKey;
    }

    public String getLinkedService() {
        return linkedService;
    }

    public String getLinkedOperation() {
        return linkedOperation;
    }

    public String getLinkedVersion() {
        return linkedVersion;
    }

    /** Sets what the instance is linked to and the service, operation and version that started it. */
    public void setLinks(final String key, final String service, final String operation, final String version) {
        this.linkedKey = key;
        this.linkedService = service;
        this.linkedOperation = operation;
        this.linkedVersion = version;
    }
}

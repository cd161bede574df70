/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * One task run of a workflow instance: its id, the flow element it ran and its status.
 */
package com.wellato.workflow.dao.entity;

public class WorkflowTaskInfo {

    private final long id;
    private final String taskId;
    private final String status;

    public WorkflowTaskInfo(final long id, final String taskId, final String status) {
        this.id = id;
        this.taskId = taskId;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    /** The id of the flow element this task ran. */
    public String getTaskId() {
        return taskId;
    }

    public String getStatus() {
        return status;
    }
}

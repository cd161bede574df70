/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * The states of a workflow instance. COMPLETED and FAILED are final.
 */
package com.wellato.workflow.dao;

public enum WorkflowInstanceStatus {
    RUNNING, PAUSED, COMPLETED, FAILED, TERMINATED
}

/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * How a failed task is run again.
 */
package com.wellato.workflow.constants;

public enum WorkflowRetryTypeEnum {
    MANUAL
}

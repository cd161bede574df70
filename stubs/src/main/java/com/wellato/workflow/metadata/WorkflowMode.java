/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Whether an API workflow runs on the calling thread (sync) or after the call returns (async).
 */
package com.wellato.workflow.metadata;

public enum WorkflowMode {
    SYNC("sync"), ASYNC("async");

    private final String mode;

    WorkflowMode(final String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}

package com.solvavo.middleware.objservices.runtime;

/**
 * Result of a conflict check for one uploaded row: the kind of conflict (NONE when there is none)
 * and whether the record in the backend is soft deleted.
 */
public class ConflictHolder {

    private final ConflictType conflictType;
    private boolean backendRecordSoftDeleted;

    public ConflictHolder(ConflictType conflictType) {
        this.conflictType = conflictType;
    }

    public ConflictType getConflictType() {
        return conflictType;
    }

    public boolean isBackendRecordSoftDeleted() {
        return backendRecordSoftDeleted;
    }

    public void setBackendRecordSoftDeleted(boolean backendRecordSoftDeleted) {
        this.backendRecordSoftDeleted = backendRecordSoftDeleted;
    }

    @Override
    public String toString() {
        return "ConflictHolder[" + conflictType + (backendRecordSoftDeleted ? ", soft deleted" : "") + "]";
    }
}

/*
 * Conflict rules for a client create. A missing backend record gives no conflict, and an existing
 * backend record gives CLIENT_CREATE_SERVER_EXISTS whether or not it is soft-deleted; no checksums
 * are compared.
 */
package com.solvavo.middleware.objservices.runtime;

import com.solvavo.middleware.request.builder.Row;

public class CreateConflictDetector implements ConflictDetector {

    @Override
    public ConflictHolder detectIfBackendHasNoRecord(String backends_checksum, Row inputRow) {
        return new ConflictHolder(ConflictType.NONE);

    }

    @Override
    public ConflictHolder detectIfBackendHasRecordWithSoftDeleteSet(String backends_checksum, Row inputRow) {
        ConflictHolder conflictHolder = new ConflictHolder(ConflictType.CLIENT_CREATE_SERVER_EXISTS);
        // This flag is the only difference from the live-record case below, which returns the same
        // conflict type.
        conflictHolder.setBackendRecordSoftDeleted(true);
        return conflictHolder;
    }

    @Override
    public ConflictHolder detectIfBackendHasRecord(String backends_checksum, Row inputRow) {
        return new ConflictHolder(ConflictType.CLIENT_CREATE_SERVER_EXISTS);
    }

}

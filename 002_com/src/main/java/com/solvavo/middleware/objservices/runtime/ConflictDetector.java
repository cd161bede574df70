/*
 * Decides which ConflictType applies to a client row from the backend's state: no record, a
 * soft-deleted record, or a live record with its checksum.
 */
package com.solvavo.middleware.objservices.runtime;

import com.solvavo.middleware.request.builder.Row;

public interface ConflictDetector {
    
    ConflictHolder detectIfBackendHasNoRecord(final String backends_checksum, final Row inputRow);
    
    ConflictHolder detectIfBackendHasRecordWithSoftDeleteSet(final String backends_checksum, final Row inputRow);
    
    ConflictHolder detectIfBackendHasRecord(final String backends_checksum, final Row inputRow);
    
}

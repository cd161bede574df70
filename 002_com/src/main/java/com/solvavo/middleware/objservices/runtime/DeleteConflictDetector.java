/*
 * Conflict rules for a client delete. A missing or soft-deleted backend record gives
 * CLIENT_DELETE_SERVER_NOT_EXISTS, with the soft-deleted case also flagged, and a live record is
 * judged by comparing checksums.
 */
package com.solvavo.middleware.objservices.runtime;

import com.solvavo.middleware.request.builder.Row;

import org.apache.log4j.Logger;

public class DeleteConflictDetector implements ConflictDetector {
    
    private final static Logger LOGGER = Logger.getLogger(DeleteConflictDetector.class);

    @Override
    public ConflictHolder detectIfBackendHasNoRecord(String backends_checksum, Row inputRow) {
        return new ConflictHolder(ConflictType.CLIENT_DELETE_SERVER_NOT_EXISTS);
    }

    @Override
    public ConflictHolder detectIfBackendHasRecordWithSoftDeleteSet(String backends_checksum, Row inputRow) {
        ConflictHolder conflictHolder = new ConflictHolder(ConflictType.CLIENT_DELETE_SERVER_NOT_EXISTS);
        conflictHolder.setBackendRecordSoftDeleted(true);
        return conflictHolder;
    }

    @Override
    public ConflictHolder detectIfBackendHasRecord(String backends_checksum, Row inputRow) {
        ConflictHolder conflictHolder = null;
        try {
            String inputRowChecksum = inputRow.getMetadata().getCheckSum();
            // Checksums are compared ignoring case, so "ab12" against "AB12" gives NONE, while any
            // other mismatch gives CLIENT_DELETE_SERVER_UPDATE; a null backend checksum simply
            // fails to match.
            if(inputRowChecksum.equalsIgnoreCase(backends_checksum)) {
                conflictHolder = new ConflictHolder(ConflictType.NONE);
            } else {
                conflictHolder = new ConflictHolder(ConflictType.CLIENT_DELETE_SERVER_UPDATE);
            }
        } catch (Exception e) {
            // Any exception, such as a row whose metadata or checksum is null, is only logged, and
            // the method then returns null instead of a holder.
            LOGGER.error(e.getMessage(), e);
        }
        return conflictHolder;
    }

}

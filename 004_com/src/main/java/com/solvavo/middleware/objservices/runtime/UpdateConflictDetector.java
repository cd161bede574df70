/*
 * Classifies conflicts for update requests by comparing the request row's checksum with the server
 * checksum, ignoring case. When the backend has no record, the server is treated as having deleted
 * it. Matching checksums mean no conflict, even when the backend record is soft-deleted. A
 * mismatch is an update/update conflict, or an update/delete conflict flagged as soft-deleted when
 * the record carries the deleted marker.
 */
package com.solvavo.middleware.objservices.runtime;

import static com.wellato.mobilefabric.temenos.Logger.T;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowUtil;

public class UpdateConflictDetector implements ConflictDetector {
	private static final Logger LOGGER = Logger.getLogger(UpdateConflictDetector.class);

	@Override
	public ConflictHolder detectIfBackendHasNoRecord(String serverCheckSum, Row requestRow) {
		// The checksum is not consulted here; a missing backend record is always a
		// client-update/server-delete conflict.
		return new ConflictHolder(ConflictType.CLIENT_UPDATE_SERVER_DELETE);
	}

	@Override
	public ConflictHolder detectIfBackendHasRecordWithSoftDeleteSet(String serverCheckSum, Row requestRow) {
		ConflictHolder conflictHolder = null;
		try {
			// The comparison ignores case, so "AB12" and "ab12" match and yield NONE. If reading
			// the row checksum throws, the exception is logged and null is returned.
			if (RowUtil.getChecksumFromRow(requestRow).equalsIgnoreCase(serverCheckSum)) {
				conflictHolder = new ConflictHolder(ConflictType.NONE);
			} else {
				conflictHolder = new ConflictHolder(ConflictType.CLIENT_UPDATE_SERVER_DELETE);
				conflictHolder.setBackendRecordSoftDeleted(true);
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(T, e.getMessage(), e);
		}
		return conflictHolder;
	}

	@Override
	public ConflictHolder detectIfBackendHasRecord(String serverCheckSum, Row requestRow) {
		ConflictHolder conflictHolder = null;
		try {
			// Same comparison as the soft-delete case, but a mismatch here means the server
			// updated the record, so the soft-delete flag stays unset.
			if (RowUtil.getChecksumFromRow(requestRow).equalsIgnoreCase(serverCheckSum)) {
				conflictHolder = new ConflictHolder(ConflictType.NONE);
			} else {
				conflictHolder = new ConflictHolder(ConflictType.CLIENT_UPDATE_SERVER_UPDATE);
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(T, e.getMessage(), e);
		}
		return conflictHolder;
	}
}

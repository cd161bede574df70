/*
 * Decides the conflict for a client delete. A missing record, or one marked soft-deleted, is
 * always treated as deleted on both sides. A present record conflicts only when the client's
 * checksum differs from the server's.
 */
package com.solvavo.middleware.objservices.runtime;

import static com.wellato.mobilefabric.temenos.Logger.T;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowUtil;

public class DeleteConflictDetector implements ConflictDetector {
	private static final Logger LOGGER = Logger.getLogger(DeleteConflictDetector.class);

	@Override
	public ConflictHolder detectIfBackendHasNoRecord(String serverCheckSum, Row requestRow) {
		ConflictHolder conflictHolder = new ConflictHolder(ConflictType.CLIENT_DELETE_SERVER_DELETE);
		return conflictHolder;
	}

	@Override
	public ConflictHolder detectIfBackendHasRecordWithSoftDeleteSet(String serverCheckSum, Row requestRow) {
		// The soft-deleted flag lets the resolver tell a soft-deleted backend record apart from a
		// missing one, which carries the same conflict type.
		ConflictHolder conflictHolder = new ConflictHolder(ConflictType.CLIENT_DELETE_SERVER_DELETE);
		conflictHolder.setBackendRecordSoftDeleted(true);
		return conflictHolder;
	}

	@Override
	public ConflictHolder detectIfBackendHasRecord(String serverCheckSum, Row requestRow) {
		ConflictHolder conflictHolder = null;
		try {
			// The comparison ignores case, so "AB12" and "ab12" count as equal and give NONE.
			if (RowUtil.getChecksumFromRow(requestRow).equalsIgnoreCase(serverCheckSum)) {
				conflictHolder = new ConflictHolder(ConflictType.NONE);
			} else {
				conflictHolder = new ConflictHolder(ConflictType.CLIENT_DELETE_SERVER_UPDATE);
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(T, e.getMessage(), e);
		}
		return conflictHolder;
	}
}

/*
 * Runs a caller-supplied unit of work inside a database transaction held in a shared
 * TransactionInfo. executeInTransaction turns on transaction mode and runs the executor. It then
 * commits on success or rolls back on any exception, and it clears the info on every path. Commit
 * and rollback act only while transaction mode is set, and each turns an adapter or fabric failure
 * into a fabric runtime exception with its own status.
 */
package com.solvavo.middleware.api;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.rdbms.transaction.TransactionInfo;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.FabricRuntimeExceptionUtil;

public class DatabaseTransactionManagerImpl implements DatabaseTransactionManager {

	private static final Logger LOGGER = Logger.getLogger(DatabaseTransactionManagerImpl.class);
	private TransactionInfo databaseTransactionInfo;

	public DatabaseTransactionManagerImpl(TransactionInfo databaseTransactionInfo) {
		this.databaseTransactionInfo = databaseTransactionInfo;
	}

	@Override
	public TransactionInfo getDatabaseTransactionInfo() {
		return databaseTransactionInfo;
	}

	@Override
	public <T> T executeInTransaction(TransactionExecutor<T> txe) {
		T result = null;
		boolean failed = false;

		try {
			// Mode is switched on before the executor runs, because both the rollback and commit
			// helpers skip their work unless this flag is still set.
			databaseTransactionInfo.setTransactionMode(true);

			LOGGER.D().debugLog(Logger.T, "Starting transaction");
			result = txe.executeInTransaction();
			LOGGER.D().debugLog(Logger.T, "Transaction completed with transaction id: {} ",
					databaseTransactionInfo.getTransactionId());

		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Exception occured while excecuting in transaction. Rolling back the transaction",
					e);
			failed = true;
			// Rollback happens before the rethrow. If the rollback helper itself throws, that
			// exception leaves this method in place of the original one.
			rollbackTransaction();
			// Runtime exceptions pass through unchanged, and checked ones are wrapped, so callers
			// only ever see unchecked exceptions.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		} finally {
			// The finally block runs on both success and failure; commit is attempted only when
			// the executor succeeded, never after a rollback.
			if (!failed) {
				commitTransaction();
			}
			// Clear runs on success, on executor failure and on a failed commit, so the shared
			// info is reset for its next use.
			databaseTransactionInfo.clear();
		}

		// On success this is whatever the executor returned, which may be null.
		return result;
	}

	private void rollbackTransaction() throws MobileFabricRuntimeException {
		LOGGER.D().debugLog(Logger.T, "Rolling back the transaction");

		// If transaction mode is not set, the rollback is skipped silently and only the debug line
		// is logged.
		if (databaseTransactionInfo.isTransactionMode()) {
			try {
				databaseTransactionInfo.rollbackTransaction();
			} catch (DataAdapterException | MobileFabricRuntimeException e) {
				LOGGER.E().errorLog(Logger.T, "Transaction rollback failed", e);
				FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.TRANSACTION_ROLLBACK_FAILED, e);
			}
		}
	}

	private void commitTransaction() throws MobileFabricRuntimeException {
		LOGGER.D().debugLog(Logger.T, "Commiting the transaction");

		if (databaseTransactionInfo.isTransactionMode()) {
			try {
				databaseTransactionInfo.commitTransaction();
			} catch (DataAdapterException | MobileFabricRuntimeException e) {
				LOGGER.E().errorLog(Logger.T, "Transaction commit failed", e);
				// This runs from the finally block, so a commit failure becomes the exception seen
				// by the caller of executeInTransaction.
				FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.TRANSACTION_COMMIT_FAILED, e);

			}
		}
	}
}

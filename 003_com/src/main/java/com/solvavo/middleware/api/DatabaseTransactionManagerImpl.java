package com.solvavo.middleware.api;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.rdbms.transaction.TransactionInfo;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.FabricRuntimeExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseTransactionManagerImpl implements DatabaseTransactionManager {
    private static final Logger LOGGER = LogManager.getLogger(DatabaseTransactionManagerImpl.class);
    private TransactionInfo databaseTransactionInfo;

    public DatabaseTransactionManagerImpl(TransactionInfo databaseTransactionInfo) {
        this.databaseTransactionInfo = databaseTransactionInfo;
    }

    public TransactionInfo getDatabaseTransactionInfo() {
        return this.databaseTransactionInfo;
    }

    /**
     * Runs the executor with transaction mode switched on; an exception is logged, rolled back
     * and rethrown to the caller.
     */
    public <T> T executeInTransaction(com.solvavo.middleware.api.TransactionExecutor<T> txe) {
        T result = null;
        boolean failed = false;

        try {

            //Set transaction mode
            databaseTransactionInfo.setTransactionMode(true);

            LOGGER.debug("Starting transaction");

            result = txe.executeInTransaction();

            LOGGER.debug("Transaction completed with transaction id: {} ", databaseTransactionInfo.getTransactionId());
        } catch (Exception e) {
            // Rollback the transaction
            LOGGER.error("Exception occured while excecuting in transaction. Rolling back the transaction", e);
            failed = true;
            rollbackTransaction();
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            // The commit runs in finally only when the executor succeeded; it only does work while
            // transaction mode is still set.
            if (!failed) {
                commitTransaction();
            }

            //Clean up
            databaseTransactionInfo.clear();
        }

        return result;
    }

    private void rollbackTransaction() throws MobileFabricRuntimeException {
        LOGGER.debug("Rolling back the transaction");

        // Skipped when transaction mode is off, so rollback and commit do nothing outside
        // executeInTransaction.
        if (databaseTransactionInfo.isTransactionMode()) {
            try {
                databaseTransactionInfo.rollbackTransaction();
            } catch (DataAdapterException | MobileFabricRuntimeException e) {
                LOGGER.error("Transaction rollback failed", e);
                // Failure is turned into a runtime error with a rollback-specific opstatus; thrown
                // from the catch block, it propagates to the caller without a commit.
                FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.TRANSACTION_ROLLBACK_FAILED, e);
            }
        }
    }

    private void commitTransaction() throws MobileFabricRuntimeException {
        LOGGER.debug("Commiting the transaction");

        if (databaseTransactionInfo.isTransactionMode()) {
            try {
                databaseTransactionInfo.commitTransaction();
            } catch (DataAdapterException | MobileFabricRuntimeException e) {
                LOGGER.error("Transaction commit failed", e);
                // Thrown from finally, this propagates to the caller.
                FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.TRANSACTION_COMMIT_FAILED, e);
            }
        }
    }
}

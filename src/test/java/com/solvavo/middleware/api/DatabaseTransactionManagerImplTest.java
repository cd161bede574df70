package com.solvavo.middleware.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.wellato.rdbms.transaction.TransactionInfo;

/** Custom code's unit of work in a database transaction: a failed one is rolled back and reaches its caller. */
public class DatabaseTransactionManagerImplTest {

    @Test
    public void failedUnitOfWorkReachesTheCaller() {
        TransactionInfo transactionInfo = new TransactionInfo();
        DatabaseTransactionManager manager = new DatabaseTransactionManagerImpl(transactionInfo);
        try {
            manager.executeInTransaction(() -> {
                throw new IllegalStateException("order 17 not stored");
            });
            fail("the failure should reach the caller");
        } catch (IllegalStateException expected) {
            assertEquals("order 17 not stored", expected.getMessage());
        }
        assertFalse(transactionInfo.isTransactionMode());
    }
}

package com.solvavo.middleware.api;

/**
 * Via {@link DatabaseTransactionManager} used by Volt MX Foundry core to execute a
 * block of code.
 * 
 * <p>
 * Invoked by Volt MX Foundry core, depending on type of implementation of
 * {@link DatabaseTransactionManager}, using database handle.
 * 
 * <p>
 * Can be used by 3rd party plugins (like AOP) to handle transaction properly.
 * 
 * <pre>
 *  {@code 
 * TransactionExecutor<T> t = () -> {  
 *     //db operations
 *         };
 * dbTxnManger.executeInTransaction(t);
 * }
 * </pre>
 * 
 * <p>
 * The {@link TransactionExecutor#executeInTransaction()} is called
 * by implementing classes and database handle set before the call.
 */
@FunctionalInterface
public interface TransactionExecutor<T> {
    /**
     * Like {@link java.util.concurrent.Callable} invoked by {@link DatabaseTransactionManager}.
     * 
     * @return response of invocation
     */
    T executeInTransaction();
}

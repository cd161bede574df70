package com.solvavo.middleware.api;

/**
 * Abstraction for database transaction handling.
 * 
 * @see ServiceMonitor
 *
 */

public interface DatabaseTransactionManager {
    /**
     * Used by Fabric core to execute a piece of code in a database transaction.
     * 
     * AOP classes can hook in transaction handling logic to commit/rollback
     * transaction.
     * 
     * Lambda statement containing arbitrary request processing using database
     * handle.
     * 
     * Can return arbitrary return type than void.
     * 
     * <p>
     * Sample implementation of {@link DatabaseTransactionManager}:
     * 
     * <pre>
     *  {@code 
     * public interface FabricJDBCHandle {
     *   public void setJdbctemplate(JdbcTemplate jdbctemplate);
     * }
     * 
     * public interface DefaultDatabaseTransactionManager extends DatabaseTransactionManager {  
     * public default <T> T executeInTransaction(TransactionExecutor<T> transactionExecutor)
     * {  
     *  PlatformTransactionManager txnManager = (PlatformTransactionManager) JDBCConnectionManager.getTransactionManager(); 
     *  TransactionDefinition defaultTransactionDefinition =  new DefaultTransactionDefinition();   
     *  TransactionStatus txnStatus = txnManager.getTransaction(defaultTransactionDefinition);  
     *  boolean exceptionFlag = false;  
     *  //set the transact datasource  
     *  JdbcTemplate template = new JdbcTemplate(JDBCConnectionManager.getTransactDataSource());  
     *  // setting the handle  
     *  //this object is mapped against interface `FabricJDBCHandle` which helps in transaction handling   
     *  //jdbctemplate needs to be initalized with data source
     *  ((FabricJDBCHandle) this).setJdbctemplate(template);  
     *  try{  
     *   T callreturn = transactionExecutor.executeInTransaction();  
     *   if(callreturn != null){  
     *    exceptionFlag = (boolean)callreturn;  
     *   }else {  
     *    // flag to indicate success/failure of transaction  
     *    // if not used ignore this part  
     *    exceptionFlag = true;  
     *   }  
     *   return callreturn;  
     *  } catch (Exception e) {  
     *   throw e;  
     *  }  finally {  
     *    ((FabricJDBCHandle) this).setJdbctemplate(null);  
     *   if (exceptionFlag)  
     *    txnManager.commit(txnStatus);  
     *   else  
     *    txnManager.rollback(txnStatus);  
     *  }    
     *  }  
     *  }}
     * </pre>
     * 
     * @param transactionExecutor lambda expression or implementation of
     *        {@link TransactionExecutor}
     * @return arbitrary response type
     */
    public <T> T executeInTransaction(TransactionExecutor<T> transactionExecutor);
}

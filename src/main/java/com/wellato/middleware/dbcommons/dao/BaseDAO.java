package com.wellato.middleware.dbcommons.dao;

import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base of the DAOs on the admin database. Every statement binds its values as JDBC parameters and
 * closes its connection.
 */
public abstract class BaseDAO {

    /**
     * A new connection to the admin database, or null when no admin DataSource is configured.
     */
    protected Connection getConnection() throws SQLException {
        DatabaseManager databaseManager = DatabaseManagerFactory.getDatabaseManager();
        try {
            return databaseManager.getConnection(databaseManager.getAdminDataSource());
        } catch (DatabaseException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Runs an insert, update or delete on the admin database.
     *
     * @return the number of rows changed (0 without a database)
     */
    public int executeUpdate(String query, Object[] params) throws SQLException {
        return DatabaseManagerFactory.getDatabaseManager().executeUpdateAndCloseConnection(getConnection(), query,
                params == null ? new Object[0] : params);
    }

    /**
     * Runs a query on the admin database.
     *
     * @return what the processor returns, or null without a database
     */
    protected <T> T executeQuery(MiddlewareDbManager.ResultProcessor<T, SQLException> processor, String query,
            Object... params) throws SQLException {
        return DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(), processor,
                null, query, params == null ? new Object[0] : params);
    }
}

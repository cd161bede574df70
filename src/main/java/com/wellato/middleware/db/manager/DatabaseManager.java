package com.wellato.middleware.db.manager;

import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.exceptions.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to the admin and reports databases: the DataSources named in serverconsole.properties
 * (looked up in JNDI) and JDBC helpers that always close what they open. Query values are bound as
 * JDBC parameters.
 */
public class DatabaseManager {

    private static final Logger LOGGER = LogManager.getLogger(DatabaseManager.class);

    DatabaseManager() {
    }

    /**
     * @return the admin DataSource, or null when JNDI has none under the configured name
     */
    public DataSource getAdminDataSource() {
        return MiddlewareDbManager.getAdminDataSource();
    }

    public DataSource getReportsDataSource() {
        return MiddlewareDbManager.getReportsDataSource();
    }

    public String getAdminJndiName() {
        return MiddlewareDbManager.getAdminJNDIName();
    }

    public String getReportsJndiName() {
        return MiddlewareDbManager.getReportsJNDIName();
    }

    /**
     * @return the type of the admin database (mysql, mariadb, oracle, sqlserver, db2), or null
     */
    public String getDatabaseType() {
        return MiddlewareDbManager.getDatabaseType(getAdminDataSource());
    }

    /**
     * True when a connection to the named DataSource can be opened.
     */
    public boolean validateDatabaseConnection(String dataSourceName) {
        return MiddlewareDbManager.validateDBConnection(dataSourceName);
    }

    /**
     * @return a new connection, or null when the DataSource is null
     */
    public Connection getConnection(DataSource dataSource) throws DatabaseException {
        try {
            return MiddlewareDbManager.getConnection(dataSource);
        } catch (MiddlewareDbException e) {
            throw new DatabaseException("Unable to get a database connection: " + e.getMessage(), e);
        }
    }

    /**
     * A connection to the admin database; for a non-blank schema name (multi-tenant servers) it is
     * switched to that schema first.
     */
    public Connection getConnectionForSingleOrMultiTenancy(String schemaName) throws DatabaseException {
        try {
            return MiddlewareDbManager.getConnectionForSingleOrMultiTenancy(schemaName);
        } catch (MiddlewareDbException e) {
            throw new DatabaseException("Unable to get a database connection for schema " + schemaName + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Runs a query with its values bound as parameters, hands the result set to the processor and
     * closes everything, the connection included.
     *
     * @param schemaName schema to switch to first, or null
     * @return what the processor returns, or null when the connection is null
     */
    public <T, E extends Exception> T executeQueryAndCloseConnection(Connection connection,
            MiddlewareDbManager.ResultProcessor<T, E> resultProcessor, String schemaName, String query,
            Object... params) throws SQLException, E {
        return MiddlewareDbManager.executeQueryAndCloseConnection(connection, resultProcessor, schemaName, query,
                params == null ? new Object[0] : params);
    }

    /**
     * Runs an insert, update or delete with its values bound as parameters, commits when the
     * connection does not auto-commit, and closes the connection.
     *
     * @return the number of rows changed, 0 when the connection is null
     */
    public int executeUpdateAndCloseConnection(Connection connection, String query, Object... params)
            throws SQLException {
        return MiddlewareDbManager.executeUpdateAndCloseConnection(connection, query,
                params == null ? new Object[0] : params);
    }

    /**
     * Runs a statement without parameters (such as TRUNCATE TABLE) and closes the connection.
     */
    public void executeTruncateAndCloseConnection(Connection connection, String statementText) throws SQLException {
        if (connection == null) {
            LOGGER.warn("No connection to run: {}", statementText);
            return;
        }
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.execute(statementText);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } finally {
            Closer.closeAllQuietly(statement, connection);
        }
    }
}

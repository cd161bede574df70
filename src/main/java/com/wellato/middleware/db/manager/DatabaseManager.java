package com.wellato.middleware.db.manager;

import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.exceptions.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to the admin and reports databases: the DataSources of the JNDI names it was set up with
 * and JDBC helpers that always close what they open. Query values are bound as
 * JDBC parameters.
 */
public class DatabaseManager {

    private static final Logger LOGGER = LogManager.getLogger(DatabaseManager.class);

    private final String adminJndiName;
    private final String reportsJndiName;
    private final DBCipherImpl dbCipher;
    private volatile DataSource adminDataSource;
    private volatile DataSource reportsDataSource;

    /**
     * @param adminJndiName JNDI name of the admin DataSource ("java:comp/env/" is tried first)
     * @param reportsJndiName JNDI name of the reports DataSource
     * @param dbCipher how blob contents are stored, or null
     */
    DatabaseManager(String adminJndiName, String reportsJndiName, DBCipherImpl dbCipher) {
        this.adminJndiName = adminJndiName;
        this.reportsJndiName = reportsJndiName;
        this.dbCipher = dbCipher;
    }

    /**
     * @return the admin DataSource, or null when JNDI has none under the configured name (looked
     *         up again on the next call)
     */
    public DataSource getAdminDataSource() {
        if (adminDataSource == null) {
            adminDataSource = MiddlewareDbManager.getDataSource(adminJndiName);
        }
        return adminDataSource;
    }

    public DataSource getReportsDataSource() {
        if (reportsDataSource == null) {
            reportsDataSource = MiddlewareDbManager.getDataSource(reportsJndiName);
        }
        return reportsDataSource;
    }

    public String getAdminJndiName() {
        return adminJndiName;
    }

    public String getReportsJndiName() {
        return reportsJndiName;
    }

    /**
     * How blob contents are compressed and encrypted, or null when not set up.
     */
    public DBCipherImpl getDBCipher() {
        return dbCipher;
    }

    /**
     * @return the type of the admin database (mysql, mariadb, oracle, sqlserver, db2), or null
     */
    public String getDatabaseType() {
        return getDatabaseType(getAdminDataSource());
    }

    /**
     * @return the type of the database behind the DataSource, or null
     */
    public String getDatabaseType(DataSource dataSource) {
        return MiddlewareDbManager.getDatabaseType(dataSource);
    }

    /**
     * True when a connection to the named DataSource can be opened.
     */
    public boolean validateDatabaseConnection(String dataSourceName) {
        DataSource dataSource = MiddlewareDbManager.getDataSource(dataSourceName);
        if (dataSource == null) {
            return false;
        }
        Connection connection = null;
        try {
            connection = getConnection(dataSource);
            return connection != null;
        } catch (DatabaseException e) {
            LOGGER.error("Unable to connect to the database {}", dataSourceName, e);
            return false;
        } finally {
            Closer.closeQuietly(connection);
        }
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
        Connection connection = getConnection(getAdminDataSource());
        if (connection == null || StringUtils.isBlank(schemaName)) {
            return connection;
        }
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.execute("USE " + schemaName);
            return connection;
        } catch (SQLException e) {
            Closer.closeQuietly(connection);
            throw new DatabaseException("Unable to switch to schema " + schemaName + ": " + e.getMessage(), e);
        } finally {
            Closer.closeQuietly(statement);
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

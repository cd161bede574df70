/*
 * Finds JNDI data sources through one shared InitialContext, caches the admin and reports data
 * sources in static fields, and hands out connections from them. JNDI names for those two come
 * from server console properties, each with a fallback key. The execute helpers run one prepared
 * statement and then close every resource they touched, the connection included, so a connection
 * passed to them must not be reused. Lookup failures are logged and become null results rather
 * than exceptions.
 */
package com.solvavo.middleware.environment;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MiddlewareDbManager {
    private static final Logger LOGGER = LogManager.getLogger(MiddlewareDbManager.class);
    /**
     * Each cache is filled only by a non-null lookup, so a failed lookup is repeated on the next
     * call.
     */
    private static DataSource konyAdminDS = null;
    private static DataSource konyReportDS = null;
    /**
     * Set during class loading by calling getInitialContext; LOGGER must be declared above this
     * field because that method may log.
     */
    private static InitialContext context = getInitialContext();

    public static DataSource getDataSource(final String dataSourceName) {
        DataSource dataSourceObject = null;
        String dsName = dataSourceName, actualJndiName = dataSourceName;

        LOGGER.debug("Inside getDataSource method.");

        // A blank name returns null with nothing logged.
        if (StringUtils.isNotBlank(dsName)) {
            // A bare name such as jdbc/appdb is first tried as java:comp/env/jdbc/appdb and then
            // as given, while a name containing a colon, such as java:/appdb, is only tried as
            // given.
            if (!dsName.startsWith("java:comp/env/") && dsName.indexOf(':') == -1) {
                // try modifying jndi name to get datasource.
                dsName = "java:comp/env/" + dsName;
                dataSourceObject = getDataSourceObject(dsName);
            }

            if (dataSourceObject == null) {
                dataSourceObject = getDataSourceObject(actualJndiName);
                if (dataSourceObject == null) {
                    // Logs dsName, which holds the prefixed form whenever the prefix was tried.
                    LOGGER.error("Unable to get data source for {}", dsName);
                }
            }
        }

        return dataSourceObject;
    }

    public static Connection getConnection(final DataSource dataSource) throws MiddlewareDbException {
        Connection dbConnection = null;

        LOGGER.trace("Getting DB connection");

        // A null data source yields a null connection with no error, so callers must check the
        // result.
        if (dataSource != null) {
            LOGGER.trace("Datasource obtained");

            try {
                dbConnection = dataSource.getConnection();
            } catch (SQLException e) {
                throw new MiddlewareDbException(e, Opstatus.MW_DB_SERVER_BUSY, e.getMessage());
            }
        }

        return dbConnection;
    }

    /**
     * This is the generic function to get the database connection for both single and multi-tenancy
     * If tenantIdentifier is empty or null, this will return connection to the admin database registered with JNDI name
     * On successful creation, this function will switch schema for the connection to 'tenantIdentifier'
     *
     * @return SQL connection object to 'tenantIdentifer' schema for multi-tenancy mode
     *          or single tenancy database for single tenancy mode
     * @throws MiddlewareDbException
     */
    public static Connection getConnectionForSingleOrMultiTenancy(final String tenantIdentifier) throws MiddlewareDbException {
        Connection connection = getConnection(getAdminDataSource());

        if (StringUtils.isNotBlank(tenantIdentifier)) {
            Statement stmt = null;

            LOGGER.debug("Getting connection with schema name: {}", tenantIdentifier);

            try {
                stmt = connection.createStatement();
                stmt.execute("USE " + tenantIdentifier);
            } catch (SQLException e) {
                Closer.closeAllQuietly(connection);
                connection = null;
                throw new MiddlewareDbException(e, Opstatus.MW_DB_SERVER_BUSY, e.getMessage());
            } finally {
                Closer.closeQuietly(stmt);
            }
        }

        return connection;
    }

    /**
     * Opens and immediately closes a connection only to prove the data source is reachable;
     * returns false for an unknown name, a null connection or a connection error.
     */
    public static boolean validateDBConnection(final String dataSourceName) {
        DataSource ds = getDataSource(dataSourceName);
        boolean success = false;

        if (ds != null) {
            Connection connection = null;

            try { //NOSONAR
                connection = getConnection(ds);

                success = connection != null;
            } catch (MiddlewareDbException ex) {
                LOGGER.error("FATAL ERRROR: unable to connect to DB {}", dataSourceName, ex);
            } finally {
                Closer.closeQuietly(connection);
            }
        }

        return success;
    }

    /**
     * Synchronized so the context is built at most once; if construction throws NamingException,
     * the field stays null and the next call tries again.
     */
    public synchronized static InitialContext getInitialContext() {
        if (context == null) {
            try {
                context = new InitialContext();
            } catch (NamingException ex) {
                LOGGER.error("ERROR : Error while building the Initial Context ", ex);
            }
        }

        return context;
    }

    /**
     * Gets the admin database datasource
     */
    public static DataSource getAdminDataSource() {
        if (konyAdminDS == null) {
            konyAdminDS = getDataSource(getAdminJNDIName());
        }

        return konyAdminDS;
    }

    /**
     * Gets the kony_reports database datasource
     */
    public static DataSource getReportsDataSource() {
        if (konyReportDS == null) {
            konyReportDS = getDataSource(getReportsJNDIName());
        }
        return konyReportDS;
    }

    /**
     * gets the admin database jndi name from the server console properties
     *
     * @return returns the jndi name
     */
    public static String getAdminJNDIName() {
        // The first key wins when it is non-blank; otherwise the second key's value is returned,
        // possibly blank, in which case getDataSource yields null.
        String jndiName = ConfigUtility.getServerConsoleProperty("admindb.jndi.name");

        if (StringUtils.isBlank(jndiName))
            jndiName = ConfigUtility.getServerConsoleProperty("SERVER_ADMIN_JNDI_NAME");

        return jndiName;
    }

    /**
     * gets the kony_reports database jndi name from the server console properties
     *
     * @return returns the jndi name
     */
    public static String getReportsJNDIName() {
        String jndiName = ConfigUtility.getServerConsoleProperty("reportsdb.jndi.name");

        if (StringUtils.isBlank(jndiName))
            jndiName = ConfigUtility.getServerConsoleProperty("SERVER_REPORTS_JNDI_NAME");

        return jndiName;
    }

    /**
     * The processor runs while the result set is open and must copy what it needs, because the
     * finally block closes the result set, both statements and the connection on every path,
     * including the early return and any exception the processor throws.
     */
    public static <T, E extends Exception> T executeQueryAndCloseConnection(final Connection connection,
                                                                            final ResultProcessor<T, E> resultProcessor,
                                                                            final String schemaName, final String queryStmt,
                                                                            final Object... queryParams) throws SQLException, E {
        Statement createStatement = null;
        PreparedStatement prepareStatement = null;
        ResultSet rs = null;

        try {
            if (connection == null) {
                LOGGER.warn("Unable to get connection object to get application info");

                // This null cannot be told apart from a processor that itself returns null.
                return null;
            }

            if (StringUtils.isNotBlank(schemaName)) {
                LOGGER.debug("Switching to schema -> {}", schemaName);
                createStatement = connection.createStatement();
                // The schema switch runs on this connection before the query is prepared, so
                // unqualified table names in queryStmt resolve against schemaName.
                createStatement.execute("USE " + schemaName);
            }

            LOGGER.trace("Executing stmt: {}", queryStmt);
            prepareStatement = connection.prepareStatement(queryStmt);

            // JDBC parameters are 1-based, so queryParams[0] binds to the first placeholder.
            for (int i = 0; i < queryParams.length; i++)
                prepareStatement.setObject(i + 1, queryParams[i]);

            rs = prepareStatement.executeQuery();

            return resultProcessor.apply(rs);
        } finally {
            Closer.closeAllQuietly(rs, prepareStatement, createStatement, connection);
        }
    }

    public static int executeUpdateAndCloseConnection(final Connection connection, final String queryStmt,
                                                      final Object... queryParams) throws SQLException {
        PreparedStatement prepareStatement = null;

        try {
            if (connection == null) {
                LOGGER.warn("Unable to get connection object to get application info");
                // This 0 is the same value an update returns when it matches no rows.
                return 0;
            }

            if (LOGGER.isTraceEnabled())
                LOGGER.trace("Executing stmt: {}", queryStmt);

            prepareStatement = connection.prepareStatement(queryStmt);

            for (int i = 0; i < queryParams.length; i++)
                prepareStatement.setObject(i + 1, queryParams[i]);

            int result = prepareStatement.executeUpdate();

            // Commits only when auto-commit is off; if executeUpdate throws, nothing is committed
            // or rolled back before the connection is closed.
            if (!connection.getAutoCommit())
                connection.commit();

            return result;
        } finally {
            Closer.closeAllQuietly(prepareStatement, connection);
        }
    }

    /**
     * Checks substrings in a fixed order and returns the first match, so a product name containing
     * two of them maps to the earlier key; an unrecognized or blank name returns null.
     */
    public static String getDatabaseType(final DataSource dataSource) {
        Connection connection = null;

        try {
            // A null data source gives a null connection here, so the getMetaData call throws
            // inside the try, and the method logs the error and returns null.
            connection = getConnection(dataSource);

            String productName = connection.getMetaData().getDatabaseProductName();

            if (StringUtils.isNotBlank(productName)) {
                if (productName.contains("SQL Server"))
                    return "sqlserver";

                if (productName.contains("MySQL"))
                    return "mysql";

                if (productName.contains("MariaDB"))
                    return "mariadb";

                if (productName.contains("Oracle"))
                    return "oracle";

                if (productName.contains("DB2"))
                    return "db2";
            }
        } catch (Exception e) {
            LOGGER.error("Error getting database type using connection ", e);
        } finally {
            Closer.closeQuietly(connection);
        }

        return null;
    }

    private static DataSource getDataSourceObject(final String dataSourceName) {
        DataSource dsObject = null;

        try {
            // The bound object is cast to DataSource; an object of another type throws
            // ClassCastException, which is not caught here.
            dsObject = (DataSource) getInitialContext().lookup(dataSourceName);
            LOGGER.debug("Middleware DB Data Source obtained for {}", dataSourceName);
        } catch (NamingException e) {
            // A failed lookup is only logged at debug level; getDataSource reacts to the null by
            // trying the other name or logging the error itself.
            LOGGER.debug("Naming Exception occurred", e);
        }

        return dsObject;
    }

    private MiddlewareDbManager() {
    }

    @FunctionalInterface
    public interface ResultProcessor<T, E extends Exception> {
        T apply(ResultSet resultSet) throws SQLException, E;
    }
}

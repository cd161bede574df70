/*
 * Keeps one JDBC connection in static fields and answers diagnostic questions about it: whether it
 * is open, the product name and version from its metadata, and the configured and current
 * connection counts read with per-type SQL. registerConnection must run first. It records host,
 * type and user, and builds a JDBC URL. It then either reuses a connection cached under the key
 * "DB" in the DiagStateHolder or opens a new one through a registered driver, and stores the
 * result back in that cache. The query methods look up SQL by the recorded type key and read one
 * column of the first row; failures are logged and come back as DiagnosisException objects or null
 * rather than being thrown, and closeConnection closes and clears both the field and the cache
 * entry.
 */
package com.solvavo.middleware.diagnosis.feature.utility;

import com.wellato.mobilefabric.diagnosis.DiagStateHolder;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.diagnosis.DiagnosisException;
import com.solvavo.middleware.diagnosis.DiagnosisLogger;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import oracle.jdbc.driver.OracleDriver;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only holder: every method shares the fields below, so a call from any thread sees and
 * replaces the same connection and context values.
 */
public final class DatabaseFeatureUtility {

    private static final Logger LOGGER = DiagnosisLogger.getInstance();

    /**
     * All three maps use the same five type keys; the type passed to registerConnection must match
     * one exactly, case included, for a driver and queries to be found.
     */
    private static final Map<String, Driver> DB_DRIVERS = registerDrivers();
    private static final Map<String, String> QUERY_MAX_CON = registerMaxConQueries();
    private static final Map<String, String> QUERY_CURRENT_CON = registerCurrentConQueries();

    /**
     * Set by registerConnection and cleared by closeConnection; while it is null, isDBAccesible
     * returns "false" and the other readers return null.
     */
    private static Connection connection = null;
    private static String hostName;
    private static String username;
    private static String dbType;


    /**
     * Returns the String "true" or "false" rather than a Boolean; a SQLException from isClosed is
     * returned, not thrown, as a DiagnosisException.
     */
    public static Object isDBAccesible() {
        String result;
        try {
            result = (connection != null && !connection.isClosed()) ? "true" : "false";
        } catch (SQLException ex) {
            LOGGER.E().errorLog(Logger.T, "Error establishing connection to {}, verify credentials for user {}",
                    hostName, username);
            LOGGER.E().errorLog(Logger.T, "{}", ex);
            return new DiagnosisException(ex.getMessage() +
                    "Error establishing connection to {}, verify credentials for user {}");
        }
        return result;
    }

    /**
     * Reads the product name from the connection metadata, or null when no connection is
     * registered.
     */
    public static Object getDBType() {
        String result = null;
        try {
            result = connection != null ? connection.getMetaData().getDatabaseProductName() : null;
        } catch (SQLException ex) {
            LOGGER.E().errorLog(Logger.T, "Error fetching DB type, verify connection to {}", hostName);
            return new DiagnosisException(ex.getMessage() +
                    "Error fetching DB type, verify connection to {}");
        }
        return result;
    }

    public static Object getDBVersion() {
        String result = null;
        try {
            result = connection != null ? connection.getMetaData().getDatabaseProductVersion() : null;
        } catch (SQLException ex) {
            LOGGER.E().errorLog(Logger.T, "Error fetching DB version, verify connection to {}", hostName);
            return new DiagnosisException(ex.getMessage() +
                    "Error fetching DB version, verify connection to {}");
        }
        return result;
    }

    public static Object getMaxConnections() {
        String result;
        try {
            String query = QUERY_MAX_CON.get(dbType);
            // Column index of the value. For mysql and mariadb, SHOW VARIABLES returns name then
            // value, and the postgresql query selects every pg_settings column, with name first
            // and setting second, so those read column 2; the other queries return the number
            // alone in column 1.
            int index = StringUtils.equals(dbType, "mysql")
                    || StringUtils.equals(dbType, "postgresql")
                    || StringUtils.equals(dbType, "mariadb") ? 2 : 1;
            // executeQuery logs any failure and returns null, so an unknown type (null query), a
            // missing connection or a failed statement all give null here.
            result = (String) executeQuery(query, index);
        } catch (SQLException ex) {
            LOGGER.E().errorLog(Logger.T, "Error fetching max conn, verify connection to {}", hostName);
            return new DiagnosisException(ex.getMessage() +
                    "Error fetching max conn, verify connection to {}");
        }
        return result;
    }

    public static Object getCurrentConnections() {
        String result;
        try {
            String query = QUERY_CURRENT_CON.get(dbType);
            // Only mysql and mariadb use column 2 here, because SHOW STATUS returns name and
            // value; the postgresql query is a count(*) with a single column.
            int index = StringUtils.equals(dbType, "mysql")
                    | StringUtils.equals(dbType, "mariadb") ? 2 : 1;
            result = (String) executeQuery(query, index);
        } catch (SQLException ex) {
            LOGGER.E().errorLog(Logger.T, "Error fetching current conn, verify connection to {}", hostName);
            return new DiagnosisException(ex.getMessage() +
                    "Error fetching current conn, verify connection to {}");
        }
        return result;
    }

    public static void registerConnection(String host, String type, String user, String password, DiagStateHolder cachedState) {
        try {
            // The cache is checked first so a connection saved by an earlier call is reused; when
            // one is present, user and password are not used to log in.
            Connection cachedConnection = (Connection) cachedState.getState().get("DB");
            // These fields are set before connecting, so error logs and getContext report them
            // even if the connection fails.
            hostName = host;
            dbType = type;
            username = user;
            // From here host holds the JDBC URL, which is what the debug log below prints.
            host = transformTOJDBCURL(host, dbType);
            if(Objects.isNull(cachedConnection)) {
                // An unsupported type gives a null driver; registerDriver then throws
                // NullPointerException, which the SQLException catch below does not handle, so
                // check the type with isSupportedDatabase beforehand.
                Driver driver = getDriverForDB(dbType);
                DriverManager.registerDriver(driver);
                connection = DriverManager.getConnection(host, user, password);
            } else {
                connection = cachedConnection;
            }
            // Stored back in the cache so that the next registerConnection with the same holder
            // reuses it.
            cachedState.getState().put("DB", connection);
            LOGGER.D().debugLog(Logger.T, "connection established to host {}", host);
        } catch (SQLException ex) {
            // On failure, the connection field and the cache entry keep whatever values they had
            // before.
            LOGGER.E().errorLog(Logger.T, "Error establishing connection to {}, verify credentials for user {}",
                    hostName, username);
        }
    }

    /**
     * Case-sensitive match against the driver keys; null, or a type whose driver failed to load,
     * gives false.
     */
    public static boolean isSupportedDatabase(String type) {
        for(String db : DB_DRIVERS.keySet()) {
            if(StringUtils.equals(db, type))
                return true;
        }
        return false;
    }

    private static Driver getDriverForDB(String db) {
        return DB_DRIVERS.get(db);
    }

    public static void closeConnection(DiagStateHolder cachedState) {
        try {
            Connection cachedConnection = (Connection) cachedState.getState().get("DB");
            // The field and the cached entry are usually the same object; JDBC makes close on an
            // already closed connection a no-op, so the second close has no effect.
            if(Objects.nonNull(connection))
                connection.close();
            if(Objects.nonNull(cachedConnection))
                cachedConnection.close();
        } catch (Exception e) {
            LOGGER.W().warnLog(Logger.T, "Error closing connection to host {}", hostName);
        } finally {
            // Runs even when close fails, so afterwards the utility reports no connection until
            // registerConnection runs again.
            connection = null;
            cachedState.getState().remove("DB");
        }
    }

    /**
     * Builds a new map on each call; the values are null until registerConnection has run.
     */
    public static Map<String, String> getContext() {
        Map<String, String> context = new HashMap<>();
        context.put("db_host", hostName);
        context.put("db_type", dbType);
        context.put("db_user", username);
        return context;
    }

    private static Object executeQuery(String query, int resultSetIndex) throws SQLException {

        try {
            if (connection == null) {
                return null;
            }
            try (PreparedStatement statement = connection.prepareStatement(query);
                 ResultSet result = statement.executeQuery()) {

                // Only the first row is read and its value passes through String.valueOf, so a SQL
                // NULL in that column becomes the text "null", while an empty result set gives
                // null.
                return result.next() ? String.valueOf(result.getObject(resultSetIndex)) : null;
            }

        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "connection not establied to host {}", hostName);
            LOGGER.E().errorLog(Logger.T, "{}", e);
        }
        return null;

    }

    private static Map<String, String> registerMaxConQueries() {
        Map<String, String> queries = new HashMap<>();
        queries.put("mysql", "show variables like 'max_connections'");
        queries.put("sqlserver", "select maximum from sys.configurations c where name = 'user connections'");
        queries.put("oracle", "SELECT value FROM v$parameter WHERE name = 'sessions'");
        queries.put("postgresql", "SELECT * FROM   pg_settings WHERE  name = 'max_connections'");
        queries.put("mariadb", "show variables like 'max_connections'");
        return queries;
    }

    private static Map<String, String> registerCurrentConQueries() {
        Map<String, String> queries = new HashMap<>();
        queries.put("mysql", "show status where variable_name = 'threads_connected'");
        queries.put("sqlserver", "select count(dbid) from sys.sysprocesses");
        queries.put("oracle", "SELECT count(*) FROM V$SESSION");
        queries.put("postgresql", "select count(*) from pg_stat_activity");
        queries.put("mariadb", "show status where variable_name = 'threads_connected'");
        return queries;
    }

    /**
     * Each driver is constructed once here. If a constructor throws SQLException, the drivers
     * added before it stay and the rest are missing, and isSupportedDatabase then reports those
     * types as unsupported.
     */
    private static Map<String, Driver> registerDrivers() {
        Map<String, Driver> drivers = new HashMap<>();
        try {
            drivers.put("mysql", new com.mysql.jdbc.Driver());
            drivers.put("sqlserver", new SQLServerDriver());
            drivers.put("oracle", new OracleDriver());
            drivers.put("postgresql", new org.postgresql.Driver());
            drivers.put("mariadb", new org.mariadb.jdbc.Driver());
        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T, "Error loading database Drivers", e);
        }
        return drivers;
    }

    private static String transformTOJDBCURL(String url, String db) {

        if(url.startsWith("http"))
            url = url.split("//")[1];
        switch(db){
            case "oracle":
                return "jdbc:" + db + ":thin:@" + url;
            default:
                return "jdbc:" + db + "://" + url;
        }
    }

    /**
     * Private constructor; all members are static.
     */
    private DatabaseFeatureUtility() {}
}

/*
 * Base for database-specific helpers that create, drop and migrate storage databases using one
 * shared StorageDatabaseDetails object. Subclasses supply the driver, URLs, connections and SQL
 * text. This class runs those statements over a system connection, lists missing credentials and
 * derives per-app database names. The constructor writes the subclass's JDBC URL and driver into
 * the details object, and getStorageDatabaseDetails(appId, envGuid) overwrites that URL later, so
 * the details instance is shared, mutable state.
 */
package com.wellato.middleware.db;

import com.wellato.middleware.common.Closer;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class DatabaseHelper {

    private static final Logger LOGGER = Logger.getLogger(DatabaseHelper.class);
    private final StorageDatabaseDetails storageDatabaseDetails;

    /**
     * getJdbcConnectionUrl and getDriver are overridable and run during construction, before
     * subclass fields are assigned, so their overrides may rely only on the details object and not
     * on the subclass's own fields.
     */
    public DatabaseHelper(StorageDatabaseDetails storageDatabaseDetails) {
        this.storageDatabaseDetails = storageDatabaseDetails;
        this.storageDatabaseDetails.setJdbcURL(getJdbcConnectionUrl());
        this.storageDatabaseDetails.setDriverClass(getDriver());
    }

    /**
     * Runs every create statement even after one fails and ANDs the results, so true means all
     * succeeded; an empty array yields true.
     */
    public boolean createDatabase(String databaseName, String databasePassword) {
        boolean createDatabase = true;
        for (String executeQuery : getDatabaseCreateQuery(databaseName, databasePassword)) {
            createDatabase &= executeSqlQuery(executeQuery);
        }
        return createDatabase;
    }

    /**
     * Unlike createDatabase, a SQLException propagates to the caller instead of being logged.
     */
    public boolean deleteDatabase(String databaseName) throws SQLException {
        return executeQuery(getDatabaseDeleteQuery(databaseName));
    }

    public abstract Map<String, String> getComponentProperties();

    public abstract Connection getDatabaseConnection() throws SQLException;

    public String getHostIP() {
        return storageDatabaseDetails.getHostname();
    }

    public String getPort() {
        return storageDatabaseDetails.getPort();
    }

    public abstract boolean executeDatabaseMigrationScripts(String scriptLocation, String[] databaseNames,
            Map<String, String> componentProperties, boolean validateOnMigrate) throws SQLException;

    public abstract Connection getSystemDatabaseConnection() throws SQLException;

    private void safeConnectionClose(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOGGER.E().errorLog(Logger.T, "Unable to close the database connection.", e);
            }
        }
    }

    protected abstract String[] getDatabaseCreateQuery(String databaseName, String databasePassword);

    protected abstract String getDatabaseDeleteQuery(String databaseName);

    public abstract String getDriver();

    public ArrayList<String> getMissingFields() {
        ArrayList<String> missingFields = new ArrayList<String>();

        addIfNull(missingFields, storageDatabaseDetails.getUsername(),
                "storage_database_username");
        addIfNull(missingFields, storageDatabaseDetails.getPassword(),
                "storage_database_password");
        addIfNull(missingFields, storageDatabaseDetails.getHostname(),
                "storage_database_hostname");
        addIfNull(missingFields, storageDatabaseDetails.getPort(),
                "storage_database_port");
        return missingFields;
    }

    public abstract String getJdbcUrlWithDatabaseName(String databaseName);

    protected abstract Connection getJdbcConnectionDatabase(String databaseName) throws SQLException;

    protected abstract String getJdbcConnectionUrl();

    public abstract String getDatabaseType();

    /**
     * Statement.execute returns false when the result is an update count, so this returns true for
     * statements such as CREATE or DROP and false for a SELECT that returns rows.
     */
    protected boolean executeQuery(String sqlQuery) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = getSystemDatabaseConnection();
            statement = connection.createStatement();
            return !statement.execute(sqlQuery);

        } finally {
            Closer.closeQuietly(statement);
            safeConnectionClose(connection);
        }
    }

    /**
     * Never throws: a SQLException is logged and reported as false, and logExecuteSqlResult then
     * logs the failure a second time with a null exception.
     */
    protected boolean executeSqlQuery(String sqlQuery) {
        boolean result = false;
        try {
            result = executeQuery(sqlQuery);
        } catch (SQLException e) {
            logError(sqlQuery, e);
        }

        logExecuteSqlResult(sqlQuery, result);
        return result;
    }

    protected void addIfNull(ArrayList<String> missingFields, String username, String propertyName) {
        // Blank counts as missing too, so "  " adds the property name just as null does.
        if (StringUtils.isBlank(username)) {
            missingFields.add(propertyName);
        }
    }

    protected void logExecuteSqlResult(String sqlQuery, boolean result) {
        if (result) {
            LOGGER.I().infoLog(Logger.T, "Successfully executed: {}", sqlQuery);
        } else {
            logError(sqlQuery, null);
        }
    }

    protected void logError(String sqlQuery, SQLException e) {
        LOGGER.E().errorLog(Logger.T, "Exception occurred while executing query: {}", sqlQuery);
        LOGGER.E().errorLog(Logger.T, "{}", e);
    }

    /**
     * Defaults to the storage database name; a subclass may override it to return a fixed schema.
     */
    public String getStorageSchemaName(String appId, String envGuid) {
        return getStorageDatabaseName(appId, envGuid);
    }

    /**
     * Builds appId, then an underscore and the first part of the environment GUID when one is
     * given; a blank envguid yields appId alone.
     */
    public String getStorageDatabaseName(String appId, String envguid) {
    	StringBuilder schemaName = new StringBuilder(appId);
        if (StringUtils.isNotBlank(envguid)) {
            schemaName.append("_").append(StorageConnectorUtils.getFirstPartFromEnvGUID(envguid));
        }

        return schemaName.toString();
    }

    public StorageDatabaseDetails getStorageDatabaseDetails() {
        return storageDatabaseDetails;
    }

    /**
     * Points the shared details object at the app's database by overwriting its JDBC URL, which
     * also changes what earlier holders of this instance see.
     */
    public StorageDatabaseDetails getStorageDatabaseDetails(String appId, String envGuid) {
        String databaseName = getStorageDatabaseName(appId, envGuid);
        storageDatabaseDetails.setJdbcURL(getJdbcUrlWithDatabaseName(databaseName));
        return storageDatabaseDetails;
    }

}

/*
 * Helper for SQL Server. It builds jdbc:sqlserver URLs from host, port, an optional instance name
 * and the Windows-authentication setting. It issues CREATE and DROP DATABASE statements with
 * escaped names and runs migrations against the first listed database. System connections select
 * no database, while getJdbcConnectionUrl pins master. The schema given at construction serves as
 * the storage schema name and as the default-schema placeholder for migrations.
 */
package com.wellato.middleware.db;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.connectors.dataadapter.StorageProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class MSSQLDatabaseHelper extends DatabaseHelper {

    private static final Logger LOGGER = Logger.getLogger(MSSQLDatabaseHelper.class);
    /**
     * Fixed for every app and environment; returned by getStorageSchemaName and passed as a
     * migration placeholder.
     */
    private String defaultSchema = null;

    MSSQLDatabaseHelper(StorageDatabaseDetails storageDatabaseDetails, String schemaName) {
        super(storageDatabaseDetails);
        defaultSchema = schemaName;
    }

    @Override
    public boolean executeDatabaseMigrationScripts(String scriptLocation, String[] databaseNames,
            Map<String, String> componentProperties, boolean validateOnMigrate) throws SQLException {
        return DatabaseMigrationHelper.executeFlywayMigrate(getConnectionUrl(databaseNames),
                getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword(), scriptLocation, databaseNames,
                componentProperties, validateOnMigrate);
    }

    @Override
    public Connection getDatabaseConnection() throws SQLException {
        try {
            // If the driver class cannot be loaded, the error is only logged and DriverManager is
            // still tried, which then throws SQLException when no driver accepts the URL.
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.E().errorLog(Logger.T, "Error while fetching MSSQL class object.", e);
        }
        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(),
                getStorageDatabaseDetails().getPassword());
    }

    @Override
    public Connection getSystemDatabaseConnection() throws SQLException {
        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.E().errorLog(Logger.T, "Error while fetching MSSQL class object.", e);
        }
        // Connects to the server without selecting a database, so CREATE and DROP DATABASE run
        // outside the target database.
        return DriverManager.getConnection(getConnectionUrl(), getStorageDatabaseDetails().getUsername(),
                getStorageDatabaseDetails().getPassword());
    }

    @Override
    protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {
        // Produces one combined statement, e.g. for app1: IF NOT EXISTS (SELECT name FROM
        // master.dbo.sysdatabases WHERE name='app1') CREATE DATABASE [app1], so an existing
        // database is left untouched.
        return new String[] { String.format(getIfNotExistsQuery(databaseName) + getCreateDatabaseQuery(databaseName)) };
    }

    private String getCreateDatabaseQuery(String databaseName) {
        // escape the closing bracket of the quoted identifier
        return String.format(" CREATE DATABASE [%s]", databaseName.replace("]", "]]"));
    }

    private String getIfNotExistsQuery(String databaseName) {
        return String.format("IF NOT EXISTS (" + getSelectQuery(databaseName) + ")", databaseName);
    }

    private String getSelectQuery(String databaseName) {
        // escape quotes inside the string literal
        return String.format("SELECT name FROM master.dbo.sysdatabases WHERE name='%s'", databaseName.replace("'", "''"));
    }

    @Override
    protected String getDatabaseDeleteQuery(String databaseName) {
        // Uses the same bracket escaping as creation, e.g. a]b becomes [a]]b]; there is no
        // existence check, so dropping a database that does not exist fails.
        return String.format("DROP DATABASE [%s]", databaseName.replace("]", "]]"));
    }

    @Override
    public String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    protected Connection getJdbcConnectionDatabase(String databaseName) throws SQLException {
        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.E().errorLog(Logger.T, "Error while fetching MSSQL class object.", e);
        }
        return DriverManager.getConnection(getDatabaseConnectionUrl(databaseName), getStorageDatabaseDetails().getUsername(),
                getStorageDatabaseDetails().getPassword());
    }

    @Override
    protected String getJdbcConnectionUrl() {
        return getDatabaseConnectionUrl("master");
    }

    private String getDatabaseConnectionUrl(String databaseName) {
        String instancePart = StringUtils.isEmpty(getStorageDatabaseDetails().getInstanceName()) ? "" : "instanceName=" + getStorageDatabaseDetails().getInstanceName()
                + ";";

        String connectionURL = String.format("jdbc:sqlserver://%s:%s;" + instancePart
            + "databaseName=%s", getHostIP(), getPort(), databaseName);

        return updateURLIfWindowsAuthenticated(connectionURL);
    }

    private String updateURLIfWindowsAuthenticated(String connectionURL) {
        boolean isWindowsAuth = (boolean) StorageProperties.IS_WINDOWS_AUTH.getFromConfig();
        if (isWindowsAuth) {
            connectionURL = connectionURL.concat(";integratedSecurity=true");
        }
        return connectionURL;
    }

    private String getConnectionUrl() {
        String connectionURL = String.format("jdbc:sqlserver://%s:%s", getHostIP(), getPort());
        return updateURLIfWindowsAuthenticated(connectionURL);
    }

    private String getConnectionUrl(String[] databaseNames) {
        // Only the first name is used; an empty array throws here, before the migration helper's
        // try block is entered.
        return getDatabaseConnectionUrl(databaseNames[0]);
    }

    @Override
    public String getJdbcUrlWithDatabaseName(String databaseName) {
        return getDatabaseConnectionUrl(databaseName);
    }

    @Override
    public String getDatabaseType() {
        return StorageConnectorUtils.StorageDatabaseType.sqlserver.name();
    }

    @Override
    public String getStorageSchemaName(String appId, String envGuid) {
        // Ignores appId and envGuid and returns the constructor's schema, whereas the base class
        // derives a name for each app.
        return defaultSchema;
    }

    @Override
    public Map<String, String> getComponentProperties() {
        Map<String, String> componentProperties = new HashMap<String, String>();
        // Flyway substitutes this value wherever a script uses the placeholder named after the
        // enum constant.
        componentProperties.put(StorageConnectorUtils.StoragePlaceholder.KONY_STORAGE_SQLSERVER_DEFAULT_SCHEMA.name(), defaultSchema);
        return componentProperties;
    }

}

/*
 * Supplies the SQL Server flavour of the database helper, where each tenant database is a real
 * database on one server. URLs carry an optional instanceName and a databaseName property, and the
 * master database serves as the default for general connections. The schema name given at
 * construction is returned for every app and exported as the default-schema placeholder.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

class MSSQLDatabaseHelper extends DatabaseHelper {

    private String defaultSchema = null;

    public MSSQLDatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails, final String schemaName) {
        super(storageDatabaseDetails);
        defaultSchema = schemaName;
    }

    @Override
    public boolean executeDatabaseMigrationScripts(final String scriptLocation, final String[] databaseNames, final Map<String, String> componentProperties,
            boolean validateOnMigrate) throws SQLException {
        // Migrations connect to the first entry of databaseNames, so the array must hold at least
        // one name; an empty array throws ArrayIndexOutOfBoundsException.
        return DatabaseMigrationHelper.executeFlywayMigrate(getConnectionUrl(databaseNames), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails()
                .getPassword(), scriptLocation, databaseNames, componentProperties, validateOnMigrate);
    }

    @Override
    public Connection getDatabaseConnection() throws SQLException {
        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    public Connection getSystemDatabaseConnection() throws SQLException {
        // Connects to the server with neither a databaseName nor an instanceName property, so the
        // login's default database applies.
        return DriverManager.getConnection(getConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {
        // For app1 the single statement is IF NOT EXISTS (SELECT name FROM master.dbo.sysdatabases
        // WHERE name='app1') CREATE DATABASE [app1]. This makes creating an existing database a
        // no-op. The password is unused.
        return new String[] { String.format(getIfNotExistsQuery(databaseName) + getCreateDatabaseQuery(databaseName)) };
    }

    private String getCreateDatabaseQuery(String databaseName) {
        return String.format(" CREATE DATABASE [%s]", databaseName);
    }

    private String getIfNotExistsQuery(String databaseName) {
        return String.format("IF NOT EXISTS (" + getSelectQuery(databaseName) + ")", databaseName);
    }

    private String getSelectQuery(String databaseName) {
        return String.format("SELECT name FROM master.dbo.sysdatabases WHERE name='%s'", databaseName);
    }

    @Override
    protected String getDatabaseDeleteQuery(String databaseName) {
        return String.format("DROP DATABASE %s", databaseName);
    }

    @Override
    public String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    protected Connection getJdbcConnectionDatabase(final String databaseName) throws SQLException {
        return DriverManager.getConnection(getDatabaseConnectionUrl(databaseName), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    protected String getJdbcConnectionUrl() {
        return getDatabaseConnectionUrl("master");
    }

    public String getDatabaseConnectionUrl(final String databaseName) {
        return String.format("jdbc:sqlserver://%s:%s;" + ("".equals(storageDatabaseDetails.getInstanceName()) ? "" : "instanceName=" + storageDatabaseDetails.getInstanceName() + ";")
                + "databaseName=%s", getHostIP(), getPort(), databaseName);
    }

    private String getConnectionUrl() {
        return String.format("jdbc:sqlserver://%s:%s", getHostIP(), getPort());
    }

    private String getConnectionUrl(String[] databaseNames) {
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
    public String getStorageSchemaName(final String appId) {
        return defaultSchema;
    }

    @Override
    public Map<String, String> getComponentProperties() {
        // Builds a new map on each call, holding the default schema under the SQL Server
        // default-schema placeholder key.
        final Map<String, String> componentProperties = new HashMap<String, String>();
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_SQLSERVER_DEFAULT_SCHEMA.name(), defaultSchema);
        return componentProperties;
    }
}

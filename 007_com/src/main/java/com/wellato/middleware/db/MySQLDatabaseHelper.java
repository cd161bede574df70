/*
 * Supplies the MySQL flavour of the database helper. General, system and migration connections all
 * use the server-level URL with no database in it. Only getJdbcConnectionDatabase opens a
 * connection scoped to one named database. Databases are created idempotently with utf8 and
 * dropped outright.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

class MySQLDatabaseHelper extends DatabaseHelper {

    public MySQLDatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails) {
        super(storageDatabaseDetails);
    }

    @Override
    public boolean executeDatabaseMigrationScripts(final String scriptLocation, final String[] databaseNames, final Map<String, String> componentProperties,
            boolean validateOnMigrate) throws SQLException {
        return DatabaseMigrationHelper.executeFlywayMigrate(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword(),
                scriptLocation, databaseNames, componentProperties, validateOnMigrate);
    }

    @Override
    public Connection getDatabaseConnection() throws SQLException {
        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    public Connection getSystemDatabaseConnection() throws SQLException {
        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {
        // IF NOT EXISTS turns a repeated create into a no-op. The password argument is unused.
        return new String[] { String.format("CREATE DATABASE IF NOT EXISTS %s CHARACTER SET utf8 COLLATE utf8_unicode_ci", databaseName) };
    }

    @Override
    protected String getDatabaseDeleteQuery(String databaseName) {
        // Without IF EXISTS, MySQL reports an error when the database is absent.
        return String.format("DROP DATABASE %s", databaseName);
    }

    @Override
    public String getDriver() {
        return "com.mysql.jdbc.Driver";
    }

    @Override
    protected Connection getJdbcConnectionDatabase(final String databaseName) throws SQLException {
        return DriverManager.getConnection(String.format("jdbc:mysql://%s:%s/%s", getHostIP(), getPort(), databaseName), getStorageDatabaseDetails().getUsername(),
                getStorageDatabaseDetails().getPassword());
    }

    @Override
    public String getJdbcConnectionUrl() {
        return String.format("jdbc:mysql://%s:%s", getHostIP(), getPort());
    }

    @Override
    public String getJdbcUrlWithDatabaseName(String databaseName) {
        return getJdbcConnectionUrl();
    }

    @Override
    public String getDatabaseType() {
        return StorageConnectorUtils.StorageDatabaseType.mysql.name();
    }

    @Override
    public Map<String, String> getComponentProperties() {
        // Returns null rather than an empty map.
        return null;
    }
}

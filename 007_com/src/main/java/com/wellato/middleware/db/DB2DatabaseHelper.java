/*
 * Supplies the DB2 flavour of the database helper. It builds JDBC URLs from the configured host,
 * port and instance name, and opens connections through DriverManager with the stored username and
 * password. It also produces the schema create and drop statements. Each tenant database is a DB2
 * schema inside one instance, chosen per connection through the currentSchema URL property.
 * Migrations are passed to DatabaseMigrationHelper with the instance-level URL.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

public class DB2DatabaseHelper extends DatabaseHelper {

    private static final Logger LOGGER = Logger.getLogger(DB2DatabaseHelper.class);

    public DB2DatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails) {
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
        try {
            // The driver class is loaded by name first. A ClassNotFoundException is only logged,
            // so the method still goes on to DriverManager, which fails with SQLException if no
            // driver is registered.
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error while fetching DB2 class object.", e);
        }
        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    public Connection getSystemDatabaseConnection() throws SQLException {
        // Unlike getDatabaseConnection, this skips the explicit driver load and relies on the
        // driver already being registered.
        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {
        // databasePassword is ignored here. The schema is created with authorization dbclient, not
        // with a per-schema account.
        return new String[] { String.format("CREATE SCHEMA %s authorization dbclient", databaseName) };
    }

    @Override
    protected String getDatabaseDeleteQuery(String databaseName) {
        // RESTRICT makes DB2 refuse the drop while the schema still holds objects.
        return String.format(String.format("DROP SCHEMA %s RESTRICT", databaseName));
    }

    @Override
    public String getDriver() {
        return "com.ibm.db2.jcc.DB2Driver";
    }

    @Override
    protected Connection getJdbcConnectionDatabase(String databaseName) throws SQLException {
        return DriverManager.getConnection(getDatabaseConnectionUrl(databaseName), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    private String getDatabaseConnectionUrl(String databaseName) {
        return String.format("jdbc:db2://%s:%s/%s:currentSchema=%s;", getHostIP(), getPort(), getStorageDatabaseDetails().getInstanceName(), databaseName);
    }

    @Override
    protected String getJdbcConnectionUrl() {
        return String.format("jdbc:db2://%s:%s/%s", getHostIP(), getPort(), getStorageDatabaseDetails().getInstanceName());
    }

    @Override
    public String getJdbcUrlWithDatabaseName(String databaseName) {
        return getDatabaseConnectionUrl(databaseName);
    }

    @Override
    public String getDatabaseType() {
        return StorageConnectorUtils.StorageDatabaseType.db2.name();
    }

    @Override
    public Map<String, String> getComponentProperties() {
        // Returns null rather than an empty map, so callers get no placeholder values for DB2.
        return null;
    }
}

/*
 * Supplies the Oracle flavour of the database helper, where each tenant database is an Oracle user
 * and its schema. Creating one runs a sequence of statements: create the user, grant unlimited
 * quota on the configured data, index and LOB tablespaces and on USERS, then grant connect,
 * resource and view privileges. Dropping removes the user together with all its objects. All
 * connections use the thin URL built from host, port and instance name. The tablespace names are
 * also exported as placeholders, and getMissingFields requires the instance name on top of the
 * base checks.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class OracleDatabaseHelper extends DatabaseHelper {

    public OracleDatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails) {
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
        // Returns the same connection as getDatabaseConnection, with no separate system URL.
        return getDatabaseConnection();
    }

    @Override
    protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {
        // Order matters: CREATE USER must come first, because the ALTER USER and GRANT statements
        // need the user to exist.
        return new String[] { getCreateUserQuery(databaseName, databasePassword), getAlterUserOnDataTableSpaceQuery(databaseName), getAlterUserOnIndexTableSpaceQuery(databaseName),
                getAlterUserOnLOBTableSpaceQuery(databaseName), getAlterUserOnUserTableSpaceQuery(databaseName), getGrantUserConnectResoureceAndViewPrivilegesQuery(databaseName) };
    }

    @Override
    protected String getDatabaseDeleteQuery(String databaseName) {
        // CASCADE drops every object the user owns along with the user.
        return String.format("DROP USER \"%s\" CASCADE", databaseName);
    }

    @Override
    public String getDriver() {
        return "oracle.jdbc.driver.OracleDriver";
    }

    @Override
    protected Connection getJdbcConnectionDatabase(final String databaseName) throws SQLException {
        // Logs in as the user named databaseName, using the configured storage password.
        return DriverManager.getConnection(getJdbcConnectionUrl(), databaseName, getStorageDatabaseDetails().getPassword());
    }

    @Override
    public String getJdbcConnectionUrl() {
        // Uses the service-name form. Host h, port 1521 and instance ORCLPDB give
        // jdbc:oracle:thin:@h:1521/ORCLPDB.
        return String.format("jdbc:oracle:thin:@%s:%s/%s", getHostIP(), getPort(), storageDatabaseDetails.getInstanceName());
    }

    private String getCreateUserQuery(final String databaseName, final String databasePassword) {
        // Double quotes make the user name case-sensitive in Oracle. Later statements must quote
        // it the same way, as the ALTER, GRANT and DROP statements here do.
        return String.format("CREATE USER \"%s\" identified by \"%s\"", databaseName, databasePassword);
    }

    private String getAlterUserOnDataTableSpaceQuery(final String databaseName) {
        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName, getStorageDatabaseDetails().getDataTablespace());
    }

    private String getAlterUserOnUserTableSpaceQuery(final String databaseName) {
        // The USERS tablespace is named literally, not taken from configuration.
        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON USERS", databaseName);
    }

    private String getAlterUserOnIndexTableSpaceQuery(final String databaseName) {
        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName, getStorageDatabaseDetails().getIndexTablespace());
    }

    private String getAlterUserOnLOBTableSpaceQuery(final String databaseName) {
        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName, getStorageDatabaseDetails().getLobTablespace());
    }

    private String getGrantUserConnectResoureceAndViewPrivilegesQuery(final String databaseName) {
        return String.format("GRANT CONNECT,RESOURCE,CREATE VIEW TO \"%s\"", databaseName);
    }

    @Override
    public String getJdbcUrlWithDatabaseName(String databaseName) {
        // Ignores databaseName, since every Oracle user is reached through the same service URL.
        return getJdbcConnectionUrl();
    }

    @Override
    public String getDatabaseType() {
        return StorageConnectorUtils.StorageDatabaseType.oracle.name();
    }

    @Override
    public Map<String, String> getComponentProperties() {
        final Map<String, String> componentProperties = new HashMap<String, String>();
        // Tablespace values are copied as stored, so any unset ones go into the map as null.
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_DATA_TABLESPACE.name(), getStorageDatabaseDetails().getDataTablespace());
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_INDEX_TABLESPACE.name(), getStorageDatabaseDetails().getIndexTablespace());
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_LOB_TABLESPACE.name(), getStorageDatabaseDetails().getLobTablespace());

        return componentProperties;
    }

    @Override
    public ArrayList<String> getMissingFields() {
        // Adds the instance name to the base checks because it forms part of the Oracle URL.
        ArrayList<String> missingFields = super.getMissingFields();
        addIfNull(missingFields, storageDatabaseDetails.getInstanceName(), StorageConnectorUtils.StorageConfigurationEnum.storage_database_instance.name());
        return missingFields;
    }
}

/*
 * Supplies the Oracle-specific parts that DatabaseHelper relies on: a thin-driver JDBC URL built
 * from host, port and instance name, connections opened through DriverManager, and the DDL text
 * that creates or drops a schema. Each schema is an Oracle user, so creating one means CREATE USER
 * followed by quota grants on the configured data, index and LOB tablespaces and on USERS, then a
 * privilege grant. Dropping it removes the user with CASCADE. The same tablespace names are handed
 * to migration scripts as placeholder properties, and the instance name is added to the
 * required-field check because the URL cannot be built without it.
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

import org.apache.log4j.Logger;

/**
 * Oracle Database Helper implementation
 */
class OracleDatabaseHelper extends DatabaseHelper {

    private static final Logger LOGGER = Logger.getLogger(OracleDatabaseHelper.class);

    public OracleDatabaseHelper(StorageDatabaseDetails storageDatabaseDetails) {
        super(storageDatabaseDetails);
    }

    @Override
    public boolean executeDatabaseMigrationScripts(String scriptLocation, String[] databaseNames, Map<String, String> componentProperties, boolean validateOnMigrate) throws SQLException {
        // Migration runs against the shared instance URL with the storage credentials; the
        // individual schemas are selected through databaseNames rather than through the URL.
        return DatabaseMigrationHelper.executeFlywayMigrate(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword(),
                                                            scriptLocation, databaseNames, componentProperties, validateOnMigrate);
    }

    @Override
    public Connection getDatabaseConnection() throws SQLException {
        // A missing driver class is only logged here; the getConnection call below then fails with
        // an SQLException if no suitable driver is registered.
        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException ex) {
            LOGGER.error("Error while fetching Oracle class object.", ex);
        }
        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    public Connection getSystemDatabaseConnection() throws SQLException {
        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException ex) {
            LOGGER.error("Error while fetching Oracle class object.", ex);
        }
        // Opens the same connection as getDatabaseConnection, with the same URL and credentials,
        // so no separate system account is used.
        return getDatabaseConnection();
    }

    @Override
    protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {
        // Order matters: CREATE USER must run first because every ALTER USER and GRANT statement
        // that follows refers to that user. For databaseName APP this yields six statements,
        // starting with CREATE USER "APP" identified by "<password>".
        return new String[] {
                getCreateUserQuery(databaseName, databasePassword),
                getAlterUserOnDataTableSpaceQuery(databaseName), getAlterUserOnIndexTableSpaceQuery(databaseName), getAlterUserOnLOBTableSpaceQuery(databaseName),
                getAlterUserOnUserTableSpaceQuery(databaseName),
                getGrantUserConnectResoureceAndViewPrivilegesQuery(databaseName) };
    }

    @Override
    protected String getDatabaseDeleteQuery(String databaseName) {
        // The double-quoted identifier is case-sensitive, so the name must match the case used
        // when the user was created; CASCADE also drops every object the user owns.
        return String.format("DROP USER \"%s\" CASCADE", databaseName);
    }

    @Override
    public String getDriver() {
        return "oracle.jdbc.driver.OracleDriver";
    }

    @Override
    protected Connection getJdbcConnectionDatabase(String databaseName) throws SQLException {
        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException ex) {
            LOGGER.error("Error while fetching Oracle class object.", ex);
        }
        // Logs in as the schema's own user (databaseName) at the shared URL, using the password
        // held in the storage details.
        return DriverManager.getConnection(getJdbcConnectionUrl(), databaseName, getStorageDatabaseDetails().getPassword());
    }

    @Override
    public String getJdbcConnectionUrl() {
        // With host dbhost, port 1521 and instance svc this gives
        // jdbc:oracle:thin:@dbhost:1521/svc.
        return String.format("jdbc:oracle:thin:@%s:%s/%s", getHostIP(), getPort(), this.storageDatabaseDetails.getInstanceName());
    }

    private String getCreateUserQuery(String databaseName, String databasePassword) {
        // Quoting keeps the user name and password exactly as given, including their case.
        return String.format("CREATE USER \"%s\" identified by \"%s\"", databaseName, databasePassword);
    }

    private String getAlterUserOnDataTableSpaceQuery(String databaseName) {
        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName, getStorageDatabaseDetails().getDataTablespace());
    }

    private String getAlterUserOnUserTableSpaceQuery(String databaseName) {
        // USERS is a fixed tablespace name, unlike the three configured tablespaces.
        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON USERS", databaseName);
    }

    private String getAlterUserOnIndexTableSpaceQuery(String databaseName) {
        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName, getStorageDatabaseDetails().getIndexTablespace());
    }

    private String getAlterUserOnLOBTableSpaceQuery(String databaseName) {
        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName, getStorageDatabaseDetails().getLobTablespace());
    }

    private String getGrantUserConnectResoureceAndViewPrivilegesQuery(String databaseName) {
        // CREATE VIEW is granted explicitly alongside the CONNECT and RESOURCE roles.
        return String.format("GRANT CONNECT,RESOURCE,CREATE VIEW TO \"%s\"", databaseName);
    }

    @Override
    public String getJdbcUrlWithDatabaseName(String databaseName){
    	// Every name maps to the same URL, because an Oracle schema is chosen by the user who logs
    	// in and not by the URL.
    	return getJdbcConnectionUrl();
    }
    
    @Override
    public String getDatabaseType() {
        return StorageConnectorUtils.StorageDatabaseType.oracle.name();
    }

    @Override
    public Map<String, String> getComponentProperties() {
        // Keys are placeholder enum names that migration scripts can reference; a tablespace that
        // is not configured is stored as a null value.
        Map<String, String> componentProperties = new HashMap<>();
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_DATA_TABLESPACE.name(), getStorageDatabaseDetails().getDataTablespace());
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_INDEX_TABLESPACE.name(), getStorageDatabaseDetails().getIndexTablespace());
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_LOB_TABLESPACE.name(), getStorageDatabaseDetails().getLobTablespace());
        return componentProperties;
    }

    @Override
    public ArrayList<String> getMissingFields() {
        // Adds the instance-name label to the base class's list when no instance name is set.
        ArrayList<String> missingFields = super.getMissingFields();
        addIfNull(missingFields, storageDatabaseDetails.getInstanceName(), "storage_database_instance");
        return missingFields;
    }
}

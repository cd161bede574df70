/*
 * Provisions and connects to Oracle schemas for the storage layer, where each logical database is
 * an Oracle user. The thin JDBC URL is built from host, port and instance name, and it feeds every
 * connection and the Flyway migration call. That migration call also receives the tablespace
 * placeholder map. Creating a database produces a fixed sequence of statements: create the user,
 * grant unlimited quotas on the data, index, LOB and USERS tablespaces, then grant roles. Deleting
 * drops the user with its objects, and executeSqlQuery runs one statement and reports success only
 * as a boolean.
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

class OracleDatabaseHelper extends DatabaseHelper {

    private static final Logger LOGGER = Logger.getLogger(OracleDatabaseHelper.class);

    public OracleDatabaseHelper(StorageDatabaseDetails storageDatabaseDetails) {

        super(storageDatabaseDetails);
    }

    /**
     * Executing Flyway and Executing for Migrate Script
     * 
     * @param scriptLocation
     * @param databaseNames
     * @param componentProperties
     * @param validateOnMigrate
     * @return
     * @throws SQLException
     */
    @Override
    public boolean executeDatabaseMigrationScripts(String scriptLocation, String[] databaseNames,
            Map<String, String> componentProperties, boolean validateOnMigrate) throws SQLException {
        // Uses the same URL and configured username and password as getDatabaseConnection. The
        // boolean result comes straight from the migration helper.
        return DatabaseMigrationHelper.executeFlywayMigrate(getJdbcConnectionUrl(),
                getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword(), scriptLocation,
                databaseNames, componentProperties, validateOnMigrate);
    }

    @Override
    public Connection getDatabaseConnection() throws SQLException {

        try {
            // A missing driver class is only logged. The DriverManager call below then throws
            // SQLException if no registered driver accepts the URL.
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error while fetching Oracle class object.", e);
        }

        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(),
                getStorageDatabaseDetails().getPassword());
    }

    @Override
    public Connection getSystemDatabaseConnection() throws SQLException {

        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error while fetching Oracle class object.", e);
        }

        // No separate administrative account is used here: the system connection has the same URL
        // and configured credentials. The driver is loaded a second time inside
        // getDatabaseConnection.
        return getDatabaseConnection();
    }

    @Override
    protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {

        // Order matters because CREATE USER must run first; the ALTER USER and GRANT statements
        // name a user that must already exist. For the name app1 this gives CREATE USER "app1",
        // then four quota statements, then the grant, six statements in all.
        return new String[] { getCreateUserQuery(databaseName, databasePassword),
                getAlterUserOnDataTableSpaceQuery(databaseName), getAlterUserOnIndexTableSpaceQuery(databaseName),
                getAlterUserOnLOBTableSpaceQuery(databaseName), getAlterUserOnUserTableSpaceQuery(databaseName),
                getGrantUserConnectResoureceAndViewPrivilegesQuery(databaseName) };
    }

    @Override
    protected String getDatabaseDeleteQuery(String databaseName) {

        // CASCADE makes Oracle drop every object the user owns along with the user. Without it the
        // drop fails for a user that still owns objects.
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
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error while fetching Oracle class object.", e);
        }

        // Logs in as the user named databaseName, using the password from the storage details
        // rather than one passed in.
        return DriverManager.getConnection(getJdbcConnectionUrl(), databaseName,
                getStorageDatabaseDetails().getPassword());
    }

    @Override
    protected boolean executeSqlQuery(String sqlQuery) {

        boolean result = false;
        try {
            // A SQLException is logged and turned into false, so callers see failure only through
            // the return value. The result is logged either way.
            result = executeQuery(sqlQuery);
        } catch (SQLException e) {
            LOGGER.error("Creation of database user failed.", e);
        }
        logExecuteSqlResult(sqlQuery, result);
        return result;
    }

    @Override
    protected void logExecuteSqlResult(String sqlQuery, boolean result) {

        if (result) {
            LOGGER.info("Successfully executed create user query.");
        } else {
            LOGGER.error("Failed to execute create user query.");
        }
    }

    @Override
    public String getJdbcConnectionUrl() {

        // Uses the slash form host:port/name. For example, host db1, port 1521 and instance ORCL
        // give jdbc:oracle:thin:@db1:1521/ORCL.
        return String.format("jdbc:oracle:thin:@%s:%s/%s", getHostIP(), getPort(),
                storageDatabaseDetails.getInstanceName());
    }

    private String getCreateUserQuery(String databaseName, String databasePassword) {

        // Double quotes make the user name a case-sensitive exact identifier in Oracle. Every
        // later statement must therefore quote the name the same way, as the builders below do.
        return String.format("CREATE USER \"%s\" identified by \"%s\"", databaseName, databasePassword);
    }

    private String getAlterUserOnDataTableSpaceQuery(String databaseName) {

        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName,
                getStorageDatabaseDetails().getDataTablespace());
    }

    private String getAlterUserOnUserTableSpaceQuery(String databaseName) {

        // Unlike the other three quota statements, this one targets the fixed USERS tablespace
        // rather than a configured one.
        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON USERS", databaseName);
    }

    private String getAlterUserOnIndexTableSpaceQuery(String databaseName) {

        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName,
                getStorageDatabaseDetails().getIndexTablespace());
    }

    private String getAlterUserOnLOBTableSpaceQuery(String databaseName) {

        return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName,
                getStorageDatabaseDetails().getLobTablespace());
    }

    /*
     * Grants connect and resource roles plus the create view privilege.
     */
    private String getGrantUserConnectResoureceAndViewPrivilegesQuery(String databaseName) {

        return String.format("GRANT CONNECT,RESOURCE,CREATE VIEW TO \"%s\"", databaseName);
    }

    @Override
    public String getJdbcUrlWithDatabaseName(String databaseName) {

        // Every database name yields the same URL. Which schema is reached depends on the login
        // user, as in getJdbcConnectionDatabase.
        return getJdbcConnectionUrl();
    }

    @Override
    public String getDatabaseType() {

        return StorageConnectorUtils.StorageDatabaseType.oracle.name();
    }

    @Override
    public Map<String, String> getComponentProperties() {

        Map<String, String> componentProperties = new HashMap<String, String>();

        // Keys are the placeholder enum names and values are the configured tablespaces. Migration
        // scripts given this map therefore see the same tablespaces that the quota statements use.
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_DATA_TABLESPACE.name(),
                getStorageDatabaseDetails().getDataTablespace());
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_INDEX_TABLESPACE.name(),
                getStorageDatabaseDetails().getIndexTablespace());
        componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_LOB_TABLESPACE.name(),
                getStorageDatabaseDetails().getLobTablespace());

        return componentProperties;
    }

    @Override
    public ArrayList<String> getMissingFields() {

        ArrayList<String> missingFields = super.getMissingFields();

        // The instance name is required on top of the inherited checks because it is the last part
        // of the JDBC URL.
        addIfNull(missingFields, storageDatabaseDetails.getInstanceName(), "storage_database_instance");

        return missingFields;
    }

    @Override
    protected void logError(String sqlQuery, SQLException e) {

        LOGGER.error("Creation of database user failed.", e);
    }

}

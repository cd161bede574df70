/*
 * Adapts DatabaseHelper to Oracle, where each "database" is handled as a user of the same name.
 * Creating one means creating that user with a password, giving it unlimited quota on the data,
 * index, LOB and USERS tablespaces, and granting connect, resource and view rights. Dropping one
 * drops the user with CASCADE. All connections go through a thin URL built from the host, port and
 * instance name, so the instance name is added to the required fields. The tablespace names from
 * the storage details also feed the ALTER statements and the component-property map. SQL execution
 * and logging are overridden so that failures are reported as user-creation errors.
 */
package com.wellato.middleware.db;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class OracleDatabaseHelper extends DatabaseHelper {

  private static final Logger LOGGER = Logger.getLogger(OracleDatabaseHelper.class);

  OracleDatabaseHelper(StorageDatabaseDetails storageDatabaseDetails) {
    super(storageDatabaseDetails);
  }

  @Override
  public boolean executeDatabaseMigrationScripts(String scriptLocation, String[] databaseNames,
                                                 Map<String, String> componentProperties, boolean validateOnMigrate) throws SQLException {
    return DatabaseMigrationHelper.executeFlywayMigrate(getJdbcConnectionUrl(),
        this.getStorageDatabaseDetails().getUsername(), this.getStorageDatabaseDetails().getPassword(),
        scriptLocation, databaseNames, componentProperties, validateOnMigrate);
  }

  @Override
  public Connection getDatabaseConnection() throws SQLException {
    try {
      Class.forName(getDriver());
    } catch (ClassNotFoundException e) {
      LOGGER.E().errorLog(Logger.T, "Error while fetching Oracle class object.", e);
    }
    return DriverManager.getConnection(this.getJdbcConnectionUrl(),
        this.getStorageDatabaseDetails().getUsername(), this.getStorageDatabaseDetails().getPassword());
  }

  @Override
  public Connection getSystemDatabaseConnection() throws SQLException {
    try {
      // Loads the driver and then delegates to getDatabaseConnection, which loads it again; the
      // resulting connection is the same one getDatabaseConnection gives.
      Class.forName(getDriver());
    } catch (ClassNotFoundException e) {
      LOGGER.E().errorLog(Logger.T, "Error while fetching Oracle class object.", e);
    }
    return getDatabaseConnection();
  }

  @Override
  protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {
    // The user is created first because the ALTER USER and GRANT statements that follow name an
    // existing user.
    return new String[] {
        getCreateUserQuery(databaseName, databasePassword),
        getAlterUserOnDataTableSpaceQuery(databaseName),
        getAlterUserOnIndexTableSpaceQuery(databaseName),
        getAlterUserOnLOBTableSpaceQuery(databaseName),
        getAlterUserOnUserTableSpaceQuery(databaseName),
        getGrantUserConnectResoureceAndViewPrivilegesQuery(databaseName) };
  }

  @Override
  protected String getDatabaseDeleteQuery(String databaseName) {
    // The name is quoted, so Oracle matches it case-sensitively. CASCADE also drops every object
    // the user owns.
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
      LOGGER.E().errorLog(Logger.T, "Error while fetching Oracle class object.", e);
    }
    // Uses the shared server URL. It logs in as the user named after the database, with the
    // password from the storage details.
    return DriverManager.getConnection(getJdbcConnectionUrl(), databaseName,
        this.getStorageDatabaseDetails().getPassword());
  }

  @Override
  protected boolean executeSqlQuery(String sqlQuery) {
    boolean result = false;
    try {
      // A SQLException is caught and logged here, leaving result false. The outcome is then always
      // logged before it is returned.
      result = executeQuery(sqlQuery);
    } catch (SQLException e) {
      LOGGER.E().errorLog(Logger.T, "Creation of database user failed.", e);
    }
    logExecuteSqlResult(sqlQuery, result);
    return result;
  }

  @Override
  protected void logExecuteSqlResult(String sqlQuery, boolean result) {
    // The messages speak of the create user query whatever sqlQuery holds.
    if (result) {
      LOGGER.I().infoLog(Logger.T, "Successfully executed create user query.");
    } else {
      LOGGER.E().errorLog(Logger.T, "Failed to execute create user query.");
    }
  }

  @Override
  public String getJdbcConnectionUrl() {
    // For example, host db2, port 1521 and instance ORCL give jdbc:oracle:thin:@db2:1521/ORCL.
    return String.format("jdbc:oracle:thin:@%s:%s/%s",
        this.getHostIP(), this.getPort(), this.getStorageDatabaseDetails().getInstanceName());
  }

  private String getCreateUserQuery(String databaseName, String databasePassword) {
    // Both the user name and the password are quoted, so case and special characters are kept as
    // given.
    return String.format("CREATE USER \"%s\" identified by \"%s\"", databaseName, databasePassword);
  }

  private String getAlterUserOnDataTableSpaceQuery(String databaseName) {
    // The tablespace name comes unquoted from the storage details, as do those for index and LOB.
    return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName, this.getStorageDatabaseDetails().getDataTablespace());
  }

  private String getAlterUserOnUserTableSpaceQuery(String databaseName) {
    // The USERS tablespace name is fixed rather than taken from configuration.
    return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON USERS", databaseName);
  }

  private String getAlterUserOnIndexTableSpaceQuery(String databaseName) {
    return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName, this.getStorageDatabaseDetails().getIndexTablespace());
  }

  private String getAlterUserOnLOBTableSpaceQuery(String databaseName) {
    return String.format("ALTER USER \"%s\" QUOTA UNLIMITED ON %s", databaseName, this.getStorageDatabaseDetails().getLobTablespace());
  }

  private String getGrantUserConnectResoureceAndViewPrivilegesQuery(String databaseName) {
    // Grants the CONNECT and RESOURCE roles plus the CREATE VIEW system privilege.
    return String.format("GRANT CONNECT,RESOURCE,CREATE VIEW TO \"%s\"", databaseName);
  }

  @Override
  public String getJdbcUrlWithDatabaseName(String databaseName) {
    //For Oracle, conceptually, we do not use the name of the database while establishing a connection
    return this.getJdbcConnectionUrl();
  }

  @Override
  public String getDatabaseType() {
    return StorageConnectorUtils.StorageDatabaseType.oracle.name();
  }

  @Override
  public Map<String, String> getComponentProperties() {
    // A new map is built on each call with three entries keyed by placeholder name. A HashMap
    // keeps null values if a tablespace is not configured.
    Map<String, String> componentProperties = new HashMap<>();
    componentProperties.put(StorageConnectorUtils.StoragePlaceholder.KONY_STORAGE_DATA_TABLESPACE.name(), this.getStorageDatabaseDetails().getDataTablespace());
    componentProperties.put(StorageConnectorUtils.StoragePlaceholder.KONY_STORAGE_INDEX_TABLESPACE.name(), this.getStorageDatabaseDetails().getIndexTablespace());
    componentProperties.put(StorageConnectorUtils.StoragePlaceholder.KONY_STORAGE_LOB_TABLESPACE.name(), this.getStorageDatabaseDetails().getLobTablespace());
    return componentProperties;
  }

  @Override
  public ArrayList<String> getMissingFields() {
    // Extends the base check with the instance name, which the Oracle URL needs, reported under
    // the key storage_database_instance.
    ArrayList<String> missingFields = super.getMissingFields();
    addIfNull(missingFields, this.getStorageDatabaseDetails().getInstanceName(), "storage_database_instance");
    return missingFields;
  }

  @Override
  protected void logError(String sqlQuery, SQLException e) {
    // Ignores sqlQuery and logs a fixed user-creation message together with the exception.
    LOGGER.E().errorLog(Logger.T, "Creation of database user failed.", e);
  }
}

/*
 * Base for per-vendor database helpers that run administrative SQL against a server. The
 * constructor stores the shared StorageDatabaseDetails and fills in its JDBC URL and driver class
 * from the subclass. createDatabase and deleteDatabase build vendor SQL through abstract query
 * methods and run each statement on a fresh system connection, which is closed afterwards.
 * Subclasses also supply connections, migrations and naming. The base derives storage names from
 * an app id and environment GUID and reports blank credential fields.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DatabaseHelper {

  private static final Logger LOGGER = LogManager.getLogger(DatabaseHelper.class);

  protected StorageDatabaseDetails storageDatabaseDetails = new StorageDatabaseDetails();

  /**
   * Calls the subclass overrides before the subclass constructor body runs, so
   * getJdbcConnectionUrl and getDriver may use only storageDatabaseDetails and not fields of their
   * own class.
   */
  public DatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails) {
    this.storageDatabaseDetails = storageDatabaseDetails;
    this.storageDatabaseDetails.setJdbcURL(this.getJdbcConnectionUrl());
    this.storageDatabaseDetails.setDriverClass(this.getDriver());
  }

  public boolean createDatabase(final String databaseName, final String databasePassword) {
    boolean operationSuccess = true;
    // &= keeps running later statements after a failure; the result is true only if every
    // statement succeeded, and true for an empty array.
    for (final String createDatabaseQuery : getDatabaseCreateQuery(databaseName, databasePassword)) {
      operationSuccess &= executeSqlQuery(createDatabaseQuery);
    }
    return operationSuccess;
  }

  public boolean deleteDatabase(final String databaseName) throws SQLException {
    return executeQuery(getDatabaseDeleteQuery(databaseName));
  }

  public abstract Map<String, String> getComponentProperties();

  public abstract Connection getDatabaseConnection() throws SQLException;

  public String getHostIP() {
    return this.storageDatabaseDetails.getHostname();
  }

  public String getPort() {
    return this.storageDatabaseDetails.getPort();
  }

  public abstract boolean executeDatabaseMigrationScripts(final String scriptLocation, final String[] databaseNames,
      final Map<String,String> componentProperties, final boolean isFailOnMissing) throws SQLException;

  public abstract Connection getSystemDatabaseConnection() throws SQLException;

  /**
   * Close errors are logged and swallowed so a failed close never replaces the query's own outcome
   * or exception.
   */
  private void safeConnectionClose(Connection connection) {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (SQLException e) {
      LOGGER.error("Unable to close the database connection.", e);
    }
  }

  protected abstract String[] getDatabaseCreateQuery(final String databaseName, final String databasePassword);

  protected abstract String getDatabaseDeleteQuery(final String databaseName);

  public abstract String getDriver();

  /**
   * Collects property names whose value is null, empty or whitespace only, in fixed order; an
   * empty list means all four are set.
   */
  public ArrayList<String> getMissingFields() {
    final ArrayList<String> missingFields = new ArrayList<>();
    addIfNull(missingFields, storageDatabaseDetails.getUsername(), "storage_database_username");
    addIfNull(missingFields, storageDatabaseDetails.getPassword(), "storage_database_password");
    addIfNull(missingFields, storageDatabaseDetails.getHostname(), "storage_database_hostname");
    addIfNull(missingFields, storageDatabaseDetails.getPort(), "storage_database_port");
    return missingFields;
  }

  public abstract String getJdbcUrlWithDatabaseName(final String databaseName);

  protected abstract Connection getJdbcConnectionDatabase(final String databaseName) throws SQLException;

  protected abstract String getJdbcConnectionUrl();

  public abstract String getDatabaseType();

  protected boolean executeQuery(final String sqlQuery) throws SQLException {
    Connection connection = null;
    Statement statement = null;
    try {
      connection = getSystemDatabaseConnection();
      statement = connection.createStatement();
      // execute returns true when the statement yields a result set, so success here means an
      // update count or no result; a SELECT would report false.
      return !statement.execute(sqlQuery);
    } finally {
      Closer.closeQuietly(statement);
      safeConnectionClose(connection);
    }
  }

  /**
   * Never throws: an SQLException is logged with the query and counted as failure, and every
   * outcome is then logged again as success or error.
   */
  protected boolean executeSqlQuery(final String sqlQuery) {
    boolean operationSuccess = false;
    try {
      operationSuccess = executeQuery(sqlQuery);
    } catch (SQLException e) {
      logError(sqlQuery, e);
    }
    logExecuteSqlResult(sqlQuery, operationSuccess);
    return operationSuccess;
  }

  protected void addIfNull(final ArrayList<String> missingFields, final String username, final String propertyName) {
    if (StringUtils.isBlank(username)) {
      missingFields.add(propertyName);
    }
  }

  protected void logExecuteSqlResult(final String sqlQuery, final boolean operationSuccess) {
    if (operationSuccess) {
      LOGGER.info("Successfully executed: {}", sqlQuery);
    } else {
      logError(sqlQuery, null);
    }
  }

  protected void logError(final String sqlQuery, final SQLException e) {
    LOGGER.error("Exception occurred while executing query: {}", sqlQuery, e);
  }

  public String getStorageSchemaName(final String appId, final String envGuid) {
    return getStorageDatabaseName(appId, envGuid);
  }

  /**
   * Example: appId "app1" with a blank envguid gives "app1"; otherwise an underscore and the first
   * part of the GUID from StorageConnectorUtils are appended.
   */
  public String getStorageDatabaseName(final String appId, final String envguid){
    final StringBuilder schemaName = new StringBuilder(appId);
    if (StringUtils.isNotBlank(envguid)) {
      schemaName.append("_")
          .append(StorageConnectorUtils.getFirstPartFromEnvGUID(envguid));
    }
    return schemaName.toString();
  }

  public StorageDatabaseDetails getStorageDatabaseDetails() {
    return storageDatabaseDetails;
  }

  /**
   * Changes the JDBC URL on the helper's own details object and returns that same object, so
   * getStorageDatabaseDetails() afterwards sees the database-specific URL.
   */
  public StorageDatabaseDetails getStorageDatabaseDetails(final String appId, final String envguid) {
    StorageDatabaseDetails storageDatabaseDetails = getStorageDatabaseDetails();
    final String databaseName = getStorageDatabaseName(appId,envguid);
    storageDatabaseDetails.setJdbcURL(getJdbcUrlWithDatabaseName(databaseName));
    return storageDatabaseDetails;
  }
}

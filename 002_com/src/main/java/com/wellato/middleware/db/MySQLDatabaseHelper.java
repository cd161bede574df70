package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class MySQLDatabaseHelper extends DatabaseHelper {

  private static final Logger LOGGER = LogManager.getLogger(MySQLDatabaseHelper.class);

  public MySQLDatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails) {
    super(storageDatabaseDetails);
  }

  @Override
  public boolean executeDatabaseMigrationScripts(final String scriptLocation, final String[] databaseNames,
      final Map<String,String> componentProperties, final boolean isFailOnMissing) throws SQLException {
    // Passes the server URL; the target database reaches Flyway only as the first entry of
    // databaseNames.
    return DatabaseMigrationHelper.executeFlywayMigrate(getJdbcConnectionUrl(),
        this.getStorageDatabaseDetails().getUsername(), this.getStorageDatabaseDetails().getPassword(), scriptLocation, databaseNames, componentProperties, isFailOnMissing);
  }

  @Override
  public Connection getDatabaseConnection() throws SQLException {
    try {
      // A missing driver class is only logged; DriverManager then throws its own SQLException if
      // no driver accepts the URL.
      Class.forName(getDriver());
    } catch (ClassNotFoundException e) {
      LOGGER.error("Error while fetching MySQL class object.", e);
    }
    return DriverManager.getConnection(getJdbcConnectionUrl(), this.getStorageDatabaseDetails().getUsername(),
        this.getStorageDatabaseDetails().getPassword());
  }

  @Override
  public Connection getSystemDatabaseConnection() throws SQLException {
    try {
      Class.forName(getDriver());
    } catch (ClassNotFoundException e) {
      LOGGER.error("Error while fetching MySQL class object.", e);
    }
    return DriverManager.getConnection(getJdbcConnectionUrl(), this.getStorageDatabaseDetails().getUsername(),
        this.getStorageDatabaseDetails().getPassword());
  }

  @Override
  protected String[] getDatabaseCreateQuery(final String databaseName, final String databasePassword) {
    // Example: app1 gives CREATE DATABASE IF NOT EXISTS `app1` CHARACTER SET utf8 COLLATE
    // utf8_unicode_ci; the password is unused.
    return new String[]{String.format("CREATE DATABASE IF NOT EXISTS %s CHARACTER SET utf8 COLLATE utf8_unicode_ci",
        quoteIdentifier(databaseName))};
  }

  /**
   * Example: my`db becomes `my``db`.
   */
  private static String quoteIdentifier(final String identifier) {
    // backticks are doubled so the name stays inside the quoted identifier
    return "`" + StringUtils.replace(identifier, "`", "``") + "`";
  }

  @Override
  protected String getDatabaseDeleteQuery(final String databaseName) {
    // Plain DROP without IF EXISTS, so dropping an absent database raises SQLException from
    // executeQuery.
    return String.format("DROP DATABASE %s", quoteIdentifier(databaseName));
  }

  @Override
  public String getDriver() {
    return "com.mysql.jdbc.Driver";
  }

  @Override
  protected Connection getJdbcConnectionDatabase(final String databaseId) throws SQLException {
    try {
      Class.forName(getDriver());
    } catch (ClassNotFoundException e) {
      LOGGER.error("Error while fetching MySQL class object.", e);
    }
    return DriverManager.getConnection(String.format("jdbc:mysql://%s:%s/%s", getHostIP(), getPort(), databaseId),
        this.getStorageDatabaseDetails().getUsername(), this.getStorageDatabaseDetails().getPassword());
  }

  @Override
  public String getJdbcConnectionUrl() {
    return String.format("jdbc:mysql://%s:%s", getHostIP(), getPort());
  }

  @Override
  public String getJdbcUrlWithDatabaseName(final String databaseName) {
    // Returns the server URL without the database name, so getStorageDatabaseDetails(appId,
    // envguid) leaves the URL unchanged for MySQL.
    return getJdbcConnectionUrl();
  }

  @Override
  public String getDatabaseType() {
    return StorageConnectorUtils.StorageDatabaseType.mysql.name();
  }

  @Override
  public Map<String, String> getComponentProperties() {
    // A null map makes doExecute skip setting Flyway placeholders.
    return null;
  }
}

/*
 * SQL Server flavour of DatabaseHelper. URLs are built from host and port, with an optional
 * instance name, a database name (master by default) and integrated security when configured; the
 * system connection uses a bare host-and-port URL. Create and drop statements quote the name
 * inside brackets, and the create is one batch guarded by a lookup in master.dbo.sysdatabases. The
 * storage schema name and the Flyway placeholder both come from the default schema given at
 * construction, not from the app or environment.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.connectors.dataadapter.StorageProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class MSSQLDatabaseHelper extends DatabaseHelper {

  private static final Logger LOGGER = LogManager.getLogger(MSSQLDatabaseHelper.class);
  /**
   * Set after the superclass constructor, so it is still null while that constructor calls
   * getJdbcConnectionUrl and getDriver.
   */
  private String defaultSchema = null;

  public MSSQLDatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails,
      final String schemaName) {
    super(storageDatabaseDetails);
    this.defaultSchema = schemaName;
  }

  @Override
  public boolean executeDatabaseMigrationScripts(final String scriptLocation, final String[] databaseNames,
      final Map<String,String> componentProperties, final boolean isFailOnMissing) throws SQLException {
    // Connects to the first database in the list and passes isFailOnMissing as Flyway's
    // validate-on-migrate flag.
    return DatabaseMigrationHelper.executeFlywayMigrate(getConnectionUrl(databaseNames),
        this.getStorageDatabaseDetails().getUsername(), this.getStorageDatabaseDetails().getPassword(), scriptLocation, databaseNames, componentProperties, isFailOnMissing);
  }

  @Override
  public Connection getDatabaseConnection() throws SQLException {
    try {
      // A missing driver class is only logged; the connection attempt below still runs, and
      // DriverManager throws its own SQLException if no driver accepts the URL.
      Class.forName(getDriver());
    } catch (ClassNotFoundException e) {
      LOGGER.error("Error while fetching MSSQL class object.", e);
    }
    return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
  }

  @Override
  public Connection getSystemDatabaseConnection() throws SQLException {
    try {
      Class.forName(getDriver());
    } catch (ClassNotFoundException e) {
      LOGGER.error("Error while fetching MSSQL class object.", e);
    }
    return DriverManager.getConnection(getConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
  }

  @Override
  protected String[] getDatabaseCreateQuery(final String databaseName, final String databasePassword) {
    // Yields a single statement such as IF NOT EXISTS (SELECT name FROM master.dbo.sysdatabases
    // WHERE name='app1') CREATE DATABASE [app1]; the password is unused.
    return new String[] {String.format(getIfNotExistsQuery(databaseName) + getCreateDatabaseQuery(databaseName))};
  }

  /**
   * Example: a]b becomes [a]]b].
   */
  private String getCreateDatabaseQuery(final String databaseName) {
    // closing brackets are doubled so the name stays inside the delimited identifier
    return String.format(" CREATE DATABASE [%s]", StringUtils.replace(databaseName, "]", "]]"));
  }

  private String getIfNotExistsQuery(final String databaseName) {
    return String.format("IF NOT EXISTS (" + getSelectQuery(databaseName) + ")", databaseName);
  }

  /**
   * Example: o'k becomes WHERE name='o''k'.
   */
  private String getSelectQuery(final String databaseName) {
    // single quotes are doubled so the name stays inside the string literal
    return String.format("SELECT name FROM master.dbo.sysdatabases WHERE name='%s'",
        StringUtils.replace(databaseName, "'", "''"));
  }

  @Override
  protected String getDatabaseDeleteQuery(final String databaseName) {
    // closing brackets are doubled so the name stays inside the delimited identifier
    return String.format("DROP DATABASE [%s]", StringUtils.replace(databaseName, "]", "]]"));
  }

  @Override
  public String getDriver() {
    return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  }

  @Override
  protected Connection getJdbcConnectionDatabase(final String databaseId) throws SQLException {
    try {
      Class.forName(getDriver());
    } catch (ClassNotFoundException e) {
      LOGGER.error("Error while fetching MSSQL class object.", e);
    }
    // Same connection recipe as getDatabaseConnection, but for the given database name.
    return DriverManager.getConnection(getDatabaseConnectionUrl(databaseId), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
  }

  @Override
  protected String getJdbcConnectionUrl() {
    return getDatabaseConnectionUrl("master");
  }

  private String getDatabaseConnectionUrl(final String databaseName) {
    String connectionURL = String.format("jdbc:sqlserver://%s:%s;" + (StringUtils.isEmpty(storageDatabaseDetails.getInstanceName())
        ? "" : "instanceName=" + storageDatabaseDetails.getInstanceName() + ";") + "databaseName=%s",
        getHostIP(), getPort(), databaseName);

    return updateURLIfWindowsAuthenticated(connectionURL);
  }

  private String updateURLIfWindowsAuthenticated(String connectionURL) {
    // Read on every URL build, so a config change applies to later connections; the cast requires
    // a stored Boolean.
    boolean isWindowsAuth = (boolean) StorageProperties.IS_WINDOWS_AUTH.getFromConfig();

    if(isWindowsAuth) {
      connectionURL = connectionURL.concat(";integratedSecurity=true");
    }
    return connectionURL;
  }

  /**
   * Host and port only, with no instance or database name, for statements run by executeQuery in
   * the base class.
   */
  private String getConnectionUrl() {
    String connectionURL = String.format("jdbc:sqlserver://%s:%s", getHostIP(), getPort());
    return updateURLIfWindowsAuthenticated(connectionURL);
  }

  private String getConnectionUrl(final String[] databaseNames) {
    return getDatabaseConnectionUrl(databaseNames[0]);
  }

  @Override
  public String getJdbcUrlWithDatabaseName(final String databaseName) {
    return getDatabaseConnectionUrl(databaseName);
  }

  @Override
  public String getDatabaseType() {
    return StorageConnectorUtils.StorageDatabaseType.sqlserver.name();
  }

  /**
   * Ignores both arguments and returns the schema passed to the constructor, possibly null.
   */
  @Override
  public String getStorageSchemaName(final String appId, final String envGuid) {
    return this.defaultSchema;
  }

  @Override
  public Map<String,String> getComponentProperties() {
    Map<String, String> componentProperties = new HashMap<>();
    // The map has one entry, keyed by the placeholder enum name; doExecute sets such maps as
    // Flyway placeholders.
    componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_SQLSERVER_DEFAULT_SCHEMA.name(), defaultSchema);
    return componentProperties;
  }
}

/*
 * Supplies the SQL Server variant of DatabaseHelper. It builds sqlserver JDBC URLs, opens
 * connections through DriverManager, and emits a guarded CREATE DATABASE and a DROP DATABASE with
 * the name escaped. Three URL forms exist: host and port alone for the system connection,
 * databaseName=master for the base URL and getDatabaseConnection, and a named database for
 * migrations and per-app details. Each form gets integratedSecurity=true appended when the
 * Windows-authentication flag is set. Schema lookups return the configured default schema, not a
 * name derived from the application.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class MSSQLDatabaseHelper extends DatabaseHelper {
	
	private static final Logger LOGGER = Logger.getLogger(MSSQLDatabaseHelper.class);
	
	/**
	 * Assigned only after the base constructor returns, so it is still null while that constructor
	 * calls getJdbcConnectionUrl and getDriver.
	 */
	private String defaultSchema = null;
	
    public MSSQLDatabaseHelper(StorageDatabaseDetails storageDatabaseDetails, String schemaName) {
		super(storageDatabaseDetails);
		defaultSchema = schemaName;
	}

	@Override
	public boolean executeDatabaseMigrationScripts(String scriptLocation, String[] databaseNames, Map<String, String> componentProperties, boolean validateOnMigrate) 
			throws SQLException {
		return DatabaseMigrationHelper.executeFlywayMigrate(getConnectionUrl(databaseNames), storageDatabaseDetails.getUsername(),
				storageDatabaseDetails.getPassword(), scriptLocation, databaseNames, componentProperties, validateOnMigrate);
	}

	@Override
	public Connection getDatabaseConnection() throws SQLException {
		
		// A missing driver class is only logged; DriverManager.getConnection then reports the
		// failure as an SQLException.
		try	{
			Class.forName(getDriver());
		}catch(ClassNotFoundException exp)
		{
			LOGGER.error("Error while fetching MSSQL class object.",exp);
			
		}
		return DriverManager.getConnection(getJdbcConnectionUrl(), storageDatabaseDetails.getUsername(), storageDatabaseDetails.getPassword());
	}
	
	@Override
	public Connection getSystemDatabaseConnection() throws SQLException {
		
		try {
			Class.forName(getDriver());
		}catch(ClassNotFoundException exp)
		{
			LOGGER.error("Error while fetching MSSQL class object.",exp);
			
		}
		
		// This URL names no database, so the base class's createDatabase and deleteDatabase run
		// their statements through this connection.
		return DriverManager.getConnection(getConnectionUrl(), storageDatabaseDetails.getUsername(), storageDatabaseDetails.getPassword());
	}
	
	@Override
	protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword)
	{
		// For the name a'b]c this yields IF NOT EXISTS (SELECT name FROM master.dbo.sysdatabases
		// WHERE name='a''b]c') CREATE DATABASE [a'b]]c] as one statement, so createDatabase runs
		// exactly one query.
		return new String[] { String.format(getIfNotExistsQuery(databaseName) + getCreateDatabaseQuery(databaseName)) };
	}
	
    private String getCreateDatabaseQuery(String databaseName) {
        // Escape the closing bracket inside the bracketed identifier
        return String.format(" CREATE DATABASE [%s]", StringUtils.replace(databaseName, "]", "]]"));
    }
    
    private String getIfNotExistsQuery(String databaseName) {
        return String.format("IF NOT EXISTS (" + getSelectQuery(databaseName) + ")", databaseName);
    }

    private String getSelectQuery(String databaseName) {
        // Escape single quotes inside the string literal
        return String.format("SELECT name FROM master.dbo.sysdatabases WHERE name='%s'",
                StringUtils.replace(databaseName, "'", "''"));
    }
	
	/**
	 * There is no existence check here, unlike creation, so dropping a database that does not
	 * exist surfaces from deleteDatabase as an SQLException.
	 */
	@Override
	protected String getDatabaseDeleteQuery(String databaseName)
	{
		// Escape the closing bracket inside the bracketed identifier
		return new StringBuilder("DROP DATABASE [")
				.append(StringUtils.replace(databaseName, "]", "]]"))
				.append("]")
				.toString();
	}
	

	@Override
	public String getDriver() {
		return("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	}

	@Override
	protected Connection getJdbcConnectionDatabase(String databaseName) throws SQLException {
		try	{
			Class.forName(getDriver());
		}catch(ClassNotFoundException exp)
		{
			LOGGER.error("Error while fetching MSSQL class object.",exp);
			
		}
		return(DriverManager.getConnection(getDatabaseConnectionUrl(databaseName), storageDatabaseDetails.getUsername(),
				storageDatabaseDetails.getPassword()));
	}

	@Override
	protected String getJdbcConnectionUrl() {
		return(getDatabaseConnectionUrl("master"));
	}
	
	public String getDatabaseConnectionUrl(String databaseName) {
		final String connectionURL = 
			//Instance name parameter is only added when an instance name is configured
			String.format("jdbc:sqlserver://%s:%s;" + (StringUtils.isEmpty(storageDatabaseDetails.getInstanceName())?
						"":
						"instanceName=" + storageDatabaseDetails.getInstanceName() + ";") + "databaseName=%s",
						getHostIP(), getPort(), databaseName);
		return updateURLIfWindowsAuthenticated(connectionURL);
	}

    

	private String updateURLIfWindowsAuthenticated(final String connectionURL) {
		// The flag defaults to false, so the URL is left unchanged when the property is absent.
		return (ConfigUtility.getBoolean(StorageConnectorUtils.StorageConfigurationEnum.KONY_SERVER_IS_WINDOWS_AUTHENTICATION_ENABLED.name(),
				false))? connectionURL.concat(";integratedSecurity=true"): connectionURL;
	}

    private String getConnectionUrl() {
    	final String connectionURL = String.format("jdbc:sqlserver://%s:%s", getHostIP(), getPort());
    	return updateURLIfWindowsAuthenticated(connectionURL);
    }

	private String getConnectionUrl(String[] databaseNames) {
		// Only the first name is used, so databaseNames must hold at least one entry.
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
	public String getStorageSchemaName(String appId, String envGuid) {
		// Both arguments are ignored; the result is the schema passed to the constructor, which
		// may be null.
		return defaultSchema;
	}

	@Override
	public Map<String, String> getComponentProperties() {
		
		Map<String, String> componentProperties = new HashMap<>();
		// The map holds a single entry, the default schema under the
		// KONY_STORAGE_SQLSERVER_DEFAULT_SCHEMA placeholder key, and its value may be null.
		componentProperties.put(StorageConnectorUtils.StoragePlaceHoldersEnum.KONY_STORAGE_SQLSERVER_DEFAULT_SCHEMA.name(), defaultSchema);
		return componentProperties;
	}
}

/*
 * Defines the shared base for the database-type helpers. Subclasses supply the driver class, URLs,
 * connections and the create and drop SQL. This class runs that SQL, checks the required
 * credentials and derives per-application database names. The constructor stores the details it is
 * given and writes the subclass's base JDBC URL and driver into them, so the helper and its caller
 * share one mutable details object. Each statement runs on its own system connection through
 * executeQuery, and executeSqlQuery turns SQL errors into a logged false result.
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
import org.apache.log4j.Logger;

public abstract class DatabaseHelper {

	private static final Logger LOGGER = Logger.getLogger(DatabaseHelper.class);
	
	// Initialize the storageDatabaseDetails object so that it is never null
	protected StorageDatabaseDetails storageDatabaseDetails = new StorageDatabaseDetails();

	/**
	 * getJdbcConnectionUrl and getDriver are overrides called while this constructor runs, before
	 * any subclass field is assigned, so those overrides may rely only on storageDatabaseDetails
	 * and constants.
	 */
	public DatabaseHelper(StorageDatabaseDetails storageDatabaseDetails) {
		this.storageDatabaseDetails = storageDatabaseDetails;
		this.storageDatabaseDetails.setJdbcURL(getJdbcConnectionUrl());
		this.storageDatabaseDetails.setDriverClass(getDriver());
	}

	public boolean createDatabase(String databaseName, String databasePassword) {
		boolean createDatabase = true;
		
		// The &= operator does not short-circuit, so every returned statement runs even after an
		// earlier one fails; the result is true only when all succeed, and an empty array yields
		// true.
		for(String executeQuery:getDatabaseCreateQuery(databaseName, databasePassword))
		{
			createDatabase &= executeSqlQuery(executeQuery);
		}
		
		return createDatabase;
	}

	public boolean deleteDatabase(String databaseName) throws SQLException {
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

	public void loadDriver() throws Exception {
		try { 
			Class.forName(getDriver());
		} catch (ClassNotFoundException e) {
			throw e;
		}
	}
	
	public abstract boolean executeDatabaseMigrationScripts(String scriptLocation, String[] databaseNames, Map<String, String> componentProperties, boolean validateOnMigrate) throws SQLException;
	
	public abstract Connection getSystemDatabaseConnection() throws SQLException;

	public void safeConnectionClose(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				LOGGER.error("Unable to close the database connection.", e);
			}
		}
	}

	protected abstract String[] getDatabaseCreateQuery(String databaseName, String databasePassword);

	protected abstract String getDatabaseDeleteQuery(String databaseName);

	public abstract String getDriver();

	/**
	 * Names are reported in a fixed order (username, password, hostname, port), and an empty list
	 * means all four are non-blank.
	 */
	public ArrayList<String> getMissingFields() {
		ArrayList<String> missingFields = new ArrayList<>();
		addIfNull(missingFields, storageDatabaseDetails.getUsername(), "storage_database_username");
		addIfNull(missingFields, storageDatabaseDetails.getPassword(), "storage_database_password");
		addIfNull(missingFields, storageDatabaseDetails.getHostname(), "storage_database_hostname");
		addIfNull(missingFields, storageDatabaseDetails.getPort(), "storage_database_port");

		return missingFields;
	}
	
	public abstract String getJdbcUrlWithDatabaseName(String databaseName);	

	protected abstract Connection getJdbcConnectionDatabase(String databaseName) throws SQLException;

	protected abstract String getJdbcConnectionUrl();

	public abstract String getDatabaseType();
	
	/**
	 * Each call opens and closes its own system connection, so successive statements do not share
	 * a connection or transaction; the finally block closes the statement before the connection.
	 */
	protected boolean executeQuery(String sqlQuery) throws SQLException {
		Connection connection = null;
		Statement statement = null;

		try {
			connection = getSystemDatabaseConnection();
			statement = connection.createStatement();
			//Statement.execute returns false if object is update count or there are no result else returns true
			//As per interface Statement.execute returns boolean. True result returned indicates ResultSet object is returned and vice-versa
			return !statement.execute(sqlQuery);
		} finally {
			Closer.closeQuietly(statement);
			safeConnectionClose(connection);
		}
	}
	
	/**
	 * Never throws: an SQLException is logged and leaves the result false, so callers get the same
	 * false for a failed statement as for one that returns a result set.
	 */
	protected boolean executeSqlQuery(String sqlQuery) {
		boolean result = false;
		try {
			result = executeQuery(sqlQuery);
		} catch (SQLException e) {
			logError(sqlQuery, e);
		}
		logExecuteSqlResult(sqlQuery, result);
		return result;
	}

	protected void addIfNull(ArrayList<String> missingFields, String value, String propertyName ) {
		// isBlank treats null, empty and whitespace-only values alike as missing.
		if (StringUtils.isBlank(value))
		{
			missingFields.add(propertyName);
		}
	}

	protected void logExecuteSqlResult(String sqlQuery, boolean result) {
		if (result) {
			LOGGER.info(new StringBuilder("Successfully executed: ").append(sqlQuery).toString());
		} else {
			logError(sqlQuery, null);
		}
	}

	protected void logError(String sqlQuery, SQLException e) {
		LOGGER.error(new StringBuilder("Exception occurred while executing query: ").append(sqlQuery).toString(), e);
	}

	public String getStorageSchemaName(String appId, String envGuid) {
		return getStorageDatabaseName(appId, envGuid);
	}

	/**
	 * For example, appId "orders" with a null or blank envguid gives "orders"; otherwise an
	 * underscore and the part returned by StorageConnectorUtils.getFirstPartFromEnvGUID are
	 * appended.
	 */
	public String getStorageDatabaseName(String appId, String envguid) {
		StringBuilder schemaName = new StringBuilder(appId);
		if (!StringUtils.isBlank(envguid)) {
			schemaName.append("_").append(StorageConnectorUtils.getFirstPartFromEnvGUID(envguid));
		}

		return schemaName.toString();
	}
	
	public StorageDatabaseDetails getStorageDatabaseDetails() {
		return storageDatabaseDetails;
	}

	/**
	 * Rewrites the JDBC URL on the same details instance this helper holds, replacing the base URL
	 * set in the constructor, so later callers of getStorageDatabaseDetails() see the
	 * database-specific URL.
	 */
	public StorageDatabaseDetails getStorageDatabaseDetails(String appId, String envGuid) {
		StorageDatabaseDetails storageDatabaseDetails = getStorageDatabaseDetails();
		
		String databaseName = getStorageDatabaseName(appId, envGuid);
		storageDatabaseDetails.setJdbcURL(getJdbcUrlWithDatabaseName(databaseName));
		
		return storageDatabaseDetails;
	}
}

/*
 * Builds the DatabaseHelper subclass that matches a storage database type, from either explicit
 * connection arguments or configuration. Every path ends in the private createDatabaseHelper,
 * which picks the MySQL, MariaDB, SQL Server or Oracle helper by a case-insensitive type match and
 * throws IllegalArgumentException for any other type. Connection timeouts are given in seconds and
 * stored in the details in milliseconds. When Amazon S3 support is enabled, the configuration path
 * always uses MySQL with the RDS settings; otherwise it reads the generic storage properties.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils.StorageConfigurationEnum;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public final class DatabaseHelperFactory {

	// Connections reserved for the admin database, subtracted from the per-node storage pool
	private static final int ADMIN_DB_USED_CONNECTIONS = 10;
	/**
	 * The cloud default also serves as the fallback whenever the computed per-node pool would be
	 * zero or negative; the timeout default is in seconds.
	 */
	private static final int STORAGE_DEFAULT_MAX_CONNECTIONS = 10;
	private static final int STORAGE_DEFAULT_MAX_CONNECTIONS_CLOUD = 5;
	private static final long STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC = 30;

	/**
	 * Applies the non-cloud defaults: a pool of 10 connections and a 30-second timeout.
	 */
	public static DatabaseHelper createDatabaseHelper(String databaseType, String hostname, String port,
			String username, String password, String dbinstance, String defaultSchemaName) {
		return createDatabaseHelper(databaseType, hostname, port, username, password, dbinstance, defaultSchemaName,
				STORAGE_DEFAULT_MAX_CONNECTIONS, STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC);
	}

	public static DatabaseHelper createDatabaseHelper(String databaseType, String hostname, String port,
			String username, String password, String dbinstance, String defaultSchemaName, int maxConnections,
			long connectionTimeout) {
		StorageDatabaseDetails storageDatabaseDetails = new StorageDatabaseDetails();
		storageDatabaseDetails.setDatabaseType(databaseType);
		storageDatabaseDetails.setHostname(hostname);
		storageDatabaseDetails.setInstanceName(dbinstance);
		storageDatabaseDetails.setPassword(password);
		storageDatabaseDetails.setPort(port);
		storageDatabaseDetails.setUsername(username);
		storageDatabaseDetails.setMaxConnections(maxConnections);
		// The details hold the timeout in milliseconds, so an argument of 30 becomes 30000.
		storageDatabaseDetails.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeout));

		return createDatabaseHelper(storageDatabaseDetails, defaultSchemaName);
	}

	public static StorageDatabaseDetails populateStorageDatabaseDetails() {
		long connectionTimeout = STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC;
		StorageDatabaseDetails storageDatabaseDetails = new StorageDatabaseDetails();
		int maxConnections;
		// This branch fixes the type to mysql and leaves the instance name and tablespaces unset;
		// it takes the password as configured, while the other branch decrypts it.
		if (MiddlewareUtils.isAmazonS3Support()) {
			storageDatabaseDetails.setDatabaseType("mysql");
			storageDatabaseDetails.setHostname(ConfigUtility.getProperty(S3Config.RDS_HOSTNAME.name()));
			storageDatabaseDetails.setPort(ConfigUtility.getProperty(S3Config.RDS_PORT.name()));
			storageDatabaseDetails.setUsername(ConfigUtility.getProperty(S3Config.JDBC_DEVICEDB_USER.name()));
			storageDatabaseDetails.setPassword(ConfigUtility.getProperty(S3Config.JDBC_DEVICEDB_PASSWORD.name()));

			String maxActiveValue = ConfigUtility.getProperty(S3Config.MAX_ACTIVE_DBC.name());
			maxConnections = STORAGE_DEFAULT_MAX_CONNECTIONS_CLOUD;
			// Split the configured maximum across the nodes, minus the connections
			// reserved for the admin database
			if (NumberUtils.isNumber(maxActiveValue)) {
				// Worked example: MAX_ACTIVE_DBC "100" on 3 nodes gives 100 / 3 = 33 by integer
				// division, then 33 - 10 = 23 per node; "40" on 4 nodes gives 10 - 10 = 0, which
				// falls back to 5. A missing or non-numeric value keeps 5.
				maxConnections = (Integer.parseInt(maxActiveValue)
						/ (EnvironmentFactory.getEnvironment().getNumberOfNodes()));
				maxConnections = maxConnections - (ADMIN_DB_USED_CONNECTIONS);
				if (maxConnections <= 0) {
					maxConnections = STORAGE_DEFAULT_MAX_CONNECTIONS_CLOUD;
				}
			}
			String connTimeoutValue = ConfigUtility.getProperty(S3Config.RDS_CONNECTION_TIMEOUT.name());
			if (NumberUtils.isNumber(connTimeoutValue)) {
				// RDS_CONNECTION_TIMEOUT is read as seconds, like the default, because it is
				// converted to milliseconds below.
				connectionTimeout = Long.parseLong(connTimeoutValue);
			}

		} else {
			storageDatabaseDetails.setDatabaseType(ConfigUtility.getProperty(StorageConfigurationEnum.storage_database_type.name()));
			storageDatabaseDetails.setHostname(ConfigUtility.getProperty(StorageConfigurationEnum.storage_database_hostname.name()));
			storageDatabaseDetails.setPort(ConfigUtility.getProperty(StorageConfigurationEnum.storage_database_port.name()));
			storageDatabaseDetails.setUsername(ConfigUtility.getProperty(StorageConfigurationEnum.storage_database_username.name()));
			storageDatabaseDetails.setPassword((EncryptDecryptText.decryptText(ConfigUtility.getProperty(StorageConfigurationEnum.storage_database_password.name()))));
			storageDatabaseDetails.setInstanceName(ConfigUtility.getProperty(StorageConfigurationEnum.storage_database_instance.name()));
			storageDatabaseDetails.setDataTablespace(ConfigUtility.getProperty(StorageConfigurationEnum.storage_data_tablespace.name()));
			storageDatabaseDetails.setIndexTablespace(ConfigUtility.getProperty(StorageConfigurationEnum.storage_index_tablespace.name()));
			storageDatabaseDetails.setLobTablespace(ConfigUtility.getProperty(StorageConfigurationEnum.storage_lob_tablespace.name()));

			// The default is passed as the string "10", so a missing property parses to the
			// standard pool size.
			maxConnections = Integer.parseInt(ConfigUtility.getProperty(
					StorageConfigurationEnum.storage_database_max_connections.name(), STORAGE_DEFAULT_MAX_CONNECTIONS + StringUtils.EMPTY));
			connectionTimeout = ConfigUtility.getLongProperty(
					StorageConfigurationEnum.storage_database_connection_timeout_sec.name(),
					STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC);
		}
		storageDatabaseDetails.setMaxConnections(maxConnections);			
		storageDatabaseDetails.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeout));
		return storageDatabaseDetails;
	}

	/**
	 * Reads every connection setting from configuration; the overload below adds the SQL Server
	 * default schema.
	 */
	public static DatabaseHelper createDatabaseHelper() {
		StorageDatabaseDetails storageDatabaseDetails = populateStorageDatabaseDetails();
		return createDatabaseHelper(storageDatabaseDetails);
	}

	public static DatabaseHelper createDatabaseHelper(StorageDatabaseDetails storageDatabaseDetails) {
		// The schema property is read for every database type, but only the SQL Server helper
		// keeps it.
		String defaultSchema = ConfigUtility.getProperty(StorageConfigurationEnum.storage_sqlserver_default_schema.name());
		return createDatabaseHelper(storageDatabaseDetails, defaultSchema);
	}

	private static DatabaseHelper createDatabaseHelper(StorageDatabaseDetails storageDatabaseDetails,
			String defaultSchemaName) {
		String dbType = storageDatabaseDetails.getDatabaseType();
		if ("mysql".equalsIgnoreCase(dbType)) {
			return (new MySQLDatabaseHelper(storageDatabaseDetails));
		} else if ("mariadb".equalsIgnoreCase(dbType)) {
			return (new MariaDatabaseHelper(storageDatabaseDetails));
		} else if ("sqlserver".equalsIgnoreCase(dbType)) {
			return (new MSSQLDatabaseHelper(storageDatabaseDetails, defaultSchemaName));
		} else if ("oracle".equalsIgnoreCase(dbType)) {
			return (new OracleDatabaseHelper(storageDatabaseDetails));
		}

		throw new IllegalArgumentException("configured database type not supported for storage service");
	}

	/**
	 * Must accept the same four type names as the private createDatabaseHelper, so a type added
	 * there has to be added here as well.
	 */
	public static boolean isSupportedDatabase(String dbType) {
		return "mysql".equalsIgnoreCase(dbType)
				|| "mariadb".equalsIgnoreCase(dbType)
				|| "sqlserver".equalsIgnoreCase(dbType)
				|| "oracle".equalsIgnoreCase(dbType);
	}

	private DatabaseHelperFactory() {
	}
}

/*
 * Builds the matching DatabaseHelper subclass from connection settings, which are either passed in
 * directly or read from the running environment. Every public path fills a StorageDatabaseDetails,
 * converts the timeout from seconds to milliseconds, and ends in the private
 * createDatabaseHelper(details, schema), which picks the helper by database type. The no-argument
 * path reads RDS settings when cloud support is on and the storage_* configuration properties
 * otherwise. In the cloud case it also derives the connection pool size per node.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.NumberUtils;

public final class DatabaseHelperFactory {

    /**
     * Connections reserved for admin use. The seven-argument overload uses this as the pool size,
     * and the cloud path subtracts it from each node's share.
     */
    private static final int ADMIN_DB_USED_CONNECTIONS = 10;
    /**
     * Default on-premise pool size, handed to ConfigUtility as a string default when
     * storage_database_max_connections is unset.
     */
    private static final int STORAGE_DEFAULT_MAX_CONNECTIONS = 10;
    /**
     * Cloud pool size used when MAX_ACTIVE_DBC is not numeric, or when the per-node share minus
     * admin connections is zero or negative.
     */
    private static final int STORAGE_DEFAULT_MAX_CONNECTIONS_CLOUD = 5;

    /**
     * Timeout in seconds; every path converts it to milliseconds before storing it.
     */
    private static final long STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC = 30;

    /**
     * Creates a helper limited to the admin connection count and the default connection timeout.
     */
    public static DatabaseHelper createDatabaseHelper(String databaseType, String hostname, String port, String username, String password, String dbinstance,
            String defaultSchemaName) {
        return createDatabaseHelper(databaseType, hostname, port, username, password, dbinstance, defaultSchemaName, ADMIN_DB_USED_CONNECTIONS,
                STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC);
    }

    /**
     * Callers pass connectionTimeout in seconds. No data, index or LOB tablespace is set on this
     * path.
     */
    public static DatabaseHelper createDatabaseHelper(String databaseType, String hostname, String port, String username, String password, String dbinstance,
            String defaultSchemaName, int maxConnections, long connectionTimeout) {

        StorageDatabaseDetails storageDatabaseDetails = new StorageDatabaseDetails();
        storageDatabaseDetails.setDatabaseType(databaseType);
        storageDatabaseDetails.setHostname(hostname);
        storageDatabaseDetails.setInstanceName(dbinstance);
        storageDatabaseDetails.setPassword(password);
        storageDatabaseDetails.setPort(port);
        storageDatabaseDetails.setUsername(username);
        storageDatabaseDetails.setMaxConnections(maxConnections);
        // For example, 30 seconds is stored as 30000 ms.
        storageDatabaseDetails.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeout));

        return createDatabaseHelper(storageDatabaseDetails, defaultSchemaName);
    }

    /**
     * Reads all settings from the running environment. The cloud branch sets the type to mysql, so
     * it always yields a MySQL helper.
     */
    public static DatabaseHelper createDatabaseHelper() {
        final StorageDatabaseDetails storageDatabaseDetails = new StorageDatabaseDetails();

        final int maxConnections;
        long connectionTimeout = STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC;

        // Cloud settings come from the RDS config values; no instance name or tablespaces are set
        // in this branch.
        if (MiddlewareValidationListener.isCloudSupport()) {
            storageDatabaseDetails.setDatabaseType(StorageConnectorUtils.StorageDatabaseType.mysql.name());
            storageDatabaseDetails.setHostname(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.RDS_HOSTNAME.getConfigValue());
            storageDatabaseDetails.setPort(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.RDS_PORT.getConfigValue());
            storageDatabaseDetails.setUsername(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.getConfigValue());
            storageDatabaseDetails.setPassword(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.getConfigValue());

            final String maxActiveValue = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.MAX_ACTIVE_DBC.getConfigValue();
            int tempConnections = STORAGE_DEFAULT_MAX_CONNECTIONS_CLOUD;
            // Worked example: MAX_ACTIVE_DBC 100 over 4 nodes gives 25, and subtracting 10 admin
            // connections leaves 15. With 40 over 4 nodes the result is 0, so the default of 5 is
            // used instead. A non-numeric value skips the calculation and keeps 5.
            if (NumberUtils.isNumber(maxActiveValue)) {
                tempConnections = (Integer.parseInt(maxActiveValue) / EnvironmentFactory.getEnvironment().getNumberOfNodes());
                tempConnections = tempConnections - ADMIN_DB_USED_CONNECTIONS;
                if (tempConnections <= 0) {
                    tempConnections = STORAGE_DEFAULT_MAX_CONNECTIONS_CLOUD;
                }
            }

            final String connTimeoutValue = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.RDS_CONNECTION_TIMEOUT.getConfigValue();
            // RDS_CONNECTION_TIMEOUT is read as seconds. A non-numeric value keeps the 30 second
            // default.
            if (NumberUtils.isNumber(connTimeoutValue)) {
                connectionTimeout = Long.parseLong(connTimeoutValue);
            }

            maxConnections = tempConnections;

        } else {
            storageDatabaseDetails.setDatabaseType(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_database_type.name()));
            storageDatabaseDetails.setHostname(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_database_hostname.name()));
            storageDatabaseDetails.setPort(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_database_port.name()));
            storageDatabaseDetails.setUsername(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_database_username.name()));
            // The password property is stored encrypted and is decrypted here before use.
            storageDatabaseDetails.setPassword(EncryptDecryptText.decryptText(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_database_password.name())));
            storageDatabaseDetails.setInstanceName(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_database_instance.name()));
            storageDatabaseDetails.setDataTablespace(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_data_tablespace.name()));
            storageDatabaseDetails.setIndexTablespace(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_index_tablespace.name()));
            storageDatabaseDetails.setLobTablespace(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_lob_tablespace.name()));
            // A value that Integer.parseInt cannot read throws NumberFormatException out of this
            // method.
            maxConnections = Integer.parseInt(ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_database_max_connections.name(), "" + STORAGE_DEFAULT_MAX_CONNECTIONS));
            connectionTimeout = ConfigUtility.getLongProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_database_connection_timeout_sec.name(),
                    STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC);
        }

        storageDatabaseDetails.setMaxConnections(maxConnections);
        storageDatabaseDetails.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeout));

        // Read in both branches, but only the SQL Server helper uses it.
        final String defaultSchema = ConfigUtility.getProperty(StorageConnectorUtils.StorageConfigurationEnum.storage_sqlserver_default_schema.name());
        return createDatabaseHelper(storageDatabaseDetails, defaultSchema);
    }

    private static DatabaseHelper createDatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails, final String defaultSchemaName) {
        final String dbType = storageDatabaseDetails.getDatabaseType();
        // Type names match case-insensitively, so MySQL and mysql both select the MySQL helper.
        // Any other type, including null, throws IllegalArgumentException.
        if (StorageConnectorUtils.StorageDatabaseType.mysql.name().equalsIgnoreCase(dbType)) {
            return new MySQLDatabaseHelper(storageDatabaseDetails);
        } else if (StorageConnectorUtils.StorageDatabaseType.sqlserver.name().equalsIgnoreCase(dbType)) {
            return new MSSQLDatabaseHelper(storageDatabaseDetails, defaultSchemaName);
        } else if (StorageConnectorUtils.StorageDatabaseType.oracle.name().equalsIgnoreCase(dbType)) {
            return new OracleDatabaseHelper(storageDatabaseDetails);
        } else {
            throw new IllegalArgumentException("configured database type not supported for storage service");
        }
    }

    private DatabaseHelperFactory() {
        // prevent instantiation
    }
}

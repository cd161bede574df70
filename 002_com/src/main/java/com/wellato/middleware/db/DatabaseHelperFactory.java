/*
 * Builds DatabaseHelper objects for the storage service, either from connection values passed by
 * the caller or from configuration. Reading from configuration takes one of two paths. With Amazon
 * S3 support on, it builds a MySQL setup from RDS properties and divides a connection cap across
 * nodes. Otherwise it reads generic storage properties, including tablespaces and an encrypted
 * password. Every public creation path ends in one private dispatcher that picks the helper class
 * from the database type name and rejects unknown types. Timeouts come in as seconds and are
 * stored as milliseconds.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.connectors.dataadapter.StorageProperties;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.NumberUtils;

public final class DatabaseHelperFactory {

  private DatabaseHelperFactory() {
  }
  
  /**
   * Connections held back on each node for admin use; they are subtracted from the node's share of
   * the configured maximum.
   */
  private static final int ADMIN_DB_USED_CONNECTIONS = 10;

  /**
   * The connectionTimeout argument is in seconds. Tablespaces are never set on this path, and only
   * the sqlserver helper receives defaultSchemaName.
   */
  public static DatabaseHelper createDatabaseHelper(final String databaseType, final String hostname,
      final String port, final String username, final String password, final String dbinstance, final String defaultSchemaName,
      int maxConnections, long connectionTimeout) {
    final StorageDatabaseDetails storageDatabaseDetails = new StorageDatabaseDetails();
    storageDatabaseDetails.setDatabaseType(databaseType);
    storageDatabaseDetails.setHostname(hostname);
    storageDatabaseDetails.setInstanceName(dbinstance);
    storageDatabaseDetails.setPassword(password);
    storageDatabaseDetails.setPort(port);
    storageDatabaseDetails.setUsername(username);
    storageDatabaseDetails.setMaxConnections(maxConnections);
    storageDatabaseDetails.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeout));
    return createDatabaseHelper(storageDatabaseDetails, defaultSchemaName);
  }

  public static StorageDatabaseDetails populateStorageDatabaseDetails() {
    int maxConnections;
    // The S3 branch keeps this 30-second default when its timeout property is not numeric; the
    // other branch always overwrites it.
    long connectionTimeout = 30L;
    final StorageDatabaseDetails storageDatabaseDetails = new StorageDatabaseDetails();
    if (MiddlewareUtils.isAmazonS3Support()) {
      storageDatabaseDetails.setDatabaseType("mysql");
      storageDatabaseDetails.setHostname(ConfigUtility.getProperty(S3Config.RDS_HOSTNAME.name()));
      storageDatabaseDetails.setPort(ConfigUtility.getProperty(S3Config.RDS_PORT.name()));
      storageDatabaseDetails.setUsername(ConfigUtility.getProperty(S3Config.JDBC_DEVICEDB_USER.name()));
      storageDatabaseDetails.setPassword(ConfigUtility.getProperty(S3Config.JDBC_DEVICEDB_PASSWORD.name()));

      String maxActiveValue = ConfigUtility.getProperty(S3Config.MAX_ACTIVE_DBC.name());
  	  // This fallback of 5 is kept when MAX_ACTIVE_DBC is not numeric.
  	  maxConnections = 5;
      if (NumberUtils.isNumber(maxActiveValue)) {
    	  int maxActive = Integer.parseInt(maxActiveValue);
    	  // Integer division gives each node a share. For example, 100 across 4 nodes gives 25,
    	  // and subtracting 10 leaves 15. With 40 across 4 nodes, the result 10 - 10 = 0 falls
    	  // back to 5. A node count of zero throws ArithmeticException.
    	  maxConnections = maxActive/EnvironmentFactory.getEnvironment().getNumberOfNodes();
    	  maxConnections = maxConnections - ADMIN_DB_USED_CONNECTIONS;
    	  if(maxConnections <=0) {
    		  maxConnections = 5;
    	  }
      }
      
      String connTimeoutValue = ConfigUtility.getProperty(S3Config.RDS_CONNECTION_TIMEOUT.name());
      if (NumberUtils.isNumber(connTimeoutValue)) {
    	  connectionTimeout = Long.parseLong(connTimeoutValue);
      }
    } else {
      storageDatabaseDetails.setDatabaseType(StorageProperties.DB_TYPE.getFromConfig());
      storageDatabaseDetails.setHostname(StorageProperties.DB_HOSTNAME.getFromConfig());
      storageDatabaseDetails.setPort(StorageProperties.DB_PORT.getFromConfig());
      storageDatabaseDetails.setUsername(StorageProperties.DB_USERNAME.getFromConfig());
      // The configured password is stored encrypted and is decrypted before use.
      storageDatabaseDetails.setPassword(EncryptDecryptText.decryptText(StorageProperties.DB_PASSWORD.getFromConfig()));
      storageDatabaseDetails.setInstanceName(StorageProperties.DB_INSTANCE.getFromConfig());
      storageDatabaseDetails.setDataTablespace(StorageProperties.DATA_TABLESPACE.getFromConfig());
      storageDatabaseDetails.setIndexTablespace(StorageProperties.INDEX_TABLESPACE.getFromConfig());
      storageDatabaseDetails.setLobTablespace(StorageProperties.LOB_TABLESPACE.getFromConfig());
      
      // Both values come straight from configuration, with no fallback and no per-node split.
      maxConnections = StorageProperties.DB_MAX_CONNECTIONS.getFromConfig();
      connectionTimeout = StorageProperties.DB_CONNECTION_TIMEOUT_IN_SECS.getFromConfig();
	}
    
    storageDatabaseDetails.setMaxConnections(maxConnections);
    // The timeout is converted to milliseconds, so 30 seconds is stored as 30000.
    storageDatabaseDetails.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeout));
    
    return storageDatabaseDetails;
  }

  /**
   * Fully configuration-driven: the details come from populateStorageDatabaseDetails and the
   * schema comes from the overload below.
   */
  public static DatabaseHelper createDatabaseHelper() {
    final StorageDatabaseDetails storageDatabaseDetails = populateStorageDatabaseDetails();
    return createDatabaseHelper(storageDatabaseDetails);
  }

  public static DatabaseHelper createDatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails) {
    // The default schema is read from configuration whatever the type is, but only the sqlserver
    // helper uses it.
    String defaultSchema = StorageProperties.SQLSERVER_DEFAULT_SCHEMA.getFromConfig();
    return createDatabaseHelper(storageDatabaseDetails, defaultSchema);
  }

  private static DatabaseHelper createDatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails,
      final String defaultSchemaName) {
    final String dbType = storageDatabaseDetails.getDatabaseType();
    // Matching ignores case, so "MySQL" or "MYSQL" also selects the MySQL helper.
    if ("mysql".equalsIgnoreCase(dbType)) {
      return new MySQLDatabaseHelper(storageDatabaseDetails);
    } else if ("mariadb".equalsIgnoreCase(dbType)) {
      return new MariaDatabaseHelper(storageDatabaseDetails);
    } else if ("sqlserver".equalsIgnoreCase(dbType)) {
      return new MSSQLDatabaseHelper(storageDatabaseDetails, defaultSchemaName);
    } else if ("oracle".equalsIgnoreCase(dbType)) {
      return new OracleDatabaseHelper(storageDatabaseDetails);
    } else {
      // A null or unrecognised type ends up here.
      throw new IllegalArgumentException("configured database type not supported for storage service");
    }
  }

  /**
   * Accepts the same four names as the dispatcher above, so a type added there must be added here
   * too.
   */
  public static boolean isSupportedDatabase(String dbType) {
    return "mysql".equalsIgnoreCase(dbType) || "mariadb".equalsIgnoreCase(dbType)
        || "sqlserver".equalsIgnoreCase(dbType) || "oracle".equalsIgnoreCase(dbType);
  }
}

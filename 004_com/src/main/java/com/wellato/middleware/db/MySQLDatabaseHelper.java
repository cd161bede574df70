/*
 * Supplies the MySQL-specific connection handling, JDBC URL building and SQL statements for the
 * shared DatabaseHelper base. The URL is built from host, port and storage configuration: USE_SSL
 * is tried first, then USE_SSL_DOCKER, and otherwise only the unicode and UTF-8 options are used.
 * Each connection method loads the driver class by name and opens a DriverManager connection with
 * the stored username and password. The database-scoped variant splices the database name into
 * that URL, and migration hands the same URL and credentials to DatabaseMigrationHelper's Flyway
 * run.
 */
package com.wellato.middleware.db;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.connectors.dataadapter.StorageProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class MySQLDatabaseHelper extends DatabaseHelper {

    private static final Logger LOGGER = Logger.getLogger(MySQLDatabaseHelper.class);
    private static final String ENABLE_UNICODE = "useUnicode=yes";
    private static final String UTF8_CHARSET = "characterEncoding=UTF-8";

    MySQLDatabaseHelper(StorageDatabaseDetails storageDatabaseDetails) {
        super(storageDatabaseDetails);
    }

    @Override
    public boolean executeDatabaseMigrationScripts(String scriptLocation, String[] databaseNames, Map<String, String> componentProperties, boolean validateOnMigrate) throws SQLException {
        // The URL passed here is server-level with no database path, and the databaseNames array
        // goes to the Flyway helper as given.
        return DatabaseMigrationHelper.executeFlywayMigrate(getJdbcConnectionUrl(),
                this.getStorageDatabaseDetails().getUsername(), this.getStorageDatabaseDetails().getPassword(),
                scriptLocation, databaseNames, componentProperties, validateOnMigrate);
    }

    @Override
    public Connection getDatabaseConnection() throws SQLException {
        try {
            // A ClassNotFoundException is only logged, so execution continues and any failure to
            // connect surfaces as the SQLException from DriverManager.
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.E().errorLog(Logger.T, "Error while fetching MySQL class object.", e);
        }
        return DriverManager.getConnection(this.getJdbcConnectionUrl(),
                this.getStorageDatabaseDetails().getUsername(), this.getStorageDatabaseDetails().getPassword());
    }

    /**
     * Opens the same server-level connection as getDatabaseConnection, with no database selected
     * in the URL.
     */
    @Override
    public Connection getSystemDatabaseConnection() throws SQLException {
        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.E().errorLog(Logger.T, "Error while fetching MySQL class object.", e);
        }
        return DriverManager.getConnection(this.getJdbcConnectionUrl(),
                this.getStorageDatabaseDetails().getUsername(), this.getStorageDatabaseDetails().getPassword());
    }

    @Override
    protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {
        // IF NOT EXISTS lets creation run again against an existing database without error;
        // databasePassword is not used for MySQL.
        return new String[]{String.format("CREATE DATABASE IF NOT EXISTS %s CHARACTER SET utf8 COLLATE utf8_unicode_ci", databaseName)};
    }

    @Override
    protected String getDatabaseDeleteQuery(String databaseName) {
        // There is no IF EXISTS clause, so dropping a database that is absent fails when the
        // statement runs.
        return String.format("DROP DATABASE %s", databaseName);
    }

    @Override
    public String getDriver() {
        return "com.mysql.jdbc.Driver";
    }

    @Override
    protected Connection getJdbcConnectionDatabase(String databaseName) throws SQLException {
        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.E().errorLog(Logger.T, "Error while fetching MySQL class object.", e);
        }
        return DriverManager.getConnection(StringUtils.replaceOnce(this.getJdbcConnectionUrl(), "?", "/" + databaseName + "?"),
                this.getStorageDatabaseDetails().getUsername(), this.getStorageDatabaseDetails().getPassword());
    }

    @Override
    public String getJdbcConnectionUrl() {
        // Whenever USE_SSL is non-blank it takes precedence, and its value is copied into useSSL=
        // without being parsed.
        if (StringUtils.isNotBlank((CharSequence) StorageProperties.USE_SSL.getFromConfig())) {
            return getConnectionStringWithSSLParam((String) StorageProperties.USE_SSL.getFromConfig());
        }
        String useSSL = (String) StorageProperties.USE_SSL_DOCKER.getFromConfig();
        if (StringUtils.isNotBlank(useSSL)) {
            // The TLS protocol list is appended only when it is configured and USE_SSL_DOCKER
            // parses as true, ignoring case. With a value of "false", only useSSL=false is added.
            if (!StringUtils.isEmpty((CharSequence) StorageProperties.ENABLED_TLS_PROTOCOLS.getFromConfig()) && Boolean.parseBoolean(useSSL)) {
                return getConnectionStringWithSSLParam(useSSL).concat("&" + StorageProperties.ENABLED_TLS_PROTOCOLS.getName() + "=" + (String) StorageProperties.ENABLED_TLS_PROTOCOLS.getFromConfig());
            }
            return getConnectionStringWithSSLParam(useSSL);
        }

        return String.format("jdbc:mysql://%s:%s?%s&%s",
                this.getHostIP(), this.getPort(), ENABLE_UNICODE, UTF8_CHARSET);
    }


    @Override
    public String getJdbcUrlWithDatabaseName(String databaseName) {
        // For MySQL, the database name is not added to the connection URL
        return this.getJdbcConnectionUrl();
    }

    @Override
    public String getDatabaseType() {
        return StorageConnectorUtils.StorageDatabaseType.mysql.name();
    }

    @Override
    public Map<String, String> getComponentProperties() {
        // Callers receive null rather than an empty map.
        return null;
    }

    /**
     * useSSL comes first and the charset option last, so later "&" appends extend the query string
     * correctly.
     */
    private String getConnectionStringWithSSLParam(String useSSL) {
        return String.format("jdbc:mysql://%s:%s?%s&%s&%s",
                this.getHostIP(), this.getPort(), "useSSL=" + useSSL,
                ENABLE_UNICODE, UTF8_CHARSET);
    }
}

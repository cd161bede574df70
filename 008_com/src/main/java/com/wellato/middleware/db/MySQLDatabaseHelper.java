/*
 * Supplies the MySQL-specific parts of DatabaseHelper: JDBC URLs built from host, port and SSL
 * configuration, DriverManager connections, create and drop statements, and Flyway migration
 * through DatabaseMigrationHelper. Server-level connections and migration use
 * getJdbcConnectionUrl, which names no database, while getJdbcConnectionDatabase adds a database
 * to the URL path. Every URL built here carries the Unicode and UTF-8 parameters.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.connectors.dataadapter.StorageProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class MySQLDatabaseHelper extends DatabaseHelper {

    private static final Logger LOGGER = LogManager.getLogger(MySQLDatabaseHelper.class);

    /**
     * These query parameters are added to every URL built here so the driver exchanges text as
     * UTF-8.
     */
    private static final String ENABLE_UNICODE = "useUnicode=yes";
    private static final String UTF8_CHARSET = "characterEncoding=UTF-8";

    MySQLDatabaseHelper(StorageDatabaseDetails storageDatabaseDetails) {
        super(storageDatabaseDetails);
    }

    @Override
    public boolean executeDatabaseMigrationScripts(String scriptLocation, String[] databaseNames, Map<String, String> componentProperties, boolean validateOnMigrate) throws SQLException {
        // Migration runs against the server-level URL, and the database names are passed on to the
        // migration helper.
        return DatabaseMigrationHelper.executeFlywayMigrate(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword(), scriptLocation, databaseNames, componentProperties, validateOnMigrate);
    }

    @Override
    public Connection getDatabaseConnection() throws SQLException {
        try {
            // A missing driver class is only logged. DriverManager is still asked for a connection
            // and throws SQLException if no registered driver accepts the URL.
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error while fetching MySQL class object.", e);
        }

        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    public Connection getSystemDatabaseConnection() throws SQLException {
        // Uses the same URL and credentials as getDatabaseConnection, so both return a
        // server-level connection.
        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error while fetching MySQL class object.", e);
        }

        return DriverManager.getConnection(getJdbcConnectionUrl(), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    protected String[] getDatabaseCreateQuery(String databaseName, String databasePassword) {
        // The password argument is not used. The statement creates the database with a utf8
        // character set and utf8_unicode_ci collation only if it is absent.
        return new String[]{
                String.format("CREATE DATABASE IF NOT EXISTS %s CHARACTER SET utf8 COLLATE utf8_unicode_ci", databaseName)
        };
    }

    @Override
    protected String getDatabaseDeleteQuery(String databaseName) {
        // Because there is no IF EXISTS, MySQL rejects this statement when the database does not
        // exist.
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
            LOGGER.error("Error while fetching MySQL class object.", e);
        }

        return DriverManager.getConnection(String.format("jdbc:mysql://%s:%s/%s?%s&%s", getHostIP(), getPort(), databaseName, ENABLE_UNICODE, UTF8_CHARSET), getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    public String getJdbcConnectionUrl() {
        // An explicit SSL setting takes precedence over the Docker one.
        if (StringUtils.isNotBlank(StorageProperties.USE_SSL.getFromConfig())) {
            return getConnectionStringWithSSLParam(StorageProperties.USE_SSL.getFromConfig());
        }

        String useSslDockerFromConfig = StorageProperties.USE_SSL_DOCKER.getFromConfig();
        if (StringUtils.isNotBlank(useSslDockerFromConfig)) {
            // The TLS protocol list is appended only when it is non-empty and the Docker value
            // parses as true. For example, USE_SSL blank, USE_SSL_DOCKER "true" and protocols
            // TLSv1.2 give ...?useSSL=true&useUnicode=yes&characterEncoding=UTF-8 followed by
            // &<property name>=TLSv1.2. A Docker value of "false" gives the same URL without the
            // protocol part.
            return !StringUtils.isEmpty(StorageProperties.ENABLED_TLS_PROTOCOLS.getFromConfig())
                    && Boolean.parseBoolean(useSslDockerFromConfig) ? getConnectionStringWithSSLParam(useSslDockerFromConfig).
                    concat("&" + StorageProperties.ENABLED_TLS_PROTOCOLS.getName() + "=" + StorageProperties.ENABLED_TLS_PROTOCOLS.getFromConfig())
                    : getConnectionStringWithSSLParam(useSslDockerFromConfig);
        }
        // When neither SSL setting is present, the URL has no useSSL parameter.
        return String.format("jdbc:mysql://%s:%s?%s&%s", getHostIP(), getPort(), ENABLE_UNICODE, UTF8_CHARSET);
    }

    @Override
    public String getJdbcUrlWithDatabaseName(String databaseName) {
        // databaseName does not appear in the result, which is the same server-level URL that
        // getJdbcConnectionUrl returns.
        return getJdbcConnectionUrl();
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

    private String getConnectionStringWithSSLParam(String value) {
        return String.format("jdbc:mysql://%s:%s?%s&%s&%s", getHostIP(), getPort(), ("useSSL=" + value), ENABLE_UNICODE, UTF8_CHARSET);
    }

}

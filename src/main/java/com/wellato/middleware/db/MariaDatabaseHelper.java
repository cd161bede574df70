/*
 * Subclasses MySQLDatabaseHelper and overrides only the driver class, the JDBC URL scheme, the
 * reported database type and how a connection to one named database is opened. Everything else is
 * inherited unchanged.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Storage databases on MariaDB: the MySQL statements, with the MariaDB driver and URLs.
 */
class MariaDatabaseHelper extends MySQLDatabaseHelper {

    private static final Logger LOGGER = LogManager.getLogger(MariaDatabaseHelper.class);

    MariaDatabaseHelper(final StorageDatabaseDetails storageDatabaseDetails) {
        super(storageDatabaseDetails);
    }

    @Override
    public String getDriver() {
        return "org.mariadb.jdbc.Driver";
    }

    @Override
    protected Connection getJdbcConnectionDatabase(final String databaseId) throws SQLException {
        loadDriver();
        return DriverManager.getConnection(getJdbcConnectionUrl() + "/" + databaseId,
                getStorageDatabaseDetails().getUsername(), getStorageDatabaseDetails().getPassword());
    }

    @Override
    public String getJdbcConnectionUrl() {
        return String.format("jdbc:mariadb://%s:%s", getHostIP(), getPort());
    }

    @Override
    public String getDatabaseType() {
        return "mariadb";
    }

    private void loadDriver() {
        try {
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            // A missing driver is only logged, so the failure only shows when
            // DriverManager.getConnection cannot find a driver for the URL and throws
            // SQLException.
            LOGGER.error("MariaDB driver not found", e);
        }
    }
}

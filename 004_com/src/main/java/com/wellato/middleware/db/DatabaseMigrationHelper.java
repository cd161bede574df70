/*
 * Runs Flyway schema migrations, either from JDBC credentials or from an existing DataSource. Both
 * entry points build a Flyway instance and pass it to doExecute. doExecute applies placeholder
 * values and the validate-on-migrate flag, repairs the schema history and then migrates. Failures
 * are logged and rethrown as SQLException, so callers handle one checked type.
 */
package com.wellato.middleware.db;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.FluentConfiguration;

public final class DatabaseMigrationHelper {

    private static final Logger LOGGER = Logger.getLogger(DatabaseMigrationHelper.class);

    private DatabaseMigrationHelper() {
    }

    /**
     * Only the first entry of databaseNames reaches Flyway; the others appear only in the log
     * lines. An empty array throws inside the try and comes back as SQLException.
     */
    public static boolean executeFlywayMigrate(String connectionUrl, String username, String password,
            String scriptLocation, String[] databaseNames, Map<String, String> componentProperties,
            boolean validateOnMigrate) throws SQLException {
        LOGGER.I().infoLog(Logger.T, "Database schemas for migration are: {}", Arrays.toString(databaseNames));
        try {
            Flyway flyway = StorageConnectorUtils.getFlyway(connectionUrl, username, password, databaseNames[0], scriptLocation);
            doExecute(componentProperties, validateOnMigrate, flyway);
        } catch (RuntimeException e) {
            LOGGER.E().errorLog(Logger.T, "Database migration failed.", e);
            throw new SQLException(e);
        }
        LOGGER.I().infoLog(Logger.T, "Finished migration on databases {}", Arrays.toString(databaseNames));
        return true;
    }

    /**
     * Targets one schema; a blank scriptLocation keeps Flyway's default locations, otherwise
     * scripts are read from that file-system path.
     */
    public static void executeFlywayMigrate(final DataSource dataSource, final String scriptLocation,
            final Map<String, String> componentProperties, final boolean validateOnMigrate, final String schema) throws SQLException {
        LOGGER.I().infoLog(Logger.T, "Executing flyway migrations");
        try {
            FluentConfiguration flywayConfiguration = new FluentConfiguration();
            flywayConfiguration.dataSource(dataSource).schemas(new String[]{schema});
            if (StringUtils.isNotBlank(scriptLocation)) {
                flywayConfiguration.locations("filesystem:" + scriptLocation);
            }
            Flyway flyway = new Flyway(flywayConfiguration);
            doExecute(componentProperties, validateOnMigrate, flyway);
        } catch (Exception ex) {
            LOGGER.E().errorLog(Logger.T, "Database migration failed.", ex);
            throw new SQLException(ex);
        }
        LOGGER.I().infoLog(Logger.T, "Finished migration on databases ");
    }

    private static void doExecute(Map<String, String> componentProperties, boolean validateOnMigrate, Flyway flyway) {
        // The settings are applied to the configuration and a fresh Flyway is built from it, so
        // repair and migrate both use them.
        ClassicConfiguration flywayConfiguration = (ClassicConfiguration) flyway.getConfiguration();
        if (componentProperties != null) {
            flywayConfiguration.setPlaceholders(componentProperties);
        }
        flywayConfiguration.setValidateOnMigrate(validateOnMigrate);
        flyway = new Flyway(flywayConfiguration);
        // repair runs before migrate and removes failed entries from the history table, so a
        // failed earlier run does not block this one.
        flyway.repair();
        int migrationsDone = flyway.migrate();
        LOGGER.I().infoLog(Logger.T, "Successfully migrated {} scripts", migrationsDone);
    }

}

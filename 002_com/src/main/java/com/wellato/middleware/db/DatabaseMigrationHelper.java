/*
 * Runs Flyway migrations in two ways: from a JDBC URL and credentials via StorageConnectorUtils,
 * or from a ready DataSource and schema. Both share doExecute, which applies placeholders and the
 * validate flag, repairs the schema history and then migrates; failures are logged and rethrown as
 * SQLException.
 */
package com.wellato.middleware.db;

import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;

public final class DatabaseMigrationHelper {
  private static final Logger LOGGER = LogManager.getLogger(DatabaseMigrationHelper.class);

  private DatabaseMigrationHelper() {
  }

  public static boolean executeFlywayMigrate(final String connectionUrl, final String username, final String password,
      final String scriptLocation, final String[] databaseNames, final Map<String,String> componentProperties, final boolean validateOnMigrate)
          throws SQLException {
    LOGGER.info("Database schemas for migration are: {}", Arrays.toString(databaseNames));

    try {
      // Only the first database name reaches Flyway; an empty array throws inside the try and
      // surfaces as SQLException.
      Flyway flyway = StorageConnectorUtils.getFlyway(connectionUrl, username, password,
          databaseNames[0], scriptLocation);
      doExecute(componentProperties, validateOnMigrate, flyway);
    } catch (RuntimeException e) {
      LOGGER.error("Database migration failed.", e);
      throw new SQLException(e);
    }

    LOGGER.info("Finished migration on databases {}", Arrays.toString(databaseNames));

    // Never returns false: every failure leaves through the exception above.
    return true;
  }

  public static void executeFlywayMigrate(final DataSource dataSource, final String scriptLocation, final Map<String,String> componentProperties, final boolean validateOnMigrate,
      final String schema) throws SQLException {
    LOGGER.info("Executing flyway migrations");
    try {
      Flyway flyway = new Flyway();
      flyway.setDataSource(dataSource);
      flyway.setSchemas(new String[]{schema});
      if (StringUtils.isNotBlank(scriptLocation)) {
        // The filesystem: prefix makes Flyway read scripts from disk; a blank location leaves
        // Flyway's default locations.
        flyway.setLocations(new String[] {"filesystem:" + scriptLocation});
      }
      doExecute(componentProperties, validateOnMigrate, flyway);
    } catch (Exception ex) {
      LOGGER.error("Database migration failed.", ex);
      throw new SQLException(ex);
    }
    LOGGER.info("Finished migration on databases ");
  }

  private static void doExecute(final Map<String, String> componentProperties,
      final boolean validateOnMigrate, Flyway flyway) {
    if (componentProperties != null) {
      flyway.setPlaceholders(componentProperties);
    }

    flyway.setValidateOnMigrate(validateOnMigrate);

    // Repair runs before migrate so failed entries in the schema history table are cleared and
    // checksums realigned, letting a rerun proceed.
    flyway.repair();
    int migrationsDone = flyway.migrate();
    LOGGER.info("Successfully migrated {} scripts", migrationsDone);
  }
}

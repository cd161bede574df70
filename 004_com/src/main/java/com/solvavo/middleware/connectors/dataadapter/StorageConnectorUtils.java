/*
 * Static helpers for a storage connector: they build a Flyway migration runner, read the most
 * recent entry of its history table into a result map, and assign a field type and JDBC type to
 * column metadata from a data-type word. They also translate object-field property keys into
 * metadata keys, test whether an application's first service is a storage connector, and cut an
 * environment GUID at its first hyphen. readLastVersionInfoFromSchemaVersion depends on getFlyway
 * for its connection and history-table settings. The only shared state is the lookup map, which
 * the shown code fills once at class load and afterwards only reads.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.registry.vo.Application;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.internal.info.MigrationInfoImpl;

public final class StorageConnectorUtils {

    private StorageConnectorUtils() {
        // hidden constructor
    }

    private static final Logger LOGGER = Logger.getLogger(StorageConnectorUtils.class);

    public enum StoragePlaceholder {
        KONY_STORAGE_DATA_TABLESPACE,
        KONY_STORAGE_INDEX_TABLESPACE,
        KONY_STORAGE_LOB_TABLESPACE,
        KONY_STORAGE_SQLSERVER_DEFAULT_SCHEMA
    }

    public enum StorageDatabaseType {
        mysql,
        sqlserver,
        oracle,
        db2
    }

    /**
     * Filled by initFieldTypes when the class loads; lookups for keys not in the map return null.
     */
    private static Map<String, String> objectFieldTypeToDBFieldType = initFieldTypes();

    public static String getDBFieldTypeFromObjectType(String key) {
        return objectFieldTypeToDBFieldType.get(key);
    }

    /**
     * With a location such as "/opt/scripts" the script path becomes "filesystem:/opt/scripts"; a
     * null location leaves Flyway's default locations in place. Pending migrations are applied as
     * one group. A schema without history is baselined on migrate. History is tracked in the
     * "schema_version" table.
     */
    public static Flyway getFlyway(String jdbcURL, String databaseAdminUser, String databaseAdminPassword, String schemaName,
                                   String location) {

        FluentConfiguration flywayConfiguration = Flyway.configure();

        if (location != null) {
            String scriptLocation = "filesystem:" + location;
            flywayConfiguration.locations(scriptLocation);
        }

        flywayConfiguration.schemas(schemaName)
                .baselineOnMigrate(true)
                .dataSource(jdbcURL, databaseAdminUser, databaseAdminPassword)
                .group(true)
                .table("schema_version");

        return new Flyway(flywayConfiguration);
    }

    /**
     * Only the first service in the list is checked; any null or empty level along the chain
     * yields false instead of an exception.
     */
    public static boolean isStorageAsService(Application app) {
        return (app != null && app.getServices() != null && app.getServices().getService() != null &&
                !app.getServices().getService().isEmpty() && IdentityProvider.ConnectorType.storageConnector
                .nameEquals(app.getServices().getService().get(0).getServiceType()));
    }

    /**
     * Returns a map that never escapes with an exception from this code: on success it holds
     * success, version, script and installed_rank of the latest entry, otherwise only
     * error_message. No script location is passed, so Flyway's defaults apply.
     */
    public static Map<String, Object> readLastVersionInfoFromSchemaVersion(StorageDatabaseDetails storageDatabaseDetails, String schemaName) {
        Flyway flyway;
        Map<String, Object> columns = new HashMap<>();

        try {
            flyway = getFlyway(storageDatabaseDetails.getJdbcURL(), storageDatabaseDetails.getUsername(),
                    storageDatabaseDetails.getPassword(), schemaName, null);
            MigrationInfo[] migrationInfoArray = flyway.info().all();
            if (migrationInfoArray.length > 0) {
                // The last element of the info array is treated as the newest migration.
                MigrationInfoImpl migrationInfoOfLastVersion = (MigrationInfoImpl) migrationInfoArray[migrationInfoArray.length - 1];
                columns.put("success", migrationInfoOfLastVersion.getAppliedMigration().isSuccess());
                columns.put("version", migrationInfoOfLastVersion.getAppliedMigration().getVersion().getVersion());
                columns.put("script", migrationInfoOfLastVersion.getAppliedMigration().getScript());
                columns.put("installed_rank", migrationInfoOfLastVersion.getAppliedMigration().getInstalledRank());
            } else {
                // An empty history is reported as a failed database creation rather than as an
                // empty result.
                LOGGER.E().errorLog(Logger.T, "database creation failed");
                columns.put("error_message", "database creation failed");
            }
        } catch (Exception e) {
            // The exception's message is copied into the map, so callers see the cause without
            // reading logs.
            LOGGER.E().errorLog(Logger.T, "exception occurred while connecting to storage schema : {}", new Object[]{schemaName});
            LOGGER.E().errorLog(Logger.T, "{}", e);
            columns.put("error_message", e.getMessage());
        }
        return columns;
    }

    /**
     * A null dataType throws NullPointerException from the String switch. Unknown words fall to
     * the default, so "string", "enum" and any other word all end as STRING with VARCHAR, while
     * for example "number" gives DOUBLE with Types.DOUBLE.
     */
    public static void setJdbcTypeAndFieldType(ColumnMetadata columnMetadata, String dataType) {

        switch (dataType) {
            case "string":
                setJdbcTypeAndFieldTypeForString(columnMetadata);
                break;
            case "enum":
                setJdbcTypeAndFieldTypeForString(columnMetadata);
                break;
            case "date":
                columnMetadata.setFieldType(FieldType.DATETIME);
                columnMetadata.setJdbcType(Types.TIMESTAMP);
                break;
            case "number":
                columnMetadata.setFieldType(FieldType.DOUBLE);
                columnMetadata.setJdbcType(Types.DOUBLE);
                break;
            case "boolean":
                columnMetadata.setFieldType(FieldType.BOOLEAN);
                columnMetadata.setJdbcType(Types.BIT);
                break;
            case "binary":
                columnMetadata.setFieldType(FieldType.BINARY);
                columnMetadata.setJdbcType(Types.BINARY);
                break;
            default:
                columnMetadata.setFieldType(FieldType.STRING);
                columnMetadata.setJdbcType(Types.VARCHAR);
                break;
        }
    }

    /**
     * For "abc-def-1" this returns "abc"; null or a value without a hyphen is returned unchanged.
     */
    public static String getFirstPartFromEnvGUID(String envguid) {
        if (envguid != null && envguid.contains("-")) {
            return envguid.substring(0, envguid.indexOf("-"));
        }
        return envguid;
    }

    private static void setJdbcTypeAndFieldTypeForString(ColumnMetadata columnMetadata) {
        columnMetadata.setFieldType(FieldType.STRING);
        columnMetadata.setJdbcType(Types.VARCHAR);
    }

    /**
     * Keys are object-field property names; values are the metadata property names they correspond
     * to, such as "fieldlength" to "length".
     */
    private static Map<String, String> initFieldTypes() {
        Map<String, String> types = new HashMap<>();
        types.put("autoGenerated", "isAutoGenerated");
        types.put("creatable", "isCreatable");
        types.put("sourceFieldName", "name");
        types.put("nullable", "isNullable");
        types.put("updateable", "isUpdatable");
        types.put("fieldlength", "length");
        types.put("sourceDatatype", "type");
        types.put("description", "description");
        return types;
    }
}

/*
 * Static helpers for the storage connector: a table of field-param names that the metadata builder
 * uses to translate object field params, a mapping from object data types to JDBC and field types,
 * Flyway setup against a storage schema, and a read of the newest migration entry from that
 * schema. getFlyway only builds a configured Flyway instance. readLastVersionInfoFromSchemaVersion
 * reuses it without a script location, just to query history. The only state is the name table,
 * which is filled once at class load and only read afterwards.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.internal.info.MigrationInfoImpl;

public final class StorageConnectorUtils {

    private static final Logger LOGGER = LogManager.getLogger(StorageConnectorUtils.class);

    /**
     * Private, so the class is never instantiated and every member is used statically.
     */
    private StorageConnectorUtils() {

    }


    public enum StoragePlaceholder {
        KONY_STORAGE_DATA_TABLESPACE,
        KONY_STORAGE_INDEX_TABLESPACE,
        KONY_STORAGE_LOB_TABLESPACE,
        KONY_STORAGE_SQLSERVER_DEFAULT_SCHEMA
    }

    /**
     * The constants are lowercase, so name() yields exactly strings such as mysql, which is also
     * the default of the database type property.
     */
    public enum StorageDatabaseType {
        mysql, sqlserver, oracle, db2
    }

    /**
     * Keys are object field-param names. Values are the keys under which the builder stores those
     * params' values.
     */
    private static Map<String, String> objectFieldTypeToDBFieldType = initFieldTypes();

    /**
     * Returns the mapped key, e.g. nullable gives isNullable. A name not in the table gives null,
     * and the builder then drops that param.
     */
    public static String getDBFieldTypeFromObjectType(String key) {
        return objectFieldTypeToDBFieldType.get(key);
    }

    /**
     * Nothing connects here; a connection happens only when a Flyway command such as info() runs.
     * A null location keeps Flyway's default script locations. Otherwise the directory is read
     * from the file system, e.g. /opt/scripts becomes filesystem:/opt/scripts.
     */
    public static Flyway getFlyway(String jdbcURL, String databaseAdminUser, String databaseAdminPassword, String schemaName,
                                   String location) {
        Flyway flyway = new Flyway();
        if (location != null) {
            String scriptLocation = "filesystem:" + location;
            flyway.setLocations(scriptLocation);
        }
        flyway.setSchemas(schemaName);
        // With baseline-on-migrate, migrating a schema that already holds objects but has no
        // history table records a baseline first instead of failing.
        flyway.setBaselineOnMigrate(true);
        flyway.setDataSource(jdbcURL, databaseAdminUser, databaseAdminPassword);
        return flyway;
    }

    /**
     * Only the first service is checked, and it must have the storage connector type. A null
     * application or a missing or empty service list gives false.
     */
    public static boolean isStorageAsService(Application app) {
        if (app == null || app.getServices() == null || app.getServices().getService() == null
                || app.getServices().getService().isEmpty()) {
            return false;
        }
        Service service = app.getServices().getService().get(0);
        return IdentityProvider.ConnectorType.storageConnector.nameEquals(service.getServiceType());
    }

    /**
     * Returns a map rather than throwing. On success it holds success, version, script and
     * installed_rank of the last entry in Flyway's info list. When that list is empty, or on any
     * exception, it holds only error_message.
     */
    public static Map<String, Object> readLastVersionInfoFromSchemaVersion(StorageDatabaseDetails storageDatabaseDetails,
            String schemaName) {

        Map<String, Object> columns = new HashMap<>();
        try {
            Flyway flyway = StorageConnectorUtils.getFlyway(
                    storageDatabaseDetails.getJdbcURL(),
                    storageDatabaseDetails.getUsername(), storageDatabaseDetails.getPassword(), schemaName, null);
            MigrationInfo[] migrationInfoArray = flyway.info().all();


            if (migrationInfoArray.length > 0) {
                // The last element is cast to Flyway's implementation class so that
                // getAppliedMigration can expose the applied history row.
                MigrationInfoImpl migrationInfoOfLastVersion = (MigrationInfoImpl) migrationInfoArray[migrationInfoArray.length
                        - 1];
                columns.put("success", migrationInfoOfLastVersion.getAppliedMigration().isSuccess());
                columns.put("version", migrationInfoOfLastVersion.getAppliedMigration().getVersion().getVersion());
                columns.put("script", migrationInfoOfLastVersion.getAppliedMigration().getScript());
                columns.put("installed_rank",
                        migrationInfoOfLastVersion.getAppliedMigration().getInstalledRank());
            } else {
                LOGGER.error("database creation failed");
                columns.put("error_message", "database creation failed");
            }

        } catch (Exception e) {
            LOGGER.error("exception occurred while connecting to storage schema : {}", schemaName, e);
            columns.put("error_message", e.getMessage());
        }

        return columns;
    }


    /**
     * Matching is exact and case-sensitive, so a type such as Number falls to the STRING/VARCHAR
     * default. A null dataType throws NullPointerException at the string switch.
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
        }
    }

    /**
     * Returns the text before the first hyphen, e.g. ab-cd-ef gives ab. A value without a hyphen,
     * or null, comes back unchanged, and a leading hyphen gives an empty string.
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
     * Only these eight param names are translated; params with any other name are ignored by the
     * builder.
     */
    private static Map<String, String> initFieldTypes() {
        Map<String, String> types = new HashMap<>();
        types.put("autoGenerated",
                "isAutoGenerated");
        types.put("creatable",
                "isCreatable");
        types.put("sourceFieldName",
                "name");
        types.put("nullable",
                "isNullable");
        types.put("updateable",
                "isUpdatable");
        types.put("fieldlength",
                "length");
        types.put("sourceDatatype",
                "type");
        types.put("description",
                "description");
        return types;
    }


}

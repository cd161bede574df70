/*
 * Declares the storage database settings as typed configuration properties, each with a property
 * name, a value type and a default. It also answers whether a storage size limit is set, reading
 * the value through the inherited getFromConfig.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.middleware.config.ConfigProperty;

public final class StorageProperties<T extends java.lang.Comparable<T>> extends ConfigProperty<T> {

    /**
     * A plain int, not a config property, and separate from DB_MAX_CONNECTIONS, whose default is
     * 10.
     */
    public static final int STORAGE_DEFAULT_MAX_CONNECTIONS_CLOUD = 5;
    /**
     * The default mysql equals the name of StorageDatabaseType.mysql.
     */
    public static final StorageProperties<String> DB_TYPE = new StorageProperties<>("storage_database_type", String.class,
            "mysql");
    /**
     * This and the other null-default settings supply no value of their own.
     */
    public static final StorageProperties<String> DB_HOSTNAME = new StorageProperties<>("storage_database_hostname",
            String.class, null);
    public static final StorageProperties<String> DB_PORT = new StorageProperties<>("storage_database_port", String.class,
            null);
    public static final StorageProperties<String> DB_USERNAME = new StorageProperties<>("storage_database_username",
            String.class, null);
    public static final StorageProperties<String> DB_PASSWORD = new StorageProperties<>("storage_database_password",
            String.class, null);
    public static final StorageProperties<String> DB_INSTANCE = new StorageProperties<>("storage_database_instance",
            String.class, null);
    public static final StorageProperties<String> DATA_TABLESPACE = new StorageProperties<>("storage_data_tablespace",
            String.class, null);
    public static final StorageProperties<String> INDEX_TABLESPACE = new StorageProperties<>("storage_index_tablespace",
            String.class, null);
    public static final StorageProperties<String> LOB_TABLESPACE = new StorageProperties<>("storage_lob_tablespace",
            String.class, null);
    public static final StorageProperties<String> SQLSERVER_DEFAULT_SCHEMA = new StorageProperties<>(
            "storage_sqlserver_default_schema", String.class, "dbo");
    public static final StorageProperties<Integer> DB_MAX_CONNECTIONS = new StorageProperties<>(
            "storage_database_max_connections", Integer.class, 10);
    public static final StorageProperties<Long> DB_CONNECTION_TIMEOUT_IN_SECS = new StorageProperties<>(
            "storage_database_connection_timeout_sec", Long.class, 30L);
    public static final StorageProperties<Boolean> IS_WINDOWS_AUTH = new StorageProperties<>(
            "KONY_SERVER_IS_WINDOWS_AUTHENTICATION_ENABLED", Boolean.class, false);
    public static final StorageProperties<String> USE_SSL = new StorageProperties<>("SERVER_DB_USE_SSL", String.class,
            null);
    public static final StorageProperties<String> USE_SSL_DOCKER = new StorageProperties<>("SSL_ENABLED", String.class,
            null);
    /**
     * The default of -1 leaves the limit undefined, because only values above zero count.
     */
    public static final StorageProperties<Integer> DB_STORAGE_LIMIT = new StorageProperties<>("SERVER_DB_STORAGE_LIMIT",
            Integer.class, -1);

    /**
     * Zero or any negative value, including the default -1, gives false; e.g. 500 gives true.
     */
    public static boolean isStorageSizeDefined() {
        return DB_STORAGE_LIMIT.getFromConfig() > 0;

    }

    /**
     * Private, so the constants above are the only instances.
     */
    private StorageProperties(String name, Class<T> forType, T defaultValue) {
        super(name, forType, defaultValue);
    }

}

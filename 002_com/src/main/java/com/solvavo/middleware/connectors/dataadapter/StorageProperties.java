/*
 * Defines the storage database settings as typed configuration keys, each pairing a property name
 * with a value class and a default that is passed to ConfigProperty.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.middleware.config.ConfigProperty;

public final class StorageProperties extends ConfigProperty {

	/**
	 * The _CLOUD connection limit is 5, compared with 10 for the general limit, and the default
	 * connection timeout is 30 seconds.
	 */
	public static final int STORAGE_DEFAULT_MAX_CONNECTIONS_CLOUD = 5;
	public static final int STORAGE_DEFAULT_MAX_CONNECTIONS = 10;
	public static final long STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC = 30;
	
    /**
     * The connection, credential, tablespace and schema settings are strings, and each passes null
     * as its default.
     */
    public static final StorageProperties DB_TYPE = new StorageProperties("storage_database_type", String.class, null);
    public static final StorageProperties DB_HOSTNAME = new StorageProperties("storage_database_hostname", String.class, null);
    public static final StorageProperties DB_PORT = new StorageProperties("storage_database_port", String.class, null);
    public static final StorageProperties DB_USERNAME = new StorageProperties("storage_database_username", String.class, null);
    public static final StorageProperties DB_PASSWORD = new StorageProperties("storage_database_password", String.class, null);
    public static final StorageProperties DB_INSTANCE = new StorageProperties("storage_database_instance", String.class, null);
    public static final StorageProperties DATA_TABLESPACE = new StorageProperties("storage_data_tablespace", String.class, null);
    public static final StorageProperties INDEX_TABLESPACE = new StorageProperties("storage_index_tablespace", String.class, null);
    public static final StorageProperties LOB_TABLESPACE = new StorageProperties("storage_lob_tablespace", String.class, null);
    public static final StorageProperties SQLSERVER_DEFAULT_SCHEMA = new StorageProperties("storage_sqlserver_default_schema", String.class, null);
    /**
     * Max connections is an Integer with a default of 10, and the timeout is a Long in seconds
     * with a default of 30.
     */
    public static final StorageProperties DB_MAX_CONNECTIONS = new StorageProperties("storage_database_max_connections", Integer.class, STORAGE_DEFAULT_MAX_CONNECTIONS);
	public static final StorageProperties DB_CONNECTION_TIMEOUT_IN_SECS = new StorageProperties(
			"storage_database_connection_timeout_sec", Long.class, STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC);
    /**
     * The Windows authentication switch is a Boolean with a default of false.
     */
    public static final StorageProperties IS_WINDOWS_AUTH = new StorageProperties("KONY_SERVER_IS_WINDOWS_AUTHENTICATION_ENABLED", Boolean.class, false);

    /**
     * The generic parameter forces each default's type to match the declared class, and the
     * private constructor limits instances to the constants above.
     */
    private <T> StorageProperties(String name, Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }

}

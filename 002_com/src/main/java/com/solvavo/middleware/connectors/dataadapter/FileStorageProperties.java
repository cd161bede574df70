package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.middleware.config.ConfigProperty;

import java.util.concurrent.TimeUnit;

/**
 * Typed config entries for the file storage database pool, each with a name, a value type and a
 * default. DataAdapterUtil.constructStorageProperties reads both through getFromConfig.
 */
public class FileStorageProperties extends ConfigProperty {
	
	private static final int FILE_STORAGE_DEFAULT_MAX_CONNECTIONS = 10 ;
	/**
	 * Holds TimeUnit.SECONDS.toMillis(30), which is 30000.
	 */
	private static final long FILE_STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC = TimeUnit.SECONDS.toMillis(30);

	public static final FileStorageProperties
			FILE_STORAGE_DB_MAX_CONNECTIONS = new FileStorageProperties(
					"file_storage_database_max_connections", Integer.class,
			FILE_STORAGE_DEFAULT_MAX_CONNECTIONS);

	public static final FileStorageProperties
			FILE_STORAGE_DB_CONNECTION_TIMEOUT_IN_SECS = new FileStorageProperties(
					"file_storage_database_connection_timeout_sec", Long.class,
					FILE_STORAGE_DEFAULT_CONNECTION_TIMEOUT_SEC);

	/**
	 * The private constructor limits instances to the constants above. The type parameter makes
	 * each default match its declared class, such as Integer for the connection count.
	 */
	private <T> FileStorageProperties(String name, Class<T> type, T defaultValue) {
		super(name, type, defaultValue);
	}
}

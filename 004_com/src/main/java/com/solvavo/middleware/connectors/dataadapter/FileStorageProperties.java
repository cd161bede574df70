/*
 * Defines a fixed set of typed configuration keys for the file storage connector, each with a
 * name, a value type and a default value.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.middleware.config.ConfigProperty;

import java.util.concurrent.TimeUnit;

public final class FileStorageProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    public static final FileStorageProperties<Integer> FILE_STORAGE_DB_MAX_CONNECTIONS
        = new FileStorageProperties<>("file_storage_database_max_connections", Integer.class, 10);

    /**
     * The default is TimeUnit.SECONDS.toMillis(30), which evaluates to 30000.
     */
    public static final FileStorageProperties<Long> FILE_STORAGE_DB_CONNECTION_TIMEOUT_IN_SECS
        = new FileStorageProperties<>("file_storage_database_connection_timeout_sec",
            Long.class, TimeUnit.SECONDS.toMillis(30));

    /**
     * Both S3 keys default to null, so no bucket or region value is supplied by default.
     */
    public static final FileStorageProperties<String> FSA_S3_BUCKET_NAME
        = new FileStorageProperties<>("SERVER_FSA_BUCKET", String.class, null);

    public static final FileStorageProperties<String> FSA_S3_REGION_NAME
        = new FileStorageProperties<>("ENV_REGION", String.class, null);

    /**
     * Private, so the constants above are the only instances of this type.
     */
    private FileStorageProperties(String name, Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }
}

/*
 * Declares typed configuration keys for the file storage database connection, each pairing a
 * property name with a value class and a default. The constructor is private, so the constants
 * declared here are the only instances.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.middleware.config.ConfigProperty;

import java.util.concurrent.TimeUnit;

/**
 * Supported config properties for FileStorage
 */
public final class FileStorageProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    /**
     * An Integer key whose default is 10 connections.
     */
    public static final FileStorageProperties<Integer> FILE_STORAGE_DB_MAX_CONNECTIONS = new FileStorageProperties<>(
            "file_storage_database_max_connections", Integer.class, 10);

    public static final FileStorageProperties<Long> FILE_STORAGE_DB_CONNECTION_TIMEOUT_IN_SECS = new FileStorageProperties<>(
            "file_storage_database_connection_timeout_sec", Long.class, TimeUnit.SECONDS.toMillis(30));

    private FileStorageProperties(String name, Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }

}

package com.wellato.rdbms.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * A database transaction that spans several adapter calls of one request. While transaction mode is
 * on, the RDBMS adapter takes its connection from here (one per database, auto commit off) instead
 * of committing each statement; {@link #commitTransaction()} or {@link #rollbackTransaction()} ends
 * the work on all of them and {@link #clear()} closes them.
 */
public class TransactionInfo {

    private static final Logger LOGGER = LogManager.getLogger(TransactionInfo.class);

    private boolean transactionMode;
    private String transactionId;
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public synchronized boolean isTransactionMode() {
        return transactionMode;
    }

    /** Switches transaction mode on (with a new transaction id) or off. */
    public synchronized void setTransactionMode(boolean transactionMode) {
        if (transactionMode && !this.transactionMode) {
            transactionId = UUID.randomUUID().toString();
        }
        this.transactionMode = transactionMode;
    }

    /** Id of the current transaction, null when none was started. */
    public synchronized String getTransactionId() {
        return transactionId;
    }

    /** The connection enlisted for the given database key, or null. */
    public synchronized Connection getConnection(String connectionKey) {
        return connections.get(connectionKey);
    }

    /** Enlists a connection for the given database key; auto commit is switched off on it. */
    public synchronized void enlistConnection(String connectionKey, Connection connection) throws DataAdapterException {
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new DataAdapterException("Cannot start a transaction: " + e.getMessage(), e, 500, 0);
        }
        connections.put(connectionKey, connection);
    }

    public synchronized void commitTransaction() throws DataAdapterException {
        DataAdapterException failure = null;
        for (Map.Entry<String, Connection> entry : connections.entrySet()) {
            try {
                entry.getValue().commit();
            } catch (SQLException e) {
                LOGGER.error("Commit failed on {} in transaction {}", entry.getKey(), transactionId, e);
                if (failure == null) {
                    failure = new DataAdapterException("Transaction commit failed: " + e.getMessage(), e, 500, 0);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public synchronized void rollbackTransaction() throws DataAdapterException {
        DataAdapterException failure = null;
        for (Map.Entry<String, Connection> entry : connections.entrySet()) {
            try {
                entry.getValue().rollback();
            } catch (SQLException e) {
                LOGGER.error("Rollback failed on {} in transaction {}", entry.getKey(), transactionId, e);
                if (failure == null) {
                    failure = new DataAdapterException("Transaction rollback failed: " + e.getMessage(), e, 500, 0);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Closes the enlisted connections and switches transaction mode off. */
    public synchronized void clear() {
        for (Map.Entry<String, Connection> entry : connections.entrySet()) {
            try {
                entry.getValue().close();
            } catch (SQLException e) {
                LOGGER.warn("Closing connection {} failed", entry.getKey(), e);
            }
        }
        connections.clear();
        transactionMode = false;
        transactionId = null;
    }
}

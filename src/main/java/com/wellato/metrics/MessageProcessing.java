package com.wellato.metrics;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * Stores batches of metrics events (JSON texts taken from the in-memory queue) in the metrics table of the
 * admin database: one row per event with its request id, the time it was stored and the event JSON.
 */
public class MessageProcessing {

    static final String INSERT_EVENT = "INSERT INTO server_metrics_events (request_id, event_time, payload) "
            + "VALUES (?, ?, ?)";

    private static final Logger LOGGER = Logger.getLogger(MessageProcessing.class);

    private final DataSource dataSource;
    private final boolean largeTextAsStream;

    /**
     * @param dataSource the admin data source
     * @param databaseType the database type name (e.g. "oracle", "mysql"); on Oracle the payload is bound as a
     *            character stream, as its large text columns need
     */
    public MessageProcessing(final DataSource dataSource, final String databaseType) {
        this.dataSource = dataSource;
        this.largeTextAsStream = StringUtils.containsIgnoreCase(databaseType, "oracle");
    }

    /**
     * Stores the events in one transaction; a failed batch is rolled back and logged (the events are not
     * kept).
     */
    public void processMessages(final List<String> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        try (Connection connection = dataSource.getConnection()) {
            final boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(INSERT_EVENT)) {
                final Timestamp now = new Timestamp(System.currentTimeMillis());
                for (String message : messages) {
                    if (message == null) {
                        continue;
                    }
                    statement.setString(1, requestIdOf(message));
                    statement.setTimestamp(2, now);
                    if (largeTextAsStream) {
                        statement.setCharacterStream(3, new StringReader(message), message.length());
                    } else {
                        statement.setString(3, message);
                    }
                    statement.addBatch();
                }
                statement.executeBatch();
                connection.commit();
                LOGGER.D().debugLog(Logger.T, "Stored {} metrics events", messages.size());
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T, "Could not store {} metrics events", messages.size(), e);
        }
    }

    private static String requestIdOf(final String message) {
        try {
            final JSONObject json = new JSONObject(message);
            return json.optString("rid", null);
        } catch (JSONException e) {
            return null;
        }
    }
}

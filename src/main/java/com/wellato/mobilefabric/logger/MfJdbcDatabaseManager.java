/*
 * Inserts each log event as one table row through a data source found by JNDI name, as a log4j
 * database manager. getManager checks the table and column names, and the constructor builds one
 * parameterised INSERT whose column order fixes the parameter positions. startupInternal looks up
 * the data source, and connectAndStart opens a connection with auto-commit off and prepares the
 * statement. writeInternal binds and runs it per event, and commitAndClose commits and releases
 * everything. Rows written between connectAndStart and commitAndClose therefore commit together.
 */
package com.wellato.mobilefabric.logger;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AppenderLoggingException;
import org.apache.logging.log4j.core.appender.ManagerFactory;
import org.apache.logging.log4j.core.appender.db.AbstractDatabaseManager;
import org.apache.logging.log4j.core.appender.db.jdbc.ColumnConfig;

/**
 * Writes log events into a database table through a data source found by its JNDI name. Each column of the
 * table takes the event time, a literal or the text of a pattern layout; all values are JDBC parameters.
 */
public final class MfJdbcDatabaseManager extends AbstractDatabaseManager {

    /**
     * Table and column names are spliced into the SQL text, so they must be plain identifiers;
     * dots are allowed for a schema prefix, e.g. "audit.app_log" passes while "app log" or "log;x"
     * fails.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    private static final ManagerFactory<MfJdbcDatabaseManager, FactoryData> FACTORY = new Factory();

    private final String jndiName;
    private final String sql;
    private final List<ColumnConfig> columns;
    /**
     * The data source is kept for the manager's life; the connection and statement exist only
     * between connectAndStart and commitAndClose.
     */
    private DataSource dataSource;
    private Connection connection;
    private PreparedStatement statement;

    private MfJdbcDatabaseManager(final String name, final FactoryData data) {
        super(name, data.getBufferSize());
        this.jndiName = data.jndiName;
        this.columns = data.columns;
        // With columns ts and msg the statement becomes "INSERT INTO t (ts, msg) VALUES (?, ?)",
        // one placeholder per column in list order.
        final StringBuilder names = new StringBuilder();
        final StringBuilder values = new StringBuilder();
        for (ColumnConfig column : columns) {
            if (names.length() > 0) {
                names.append(", ");
                values.append(", ");
            }
            names.append(column.getColumnName());
            values.append('?');
        }
        this.sql = "INSERT INTO " + data.tableName + " (" + names + ") VALUES (" + values + ")";
    }

    /**
     * The manager of the table (shared by appenders with the same name).
     *
     * @throws IllegalArgumentException when the table or a column name is not a plain identifier
     */
    static MfJdbcDatabaseManager getManager(final String name, final int bufferSize, final String jndiName,
            final String tableName, final ColumnConfig[] columns) {
        if (tableName == null || !NAME.matcher(tableName).matches()) {
            throw new IllegalArgumentException("Invalid log table name: " + tableName);
        }
        // A null entry or a column without a valid name is refused before any manager is created
        // or shared, and at least one column is needed for the INSERT, so a null or empty array
        // fails too.
        final List<ColumnConfig> columnList = new ArrayList<>();
        if (columns != null) {
            for (ColumnConfig column : columns) {
                if (column == null || column.getColumnName() == null
                        || !NAME.matcher(column.getColumnName()).matches()) {
                    throw new IllegalArgumentException("Invalid log column: " + column);
                }
                columnList.add(column);
            }
        }
        if (columnList.isEmpty()) {
            throw new IllegalArgumentException("No columns for log table " + tableName);
        }
        return getManager(name, new FactoryData(bufferSize, jndiName, tableName, columnList), FACTORY);
    }

    @Override
    protected void startupInternal() throws NamingException {
        final InitialContext context = new InitialContext();
        // The context is closed once the lookup is done; only the data source is kept.
        try {
            dataSource = (DataSource) context.lookup(jndiName);
        } finally {
            context.close();
        }
    }

    @Override
    protected boolean shutdownInternal() {
        return commitAndClose();
    }

    @Override
    protected void connectAndStart() {
        try {
            connection = dataSource.getConnection();
            // Auto-commit is off so the writes of one batch are committed together by
            // commitAndClose.
            connection.setAutoCommit(false);
            statement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            // Releases whatever was opened before the failure and resets the fields, so a later
            // write finds no statement and is refused.
            commitAndClose();
            throw new AppenderLoggingException("Cannot connect to the log database " + jndiName, e);
        }
    }

    @Override
    protected void writeInternal(final LogEvent event, final Serializable serializable) {
        // The statement is set only by connectAndStart and reset by commitAndClose, so a write
        // outside that span fails here.
        if (statement == null) {
            throw new AppenderLoggingException("The log database is not connected");
        }
        try {
            // The index advances once per column in the same order the constructor listed them, so
            // each value lands on its own placeholder.
            int index = 1;
            for (ColumnConfig column : columns) {
                if (column.isEventTimestamp()) {
                    statement.setTimestamp(index++, new Timestamp(event.getTimeMillis()));
                } else if (column.getLiteralValue() != null) {
                    statement.setString(index++, column.getLiteralValue());
                } else {
                    final String value = column.getLayout() == null ? null : column.getLayout().toSerializable(event);
                    // Large text goes as a character stream with its length; a null value falls
                    // through to setNString or setString, which bind SQL NULL.
                    if (column.isClob() && value != null) {
                        statement.setCharacterStream(index++, new StringReader(value), value.length());
                    } else if (column.isUnicode()) {
                        statement.setNString(index++, value);
                    } else {
                        statement.setString(index++, value);
                    }
                }
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new AppenderLoggingException("Cannot write the log event to the database", e);
        }
    }

    @Override
    protected boolean commitAndClose() {
        // Each step has its own try, so a failed commit still closes the statement and connection;
        // the result is false if any step failed.
        boolean closed = true;
        try {
            if (connection != null && !connection.isClosed()) {
                connection.commit();
            }
        } catch (SQLException e) {
            closed = false;
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            closed = false;
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            closed = false;
        }
        // The fields are cleared even after a failure, so the next batch must connect again.
        statement = null;
        connection = null;
        return closed;
    }

    /** What the factory needs to create a manager. */
    private static final class FactoryData extends AbstractDatabaseManager.AbstractFactoryData {
        private final String jndiName;
        private final String tableName;
        private final List<ColumnConfig> columns;

        FactoryData(final int bufferSize, final String jndiName, final String tableName,
                final List<ColumnConfig> columns) {
            // No layout is given to the base factory data; each column carries its own.
            super(bufferSize, null);
            this.jndiName = jndiName;
            this.tableName = tableName;
            this.columns = columns;
        }
    }

    /** Creates managers. */
    private static final class Factory implements ManagerFactory<MfJdbcDatabaseManager, FactoryData> {
        @Override
        public MfJdbcDatabaseManager createManager(final String name, final FactoryData data) {
            return new MfJdbcDatabaseManager(name, data);
        }
    }
}

package com.wellato.mobilefabric.perf;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * Rotating day tables of performance data. The data of a day goes into table {@code <prefix><dayKey>}, with
 * the day key running from 1 to (days kept + 2): day key = (epoch day of the server's local date modulo
 * (days + 2)) + 1. When the day changes (and on the first check after start) the table of the next day is
 * emptied, so today's table keeps its rows and tomorrow's starts empty; the other tables hold the days kept.
 */
public class FabricPerfDataPurge {

    private static final Logger LOGGER = Logger.getLogger(FabricPerfDataPurge.class);

    /** Table names are built from the prefix, so it may only hold letters, digits and underscores. */
    private static final Pattern TABLE_PREFIX = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final DataSource dataSource;
    private final String tablePrefix;
    private final int numberOfTables;
    private long lastCheckedDay = Long.MIN_VALUE;

    /**
     * @param dataSource data source holding the day tables
     * @param tablePrefix name of the tables without the day key
     * @param numberOfDaysToPersistData days of data kept
     */
    public FabricPerfDataPurge(final DataSource dataSource, final String tablePrefix,
            final int numberOfDaysToPersistData) {
        if (tablePrefix == null || !TABLE_PREFIX.matcher(tablePrefix).matches()) {
            throw new IllegalArgumentException("Invalid performance table prefix: " + tablePrefix);
        }
        this.dataSource = dataSource;
        this.tablePrefix = tablePrefix;
        this.numberOfTables = Math.max(1, numberOfDaysToPersistData) + 2;
    }

    /** Day key (1 based) of today. */
    public int getCurrentDayKey() {
        return dayKeyOf(LocalDate.now().toEpochDay());
    }

    /** Name of the table of the given day key. */
    public String getTableName(final int dayKey) {
        return tablePrefix + dayKey;
    }

    /** Name of today's table. */
    public String getCurrentTableName() {
        return getTableName(getCurrentDayKey());
    }

    /**
     * Empties the next day's table when the day has changed since the last check (or on the first check).
     * A failed purge is logged and tried again at the next check.
     */
    public synchronized void checkDayRollOver() {
        final long today = LocalDate.now().toEpochDay();
        if (today == lastCheckedDay) {
            return;
        }
        final String nextTable = getTableName(dayKeyOf(today + 1));
        if (dataSource == null) {
            lastCheckedDay = today;
            return;
        }
        try (Connection connection = dataSource.getConnection();
                Statement statement = connection.createStatement()) {
            final int deleted = statement.executeUpdate("DELETE FROM " + nextTable);
            lastCheckedDay = today;
            LOGGER.D().debugLog(Logger.T, "Day roll over: emptied table {} ({} rows)", nextTable, deleted);
        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T, "Could not empty performance table {}", nextTable, e);
        }
    }

    private int dayKeyOf(final long epochDay) {
        return (int) Math.floorMod(epochDay, (long) numberOfTables) + 1;
    }
}

package com.wellato.mobilefabric.perf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.NamedThreadFactory;

/**
 * Writes rows of performance data into the rotating day tables ({@link FabricPerfDataPurge}) at a fixed
 * period, on one daemon thread. Values go in as JDBC parameters; the table and column names are fixed by the
 * reporter that owns this writer.
 */
public final class PerfTableReporter {

    private static final Logger LOGGER = Logger.getLogger(PerfTableReporter.class);

    private final String name;
    private final DataSource dataSource;
    private final FabricPerfDataPurge purge;
    private final boolean purgeOldData;
    private final List<String> columns;
    private final Supplier<List<Object[]>> rows;
    private ScheduledExecutorService executor;

    /**
     * @param name name of the reporter (thread name, log lines)
     * @param dataSource data source of the day tables
     * @param tablePrefix table name without the day key
     * @param numberOfDaysToPersistData days kept
     * @param purgeOldData whether the next day's table is emptied at each day change
     * @param columns the columns written, in the order of the row values
     * @param rows gives the rows to write at each run (and drains them)
     */
    public PerfTableReporter(final String name, final DataSource dataSource, final String tablePrefix,
            final int numberOfDaysToPersistData, final boolean purgeOldData, final List<String> columns,
            final Supplier<List<Object[]>> rows) {
        this.name = name;
        this.dataSource = dataSource;
        this.purge = new FabricPerfDataPurge(dataSource, tablePrefix, numberOfDaysToPersistData);
        this.purgeOldData = purgeOldData;
        this.columns = columns;
        this.rows = rows;
    }

    /** Starts writing every {@code periodInMinutes} minutes (at least 1). */
    public synchronized void start(final int periodInMinutes) {
        if (executor != null) {
            return;
        }
        final long period = Math.max(1, periodInMinutes);
        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name, true));
        executor.scheduleAtFixedRate(this::report, period, period, TimeUnit.MINUTES);
        LOGGER.D().debugLog(Logger.T, "Started reporter {} every {} minutes", name, period);
    }

    /** Stops the reporter; what was collected until now is written first. */
    public synchronized void stop() {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor = null;
        report();
        LOGGER.D().debugLog(Logger.T, "Stopped reporter {}", name);
    }

    /** Writes the rows collected since the last run into today's table. */
    public void report() {
        try {
            if (purgeOldData) {
                purge.checkDayRollOver();
            }
            final List<Object[]> toWrite = rows.get();
            if (toWrite == null || toWrite.isEmpty() || dataSource == null) {
                return;
            }
            final String sql = "INSERT INTO " + purge.getCurrentTableName() + " (" + StringUtils.join(columns, ", ")
                    + ") VALUES (" + StringUtils.repeat("?", ", ", columns.size()) + ")";
            try (Connection connection = dataSource.getConnection();
                    PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] row : toWrite) {
                    for (int i = 0; i < columns.size(); i++) {
                        statement.setObject(i + 1, i < row.length ? row[i] : null);
                    }
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            LOGGER.D().debugLog(Logger.T, "Reporter {} wrote {} rows", name, toWrite.size());
        } catch (SQLException | RuntimeException e) {
            LOGGER.E().errorLog(Logger.T, "Reporter {} could not write its rows (columns {})", name,
                    Arrays.toString(columns.toArray()), e);
        }
    }
}

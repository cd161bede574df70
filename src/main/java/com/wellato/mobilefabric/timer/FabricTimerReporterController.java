package com.wellato.mobilefabric.timer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import com.wellato.mobilefabric.perf.PerfStatistics;
import com.wellato.mobilefabric.perf.PerfTableReporter;
import com.wellato.mobilefabric.temenos.Logger;

/**
 * Starts and stops the reporter that writes the collected {@link FabricTimer} statistics of this server
 * instance into the rotating day tables, every {@link FabricTimerConfig#getReporterPollingPeriodInMinutes()}
 * minutes. One row per category, timer name, parent and attributes of each period.
 */
public final class FabricTimerReporterController {

    private static final Logger LOGGER = Logger.getLogger(FabricTimerReporterController.class);

    private static final List<String> COLUMNS = Arrays.asList("instance_id", "report_time", "timer_category",
            "timer_name", "parent_timer_name", "additional_info", "invocation_count", "error_count", "slow_count",
            "total_time_ms", "min_time_ms", "max_time_ms");

    private static PerfTableReporter reporter;

    private FabricTimerReporterController() {
    }

    /**
     * Starts the reporter (a reporter already running is stopped first). Nothing starts while timing is
     * disabled or without a data source.
     *
     * @param instanceId id of this server instance, written with every row
     * @param dataSource data source of the day tables
     * @param tablePrefix name of the day tables without the day key
     * @param purgeOldData whether the next day's table is emptied at each day change
     */
    public static synchronized void startFabricTimerReporter(final String instanceId, final DataSource dataSource,
            final String tablePrefix, final boolean purgeOldData) {
        stopFabricTimerReporter();
        if (!FabricTimerConfig.isEnabled() || dataSource == null) {
            LOGGER.D().debugLog(Logger.T, "Timer reporter not started (enabled {}, data source {})",
                    FabricTimerConfig.isEnabled(), dataSource != null);
            return;
        }
        reporter = new PerfTableReporter("KONY-SERVER-TIMER-REPORTER-", dataSource, tablePrefix,
                FabricTimerConfig.getNumberOfDaysToPersistData(), purgeOldData, COLUMNS, () -> rows(instanceId));
        reporter.start(FabricTimerConfig.getReporterPollingPeriodInMinutes());
    }

    /** Stops the reporter after writing what was collected; does nothing when none runs. */
    public static synchronized void stopFabricTimerReporter() {
        if (reporter != null) {
            reporter.stop();
            reporter = null;
        }
    }

    private static List<Object[]> rows(final String instanceId) {
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        final List<Object[]> rows = new ArrayList<>();
        for (PerfStatistics.Entry entry : FabricTimer.STATISTICS.drain()) {
            final List<String> key = entry.getKey();
            rows.add(new Object[] { instanceId, now, key.get(0), key.get(1), key.get(2), key.get(3),
                    entry.getCount(), entry.getErrorCount(), entry.getSlowCount(), entry.getTotalMillis(),
                    entry.getMinMillis(), entry.getMaxMillis() });
        }
        return rows;
    }
}

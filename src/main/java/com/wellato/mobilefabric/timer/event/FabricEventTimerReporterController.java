package com.wellato.mobilefabric.timer.event;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import com.wellato.mobilefabric.perf.PerfStatistics;
import com.wellato.mobilefabric.perf.PerfTableReporter;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.FabricTimerConfig;

/**
 * Starts and stops the reporter that writes the collected {@link FabricEventTimer} statistics of this server
 * instance into the rotating event day tables.
 */
public final class FabricEventTimerReporterController {

    private static final Logger LOGGER = Logger.getLogger(FabricEventTimerReporterController.class);

    private static final List<String> COLUMNS = Arrays.asList("instance_id", "report_time", "timer_type",
            "timer_name", "topic", "additional_info", "event_count", "error_count", "slow_count", "total_time_ms",
            "min_time_ms", "max_time_ms");

    private static PerfTableReporter reporter;

    private FabricEventTimerReporterController() {
    }

    /**
     * Starts the reporter (a reporter already running is stopped first). Nothing starts while timing is
     * disabled or without a data source.
     */
    public static synchronized void startFabricEventTimerReporter(final String instanceId,
            final DataSource dataSource, final String tablePrefix, final boolean purgeOldData) {
        stopFabricEventTimerReporter();
        if (!FabricTimerConfig.isEnabled() || dataSource == null) {
            LOGGER.D().debugLog(Logger.T, "Event timer reporter not started (enabled {}, data source {})",
                    FabricTimerConfig.isEnabled(), dataSource != null);
            return;
        }
        reporter = new PerfTableReporter("KONY-SERVER-EVENT-TIMER-REPORTER-", dataSource, tablePrefix,
                FabricTimerConfig.getNumberOfDaysToPersistData(), purgeOldData, COLUMNS, () -> rows(instanceId));
        reporter.start(FabricTimerConfig.getReporterPollingPeriodInMinutes());
    }

    /** Stops the reporter after writing what was collected; does nothing when none runs. */
    public static synchronized void stopFabricEventTimerReporter() {
        if (reporter != null) {
            reporter.stop();
            reporter = null;
        }
    }

    private static List<Object[]> rows(final String instanceId) {
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        final List<Object[]> rows = new ArrayList<>();
        for (PerfStatistics.Entry entry : FabricEventTimer.STATISTICS.drain()) {
            final List<String> key = entry.getKey();
            rows.add(new Object[] { instanceId, now, key.get(0), key.get(1), key.get(2), key.get(3),
                    entry.getCount(), entry.getErrorCount(), entry.getSlowCount(), entry.getTotalMillis(),
                    entry.getMinMillis(), entry.getMaxMillis() });
        }
        return rows;
    }
}

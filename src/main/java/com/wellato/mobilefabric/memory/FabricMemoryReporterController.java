package com.wellato.mobilefabric.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import com.wellato.mobilefabric.perf.PerfTableReporter;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.FabricTimerConfig;

/**
 * Starts and stops the reporter that samples the memory and threads of this JVM every
 * {@link FabricMemoryConfig#getReporterPollingPeriodInMinutes()} minutes and writes one row per sample into
 * the rotating environment day tables.
 */
public final class FabricMemoryReporterController {

    private static final Logger LOGGER = Logger.getLogger(FabricMemoryReporterController.class);

    private static final List<String> COLUMNS = Arrays.asList("instance_id", "report_time", "heap_used",
            "heap_committed", "heap_max", "non_heap_used", "non_heap_committed", "thread_count",
            "available_processors");

    private static PerfTableReporter reporter;

    private FabricMemoryReporterController() {
    }

    /**
     * Starts the reporter (a reporter already running is stopped first). Nothing starts while memory
     * monitoring is disabled or without a data source.
     */
    public static synchronized void startFabricMemoryReporter(final String instanceId, final DataSource dataSource,
            final String tablePrefix) {
        stopFabricMemoryReporter();
        if (!FabricMemoryConfig.isEnabled() || dataSource == null) {
            LOGGER.D().debugLog(Logger.T, "Memory reporter not started (enabled {}, data source {})",
                    FabricMemoryConfig.isEnabled(), dataSource != null);
            return;
        }
        reporter = new PerfTableReporter("KONY-SERVER-MEMORY-REPORTER-", dataSource, tablePrefix,
                FabricTimerConfig.getNumberOfDaysToPersistData(), true, COLUMNS,
                () -> Collections.singletonList(sample(instanceId)));
        reporter.start(FabricMemoryConfig.getReporterPollingPeriodInMinutes());
    }

    /** Stops the reporter (writing one last sample); does nothing when none runs. */
    public static synchronized void stopFabricMemoryReporter() {
        if (reporter != null) {
            reporter.stop();
            reporter = null;
        }
    }

    private static Object[] sample(final String instanceId) {
        final MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        final MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        return new Object[] { instanceId, new Timestamp(System.currentTimeMillis()), heap.getUsed(),
                heap.getCommitted(), heap.getMax(), nonHeap.getUsed(), nonHeap.getCommitted(),
                ManagementFactory.getThreadMXBean().getThreadCount(), Runtime.getRuntime().availableProcessors() };
    }
}

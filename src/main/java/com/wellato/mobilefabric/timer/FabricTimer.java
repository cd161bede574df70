package com.wellato.mobilefabric.timer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.perf.PerfStatistics;
import com.wellato.mobilefabric.temenos.Logger;

/**
 * Measures one piece of work (a service call or one of its stages). A timer starts with
 * {@link #startNew(FabricTimerCategory, String, String, Map)}, can be marked as failed or discarded, and is
 * recorded when closed: while timing is enabled ({@link FabricTimerConfig}) its time goes into the collected
 * statistics that {@link FabricTimerReporterController} writes to the database. Starting a timer also sets
 * the stage name of the thread's diagnostic context.
 */
public final class FabricTimer {

    private static final Logger LOGGER = Logger.getLogger(FabricTimer.class);

    /** Timer statistics collected until the reporter writes them. */
    static final PerfStatistics STATISTICS = new PerfStatistics();

    private final FabricTimerCategory category;
    private final String timerName;
    private final String parentTimerName;
    private final Map<String, String> additionalTimerInfo;
    private final long startNanos;
    private long elapsedMillis = -1L;
    private boolean error;
    private boolean discarded;

    private FabricTimer(final FabricTimerCategory category, final String timerName, final String parentTimerName,
            final Map<String, String> additionalTimerInfo) {
        this.category = category;
        this.timerName = timerName;
        this.parentTimerName = parentTimerName;
        this.additionalTimerInfo = additionalTimerInfo == null ? Collections.<String, String>emptyMap()
                : new TreeMap<>(additionalTimerInfo);
        this.startNanos = System.nanoTime();
    }

    /** Starts a timer. */
    public static FabricTimer startNew(final FabricTimerCategory category, final String timerName,
            final String parentTimerName) {
        return startNew(category, timerName, parentTimerName, null);
    }

    /**
     * Starts a timer.
     *
     * @param category what is measured
     * @param timerName name of the timer
     * @param parentTimerName name of the enclosing timer, or null / empty
     * @param additionalTimerInfo more attributes reported with the timer (service name, version, ...)
     */
    public static FabricTimer startNew(final FabricTimerCategory category, final String timerName,
            final String parentTimerName, final Map<String, String> additionalTimerInfo) {
        DiagnosticContext.setStageName(timerName);
        return new FabricTimer(category, timerName, parentTimerName, additionalTimerInfo);
    }

    /** Records a time measured elsewhere (for example of asynchronous work). */
    public static void manualUpdate(final FabricTimerCategory category, final String timerName,
            final String parentTimerName, final long elapsedTimeInMilliseconds) {
        manualUpdate(category, timerName, parentTimerName, elapsedTimeInMilliseconds, false, null);
    }

    /** Records a time measured elsewhere, with its error flag and more attributes. */
    public static void manualUpdate(final FabricTimerCategory category, final String timerName,
            final String parentTimerName, final long elapsedTimeInMilliseconds, final boolean isError,
            final Map<String, String> additionalTimerInfo) {
        record(category, timerName, parentTimerName,
                additionalTimerInfo == null ? null : new TreeMap<>(additionalTimerInfo), elapsedTimeInMilliseconds,
                isError);
    }

    /** Marks the measured work as failed. */
    public synchronized void markAsError() {
        this.error = true;
    }

    /** The timer is not recorded when it is closed. */
    public synchronized void discard() {
        this.discarded = true;
    }

    /** Stops the timer and records it (unless discarded); later calls do nothing. */
    public void close() {
        final long elapsed;
        final boolean failed;
        synchronized (this) {
            if (elapsedMillis >= 0) {
                return;
            }
            elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
            if (discarded) {
                LOGGER.D().debugLog(Logger.T, "Timer {} discarded after {} ms", timerName, elapsedMillis);
                return;
            }
            elapsed = elapsedMillis;
            failed = error;
        }
        record(category, timerName, parentTimerName, additionalTimerInfo, elapsed, failed);
    }

    /** Time from start to close, or to now while the timer runs. */
    public synchronized long getElapsedTimeInMilliseconds() {
        return elapsedMillis >= 0 ? elapsedMillis : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    public String getTimerName() {
        return timerName;
    }

    private static void record(final FabricTimerCategory category, final String timerName,
            final String parentTimerName, final Map<String, String> additionalTimerInfo, final long elapsed,
            final boolean isError) {
        if (!FabricTimerConfig.isEnabled()) {
            return;
        }
        final String info = additionalTimerInfo == null || additionalTimerInfo.isEmpty() ? ""
                : additionalTimerInfo.toString();
        STATISTICS.record(Arrays.asList(category == null ? "" : category.name(), StringUtils.defaultString(timerName),
                StringUtils.defaultString(parentTimerName), info), elapsed, isError,
                elapsed >= FabricTimerConfig.getThresholdInMilliSeconds());
        LOGGER.D().debugLog(Logger.T, "Timer {} ({}) took {} ms, error {}", timerName, category, elapsed, isError);
    }
}

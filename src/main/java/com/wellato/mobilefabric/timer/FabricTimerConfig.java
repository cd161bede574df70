package com.wellato.mobilefabric.timer;

/**
 * Settings of the performance timers, set at start-up from the monitoring properties.
 */
public final class FabricTimerConfig {

    /** Days of timer data kept in the rotating day tables. */
    private static final int NUMBER_OF_DAYS_TO_PERSIST_DATA = 7;

    private static volatile boolean enabled;
    private static volatile int thresholdInMilliSeconds = 100;
    private static volatile int reporterPollingPeriodInMinutes = 1;

    private FabricTimerConfig() {
    }

    /** Whether timers are recorded and reported. */
    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(final boolean enabled) {
        FabricTimerConfig.enabled = enabled;
    }

    /** Timers that take at least this long are counted as slow. */
    public static int getThresholdInMilliSeconds() {
        return thresholdInMilliSeconds;
    }

    public static void setThresholdInMilliSeconds(final int thresholdInMilliSeconds) {
        FabricTimerConfig.thresholdInMilliSeconds = Math.max(0, thresholdInMilliSeconds);
    }

    /** How often the reporter writes the collected timers, in minutes (at least 1). */
    public static int getReporterPollingPeriodInMinutes() {
        return reporterPollingPeriodInMinutes;
    }

    public static void setReporterPollingPeriodInMinutes(final int reporterPollingPeriodInMinutes) {
        FabricTimerConfig.reporterPollingPeriodInMinutes = Math.max(1, reporterPollingPeriodInMinutes);
    }

    public static int getNumberOfDaysToPersistData() {
        return NUMBER_OF_DAYS_TO_PERSIST_DATA;
    }
}

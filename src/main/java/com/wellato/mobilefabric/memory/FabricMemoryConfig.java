package com.wellato.mobilefabric.memory;

/**
 * Settings of the memory (environment) reporter, set at start-up from the monitoring properties.
 */
public final class FabricMemoryConfig {

    private static volatile boolean enabled;
    private static volatile int reporterPollingPeriodInMinutes = 1;

    private FabricMemoryConfig() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(final boolean enabled) {
        FabricMemoryConfig.enabled = enabled;
    }

    /** How often memory is sampled and written, in minutes (at least 1). */
    public static int getReporterPollingPeriodInMinutes() {
        return reporterPollingPeriodInMinutes;
    }

    public static void setReporterPollingPeriodInMinutes(final int reporterPollingPeriodInMinutes) {
        FabricMemoryConfig.reporterPollingPeriodInMinutes = Math.max(1, reporterPollingPeriodInMinutes);
    }
}

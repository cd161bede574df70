package com.wellato.mobilefabric.timer.event;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import com.wellato.mobilefabric.perf.PerfStatistics;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.FabricTimerConfig;

/**
 * Times of events: how long an event waited in its queue and how long it took to process. Recorded while
 * timing is enabled ({@link FabricTimerConfig}); {@link FabricEventTimerReporterController} writes them.
 */
public final class FabricEventTimer {

    private static final Logger LOGGER = Logger.getLogger(FabricEventTimer.class);

    static final String QUEUE_TIME = "QUEUE_TIME";
    static final String PROCESS_TIME = "PROCESS_TIME";

    /** Event time statistics collected until the reporter writes them. */
    static final PerfStatistics STATISTICS = new PerfStatistics();

    private FabricEventTimer() {
    }

    /** Records the time an event of the topic waited in the queue. */
    public static void manualUpdateEventQueueTime(final String timerName, final String topic,
            final long elapsedTimeInMilliseconds) {
        record(QUEUE_TIME, timerName, topic, null, elapsedTimeInMilliseconds, false);
    }

    /**
     * Records the processing time of an event of the topic; a positive "subscribers_error_count" attribute
     * counts it as failed.
     */
    public static void manualUpdateEventProcessTime(final String topic, final long elapsedTimeInMilliseconds,
            final Map<String, String> additionalEventInfo) {
        final boolean error = additionalEventInfo != null
                && StringUtils.isNumeric(additionalEventInfo.get("subscribers_error_count"))
                && Long.parseLong(additionalEventInfo.get("subscribers_error_count")) > 0;
        record(PROCESS_TIME, topic, topic, additionalEventInfo, elapsedTimeInMilliseconds, error);
    }

    private static void record(final String type, final String timerName, final String topic,
            final Map<String, String> info, final long elapsed, final boolean error) {
        if (!FabricTimerConfig.isEnabled()) {
            return;
        }
        final String infoText = info == null || info.isEmpty() ? "" : new TreeMap<>(info).toString();
        STATISTICS.record(Arrays.asList(type, StringUtils.defaultString(timerName), StringUtils.defaultString(topic),
                infoText), elapsed, error, elapsed >= FabricTimerConfig.getThresholdInMilliSeconds());
        LOGGER.D().debugLog(Logger.T, "Event {} of topic {}: {} ms", type, topic, elapsed);
    }
}

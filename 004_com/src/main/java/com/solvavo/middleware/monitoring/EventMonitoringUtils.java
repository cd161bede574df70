/*
 * Records timing metrics for one event through FabricEventTimer, but only when performance
 * measurement is enabled in configuration. A PROCESSING status reports how long the event waited
 * in the queue. PROCESSED or FAILED_TO_NOTIFY reports elapsed processing time, together with a map
 * of descriptive attributes. Any other status records nothing.
 */
package com.solvavo.middleware.monitoring;

import static com.wellato.mobilefabric.temenos.Logger.T;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.event.FabricEventTimer;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventStatus;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class EventMonitoringUtils {

	private static final Logger LOGGER = Logger.getLogger(EventMonitoringUtils.class);

	public static void updateEventMonitoringData(EventStatus eventStatus, EventData eventData) {
		// The flag is read again on every call rather than cached in this class.
		boolean isMonitoringEnabled = MonitoringProperties.ENABLE_PERF_MEASUREMENT.getFromConfig();
		if (isMonitoringEnabled) {
			LOGGER.D().debugLog(T,
					"Inside updateEventMonitoringData with status {} and topic {}",
					eventStatus, eventData.getTopic());
			// The queue-time key joins the topic and the event's own status name with an
			// underscore, so a topic named orders gives orders_ followed by that status name.
			if (eventStatus == EventStatus.PROCESSING) {
				// This will update the total event queue time for this event
				FabricEventTimer.manualUpdateEventQueueTime(
						eventData.getTopic() + "_" + eventData.getStatus().name(),
						eventData.getTopic(), eventData.getMonitoringData().getWaitTimeInMilliseconds());
			} else if (eventStatus == EventStatus.PROCESSED || eventStatus == EventStatus.FAILED_TO_NOTIFY) {
				// Every attribute value is a string, so the two counters are converted with
				// String.valueOf before being added.
				Map<String, String> additionalEventInfo = new HashMap<>();
				additionalEventInfo.put("event_type", getEventType(eventData));
				additionalEventInfo.put("event_source", eventData.getProducer());
				additionalEventInfo.put("app_name", eventData.getAppName());
				additionalEventInfo.put("subscribers_count",
						String.valueOf(eventData.getMonitoringData().getSubscriberCount()));
				additionalEventInfo.put("subscribers_error_count",
						String.valueOf(eventData.getMonitoringData().getSubscriberErrorCount()));
				// This will update the monitoring data for this event - processing time
				FabricEventTimer.manualUpdateEventProcessTime(
						eventData.getTopic(), eventData.getMonitoringData().getElapsedTimeInMilliseconds(),
						additionalEventInfo);
			}
		}
	}

	private static String getEventType(EventData eventData) {
		// A null, empty or whitespace-only type, for example "  ", is reported as Custom.
		return StringUtils.isNotBlank(eventData.getType()) ? eventData.getType() : "Custom";
	}

	private EventMonitoringUtils() {
	}

}

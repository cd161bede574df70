package com.solvavo.middleware.datasourcelogs;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventObserver;

/**
 * Class that observes data adapter events and logs them.
 *  
 */
public class ServiceExecutionObserver implements DataAdapterEventObserver
{

	@Override
	public void onEvent(DataAdapterEvent event) {
		// The event name is put in the thread context before logging so the log line carries it.
		DiagnosticLogService.saveLogMetaIntoNDC("event_type", event.getEventName());
		DiagnosticLogService.logEvent(event);
	}
}

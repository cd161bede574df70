/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * Keeps the workflow events sent to clients that await an acknowledgement, and marks them processed
 * when the client acknowledges them.
 */
package com.wellato.workflow.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.solvavo.middleware.api.events.WorkflowEventsService;
import com.solvavo.middleware.exceptions.WorkflowServiceException;

public class WorkflowEventsServiceImpl implements WorkflowEventsService {

    private static final Map<String, Boolean> PROCESSED_BY_EVENT_ID = new ConcurrentHashMap<>();

    /** Records an event sent to a client; it is not processed until acknowledged. */
    public void recordEvent(final String eventId) {
        PROCESSED_BY_EVENT_ID.putIfAbsent(eventId, Boolean.FALSE);
    }

    @Override
    public void updateEventAsProcessed(final String eventId) throws WorkflowServiceException {
        if (PROCESSED_BY_EVENT_ID.replace(eventId, Boolean.TRUE) == null) {
            throw new WorkflowServiceException("No workflow event with id " + eventId + " awaits acknowledgement",
                    "700016");
        }
    }
}

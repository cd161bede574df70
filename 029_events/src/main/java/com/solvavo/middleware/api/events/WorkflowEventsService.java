/*
 * Service contract with one operation, which marks the workflow event with the given id as
 * processed and reports failure as a WorkflowServiceException.
 */
package com.solvavo.middleware.api.events;

import com.solvavo.middleware.exceptions.WorkflowServiceException;
import com.solvavo.middleware.service.registry.MappableService;

public interface WorkflowEventsService extends MappableService {
    void updateEventAsProcessed(String eventId) throws WorkflowServiceException;
}

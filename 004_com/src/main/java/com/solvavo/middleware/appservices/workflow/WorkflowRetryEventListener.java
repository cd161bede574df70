/*
 * Subscribes to the workflow retry topic and restarts a workflow from a failed task. The event
 * payload is read as a task id and passed to the registered WorkflowTaskExecutionService. Any
 * exception is logged, not rethrown.
 */
package com.solvavo.middleware.appservices.workflow;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.manager.WorkflowTaskExecutionService;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;
import com.solvavo.middleware.service.registry.ServiceRegistry;

@IntegrationEventSubscriber(topics = "system/internal/listener/workflow/retry")
public class WorkflowRetryEventListener implements EventSubscriber {

  private static final Logger LOGGER = Logger.getLogger(WorkflowRetryEventListener.class);

  @Override
  public void onEvent(EventData eventData) {
    Long workflowTaskId = null;
    try {
      // The payload must be a Number; an Integer 42 becomes 42L. A payload of another type throws
      // ClassCastException, which is logged by the catch below.
      workflowTaskId = ((Number) eventData.getData()).longValue();
      WorkflowTaskExecutionService workflowTaskService = ServiceRegistry
          .getService(WorkflowTaskExecutionService.class);
      workflowTaskService.retryWorkflowFromFailedTask(workflowTaskId);
    } catch (Exception e) {
      // Catching Exception here keeps a failed retry from reaching the event publisher.
      LOGGER.E().errorLog(Logger.T, "Exception occured while processing the workflow retry", e);
    }
  }

}

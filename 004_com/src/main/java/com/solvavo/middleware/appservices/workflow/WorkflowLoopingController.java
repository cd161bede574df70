package com.solvavo.middleware.appservices.workflow;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.controller.LogData;
import com.wellato.workflow.looping.event.ConcurrentLoopingEventData;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;

/**
 * Runs one looping service task per event and reports the outcome through the event's future. The
 * diagnostic context is first filled from the parent log data carried in the global context, so
 * log lines stay tied to the parent run. The component is processed with the event's global
 * context, metadata and node. The future is then completed normally, or exceptionally with the
 * caught exception. The diagnostic context is always removed afterwards.
 */
@IntegrationEventSubscriber(topics = "system/internal/workflow/looping/controller")
public class WorkflowLoopingController implements EventSubscriber {

  private static final Logger LOGGER = Logger.getLogger(WorkflowLoopingController.class);

  @Override
  public void onEvent(EventData eventData) {
    ConcurrentLoopingEventData concurrentLoopingEventData = (ConcurrentLoopingEventData) eventData.getData();
    WorkflowUtils.populateDiagnosticContext((LogData) concurrentLoopingEventData.getGlobalContext().getAdditionalProperty("parentLogData"));
    LOGGER.I().infoLog(Logger.T, "Received event to execute looping service task with loop id {}", concurrentLoopingEventData.getLoopID());
    try {
      concurrentLoopingEventData.getComponent().process(concurrentLoopingEventData.getGlobalContext(), concurrentLoopingEventData.getComponentMetadata(),
          concurrentLoopingEventData.getNode());
      // Completing the future with null signals success to whoever waits on it. The catch below
      // completes it exceptionally instead, so the waiter is released in both cases.
      concurrentLoopingEventData.getFuture().complete(null);
    } catch (Exception e) {
      LOGGER.E().errorLog(Logger.T, "Error occurred while executing service task.", e.getCause());
      concurrentLoopingEventData.getFuture().completeExceptionally(e);
    } finally {
      // Removing the diagnostic context in finally keeps this thread's next event from logging
      // under the previous parent's data.
      DiagnosticContext.remove();
    }
  }
}

/*
 * Starts an API-triggered workflow instance asynchronously when an event arrives on the internal
 * apiAsyncWorkflow topic. The event payload already carries everything needed: the metadata, node,
 * global context, log data, GUID, correlation attributes and executor. The subscriber restores the
 * diagnostic context, records the publisher's log data in the global context, and calls the
 * executor's initiateWorkflow. A WorkflowException is logged rather than rethrown.
 */
package com.solvavo.middleware.api.workflow;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.exception.WorkflowException;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.utilities.JsonUtil;

@IntegrationEventSubscriber(topics = "system/internal/listener/workflow/apiAsyncWorkflow")
public class WorkflowAPIAsyncSubscriber implements EventSubscriber {
    private static final Logger LOGGER = Logger.getLogger(WorkflowAPIAsyncSubscriber.class);

    @Override
    public void onEvent(EventData eventData) {
        // The cast assumes every payload on this topic is APIWorkflowAsyncEventData; any other
        // type throws ClassCastException.
        APIWorkflowAsyncEventData workflowContext = (APIWorkflowAsyncEventData) eventData.getData();
        LOGGER.D().debugLog(Logger.T, "Inside onEvent method of {} subscriber of workflow: {}.",
                getClass().getSimpleName(), workflowContext.getWorkflowMetadata().getWorkflowName());
        WorkflowUtils.populateDiagnosticContext(workflowContext.getLogData());
        workflowContext.getGlobalContext().addAdditionalProperty("parentLogData", workflowContext.getLogData());
        // The executor carried by the payload must be an APIWorkflowExecutorServiceImpl, or this
        // cast fails before initiation.
        APIWorkflowExecutorServiceImpl executorService = (APIWorkflowExecutorServiceImpl) workflowContext.getExecutorService();
        try {
            LOGGER.D().debugLog(Logger.T, "executing initiate workflow from {} subscriber of workflow: {}",
                    getClass().getSimpleName(), workflowContext.getWorkflowMetadata().getWorkflowName());
            // The correlation attributes map is serialised to a JSON string and passed as the last
            // argument.
            executorService.initiateWorkflow(
                    workflowContext.getWorkflowNode(),
                    workflowContext.getGlobalContext(),
                    workflowContext.getWorkflowMetadata(),
                    workflowContext.getInstanceGuid(),
                    JsonUtil.mapToJson(workflowContext.getCorrelationAttributes()).toString());

        } catch (WorkflowException e) {
            // Only a WorkflowException is caught; any other exception propagates out of onEvent.
            LOGGER.E().errorLog(Logger.T, "Workflow execution of workflowInstanceId: {} failed with error:",
                    workflowContext.getInstanceGuid(), e);
        }
    }
}

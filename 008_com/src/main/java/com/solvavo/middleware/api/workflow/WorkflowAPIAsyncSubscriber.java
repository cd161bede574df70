/*
 * Handles the internal async-workflow topic by starting a new API workflow instance on whichever
 * node receives the event. It reuses the workflow node, global context, metadata, GUID and
 * executor carried in the payload. The parent's log data is placed in both the diagnostic context
 * and the global context before the start, so logs link back to the parent. A WorkflowException is
 * only logged, never rethrown.
 */
package com.solvavo.middleware.api.workflow;

import com.wellato.workflow.exception.WorkflowException;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.utilities.JsonUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event subscriber for workflow execution asynchronously which can be executed in clustered node using same logdata of
 * parent currently executing workflow instance.
 */
@IntegrationEventSubscriber(topics = "system/internal/listener/workflow/apiAsyncWorkflow")
public class WorkflowAPIAsyncSubscriber implements EventSubscriber {

    private static final Logger LOGGER = LogManager.getLogger(WorkflowAPIAsyncSubscriber.class);

    public void onEvent(EventData eventData) {
        // The payload is cast directly, so another data type raises a ClassCastException here.
        APIWorkflowAsyncEventData workflowContext = (APIWorkflowAsyncEventData) eventData.getData();
        LOGGER.debug("Inside onEvent method of {} subscriber of workflow: {}.", this.getClass().getSimpleName(),
                workflowContext.getWorkflowMetadata().getWorkflowName());
        WorkflowUtils.populateDiagnosticContext(workflowContext.getLogData());

        // Sets or replaces parentLogData, so the started workflow logs under the parent's data.
        workflowContext.getGlobalContext().addAdditionalProperty("parentLogData", workflowContext.getLogData());
        APIWorkflowExecutorServiceImpl executorService =
                (APIWorkflowExecutorServiceImpl) workflowContext.getExecutorService();
        try {
            LOGGER.debug("executing initiate workflow from {} subscriber of workflow: {}",
                    this.getClass().getSimpleName(), workflowContext.getWorkflowMetadata().getWorkflowName());
            // As on the event path, the correlation attributes are stored as the instance's linked
            // key in JSON form.
            executorService.initiateWorkflow(workflowContext.getWorkflowNode(), workflowContext.getGlobalContext(),
                    workflowContext.getWorkflowMetadata(), workflowContext.getInstanceGuid(),
                    JsonUtil.mapToJson(workflowContext.getCorrelationAttributes()).toString());
        } catch (WorkflowException e) {
            LOGGER.error("Workflow execution of workflowInstanceId: {} failed with error:", workflowContext
              .getInstanceGuid(), e);
        }
    }
}

/*
 * Receives events on the internal workflow-controller topic and runs the workflow each one
 * describes. The payload is a WorkflowEventContext, such as the one WorkflowExecutorImpl
 * publishes. onEvent first restores the event's log data into the diagnostic context. It then
 * either resumes the workflow at a given node element or runs it from the instance info, depending
 * on whether an element id is set.
 */
package com.solvavo.middleware.appservices.workflow;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.workflow.controller.WorkflowEventContext;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

@IntegrationEventSubscriber(topics = "system/internal/workflow/controller")
public class WorkflowController implements EventSubscriber {

	private static final Logger LOGGER = Logger.getLogger(WorkflowController.class);

	@Override
	public void onEvent(EventData eventData) {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onEvent(" + eventData.getTopic() + ")");
		try {
			// Any other payload type fails this cast; the failure is caught below and only logged.
			WorkflowEventContext workflowContext = (WorkflowEventContext) eventData.getData();
			WorkflowUtils.populateDiagnosticContext(workflowContext.getLogData());
			workflowContext.getGlobalContext().addAdditionalProperty("parentLogData", workflowContext.getLogData());
			if (isExecuteFromGivenNode(workflowContext)) {
				LOGGER.D().debugLog(Logger.T,
						"Received event to execute workflow from Node. workflowInstanceGuid:{}, nodeElementId:{}",
						workflowContext.getInstanceGuid(), workflowContext.getWorkflowNodeElementId());
				workflowContext.getWorkflowService().executeWorkflowFromGivenElement(workflowContext.getGlobalContext(),
						workflowContext.getWorkflowNode(), workflowContext.getInstanceGuid(),
						workflowContext.getWorkflowNodeElementId());
			} else {
				LOGGER.D().debugLog(Logger.T, "Received event to execute workflow. workflowInstanceId:{}",
						workflowContext.getInstanceGuid());
				workflowContext.getWorkflowService().executeWorkflow(workflowContext.getGlobalContext(),
						workflowContext.getWorkflowNode(), workflowContext.getInstanceInfo(),
						workflowContext.getInstanceGuid());
			}
		} catch (Throwable e) {
			LOGGER.E().errorLog(Logger.T, "Exception during workflow execution.", e);
		} finally {
			// Cleared in finally so the values set by populateDiagnosticContext do not stay on
			// this thread for later events.
			DiagnosticContext.remove();
			Tracer.stopSpan(span);
		}
	}

	/**
	 * A non-null element id selects resumption from that element; null runs the workflow with the
	 * instance info, which is null when no instance existed before.
	 */
	protected boolean isExecuteFromGivenNode(WorkflowEventContext workflowContext) {
		return workflowContext.getWorkflowNodeElementId() != null;
	}
}

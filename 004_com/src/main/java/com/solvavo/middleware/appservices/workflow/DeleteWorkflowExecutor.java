/*
 * Handles the workflow of a record that is being deleted. Before the operation it only looks up
 * the existing workflow instance; afterwards it terminates that instance with a note naming the
 * deleted record's primary-key hash. When the pre step yields no instance, nothing is terminated.
 */
package com.solvavo.middleware.appservices.workflow;

import com.wellato.component.GlobalContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.manager.WorkflowService;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.request.builder.RequestContext;

public class DeleteWorkflowExecutor extends AbstractWorkflowExecutor {

	private static final Logger LOGGER = Logger.getLogger(DeleteWorkflowExecutor.class);

	/**
	 * %s receives the primary-key hash computed from the request payload.
	 */
	private static final String ADDITIONAL_INFO = "Associated record %s has been deleted in the backend.";

	public DeleteWorkflowExecutor(RequestContext requestContext, WorkFlowMetadata workflowMetadata) {
		super(requestContext, workflowMetadata);
	}

	@Override
	public WorkflowInstanceInfo executePreWorkflow() throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "No pre workflow is needed for workflow deletion.");
		// Still fails with error 700002 when the workflow metadata is null.
		return getWorkflowInstanceInfo();
	}

	@Override
	public void executePostWorkflow(GlobalContext globalContext, WorkflowInstanceInfo instance,
			DataControllerRequest dcrRequest) throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Marking the instance as terminated as the record is being deleted.");
		if (instance != null) {
			WorkflowService service = getWorkFlowMetadata().getService();
			// The hash comes from the raw request JSON, not a backend response, so the request
			// payload must be a JSON object holding the keys.
			String primaryKey = WorkflowUtils.getPrimaryKeysHash(getObjectMetadata(),
					getRequestContext().getRawJson().getAsJsonObject());
			service.terminateWorkflow(instance.getId(), String.format(ADDITIONAL_INFO, primaryKey));
		}
	}
}

/*
 * Executor chosen when the request leaves the workflow field's value unchanged: both steps only
 * log, and the pre step returns null as the instance.
 */
package com.solvavo.middleware.appservices.workflow;

import com.wellato.component.GlobalContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.solvavo.middleware.controller.DataControllerRequest;

public class NoStateChangeWorkflowExecutor implements WorkflowExecutor {

	private static final Logger LOGGER = Logger.getLogger(NoStateChangeWorkflowExecutor.class);

	@Override
	public WorkflowInstanceInfo executePreWorkflow() throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "No state change observed. So skipping pre workflow.");
		// Returns null without looking up an instance, so no workflow metadata is needed.
		return null;
	}

	@Override
	public void executePostWorkflow(GlobalContext globalContext, WorkflowInstanceInfo workflowInstanceInfo,
			DataControllerRequest dcrRequest) throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "No state change observed. So skipping post workflow.");
	}
}

/*
 * Executor returned by the factory when workflow is not enabled for the object; neither step does
 * anything beyond logging.
 */
package com.solvavo.middleware.appservices.workflow;

import com.wellato.component.GlobalContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.solvavo.middleware.controller.DataControllerRequest;

public class NoopWorkflowExecutor implements WorkflowExecutor {
	private static final Logger LOGGER = Logger.getLogger(NoopWorkflowExecutor.class);

	@Override
	public WorkflowInstanceInfo executePreWorkflow() throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Worflow is not configured. So skipping pre workflow.");
		// No instance is looked up, so this works without workflow metadata or a request context.
		return null;
	}

	@Override
	public void executePostWorkflow(GlobalContext globalContext, WorkflowInstanceInfo workflowInstanceInfo,
			DataControllerRequest dcrRequest) throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Worflow is not configured. So skipping post workflow.");
	}
}

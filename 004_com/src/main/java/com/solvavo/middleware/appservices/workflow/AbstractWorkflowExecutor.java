/*
 * Base for workflow executors that share a request context and the workflow metadata resolved for
 * it. Subclasses call getWorkflowInstanceInfo to look up the current object's instance through
 * WorkflowUtils. They use getObjectMetadata to reach the object's metadata in the app metadata by
 * object id.
 */
package com.solvavo.middleware.appservices.workflow;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.builder.RequestContext;

public abstract class AbstractWorkflowExecutor implements WorkflowExecutor {
	private static final Logger LOGGER = Logger.getLogger(AbstractWorkflowExecutor.class);

	private final RequestContext requestContext;
	private final WorkFlowMetadata workflowMetadata;

	/**
	 * workflowMetadata may be null; the constructor accepts it, and the null is rejected later in
	 * getWorkflowInstanceInfo.
	 */
	public AbstractWorkflowExecutor(RequestContext requestContext, WorkFlowMetadata workflowMetadata) {
		this.requestContext = requestContext;
		this.workflowMetadata = workflowMetadata;
	}

	protected WorkflowInstanceInfo getWorkflowInstanceInfo() throws WorkflowException {
		// A null metadata fails with error 700002, naming the workflow id read from the object's
		// workflow field.
		if (workflowMetadata == null) {
			throw new WorkflowException(String.format(
					"Workflow not found with id [%s]. Please republish the Fabric app.", getWorkflowId()), "700002");
		}
		String objectId = requestContext.getObjectId();
		String appId = requestContext.getAppId();
		LOGGER.D().debugLog(Logger.T, "Workflow is enabled for the object {} app id {}", objectId, appId);
		return WorkflowUtils.getWorkflowInstance(requestContext, getObjectMetadata(), workflowMetadata.getWorkflowName(),
				workflowMetadata);
	}

	protected ObjectMetadata getObjectMetadata() {
		return requestContext.getAppMetadata().getObjectMetadata(requestContext.getObjectId());
	}

	protected RequestContext getRequestContext() {
		return requestContext;
	}

	protected WorkFlowMetadata getWorkFlowMetadata() {
		return workflowMetadata;
	}

	/**
	 * Reads the id from the object metadata rather than from workflowMetadata, because this is
	 * called exactly when workflowMetadata is null.
	 */
	private String getWorkflowId() {
		return requestContext.getAppMetadata().getObjectMetadata(requestContext.getObjectId()).getWorkflowField()
				.getWorkflowId();
	}

}

/*
 * Picks the workflow executor for an object request by comparing the workflow field's value before
 * and after the request. If workflow is not enabled, it returns NoopWorkflowExecutor. A delete
 * gets DeleteWorkflowExecutor without reading the old state. Otherwise it loads the record's
 * current backend state and returns NoStateChangeWorkflowExecutor when the value is unchanged, or
 * a WorkflowExecutorImpl with a prepared workflow node when it differs.
 */
package com.solvavo.middleware.appservices.workflow;

import com.google.gson.JsonObject;
import com.wellato.mapper.model.Node;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.solvavo.middleware.api.MWSupplier;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.TenantUtilities;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class WorkflowExecutorFactory {

	private static final Logger LOGGER = Logger.getLogger(WorkflowExecutorFactory.class);

	public static WorkflowExecutor getWorkflowExecutor(HttpServletRequest request, ObjectMetadata objectMetadata,
			RequestContext requestContext, MWSupplier supplier) throws WorkflowException, MiddlewareException {
		boolean isWorkflowEnabled = WorkflowUtils.isWorkflowEnabled(objectMetadata, requestContext);
		if (isWorkflowEnabled) {
			LOGGER.D().debugLog(Logger.T, "Workflow is configured.");
			FieldMetadata workflowField = objectMetadata.getWorkflowField();
			TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
			String workflowId = getWorkflowId(requestContext);
			// Looked up by the workflow id; a null result is not rejected here but later, in
			// AbstractWorkflowExecutor.getWorkflowInstanceInfo.
			WorkFlowMetadata metadata = tenantBean.getWorkflowMetadataManager().getWorkflowMetadataByName(workflowId);
			// Checked before the old state is fetched, so deletes skip the backend read.
			if (OperationEnum.delete.name().equals(requestContext.getDefaultOperation())) {
				LOGGER.D().debugLog(Logger.T, "Workflow delete identified.");
				return new DeleteWorkflowExecutor(requestContext, metadata);
			}
			Node workflowOldState = WorkflowUtils.getWorkflowOldState(request, requestContext,
					supplier.getServicesManager(request));
			// preState is null when the old record has no value for the field; a present value
			// must be a String, or the cast fails.
			String preState = workflowOldState.getValue(workflowField.getName()) != null
					? (String) (workflowOldState.getValue(workflowField.getName())).getAsNodePrimitive().getValue()
					: null;
			JsonObject payload = requestContext.getRawJson().getAsJsonObject();
			// The request payload must carry the workflow field: a missing key makes get return
			// null, and getAsString then fails.
			String postState = payload.get(workflowField.getName()).getAsString();
			Node workflowNode = WorkflowUtils.prepareWorkflowNode(request, requestContext);
			// The old state is attached under BACKEND_RESPONSE on the node that
			// WorkflowExecutorImpl later reads in its post step.
			workflowNode.setValue("BACKEND_RESPONSE", workflowOldState);

			LOGGER.D().debugLog(Logger.T, "Pre state {} and Post State {}", preState, postState);
			// StringUtils.equals treats two nulls as equal. For example, pre "Draft" and post
			// "Draft" give NoStateChangeWorkflowExecutor, while pre null and post "Draft" give
			// WorkflowExecutorImpl.
			if (StringUtils.equals(preState, postState)) {
				LOGGER.D().debugLog(Logger.T, "No state change identified.");
				return new NoStateChangeWorkflowExecutor();
			}
			LOGGER.D().debugLog(Logger.T, "State change got identified.");
			return new WorkflowExecutorImpl(requestContext, metadata, workflowNode);
		} else {
			LOGGER.D().debugLog(Logger.T, "Workflow is not configured.");
			return new NoopWorkflowExecutor();
		}
	}

	/**
	 * Reads the id from the object's workflow field in the app metadata, the same path
	 * AbstractWorkflowExecutor uses for its error message.
	 */
	private static String getWorkflowId(RequestContext requestContext) {
		return requestContext.getAppMetadata().getObjectMetadata(requestContext.getObjectId()).getWorkflowField()
				.getWorkflowId();
	}

	/**
	 * Private so the class is used only through its static method.
	 */
	private WorkflowExecutorFactory() {

	}
}

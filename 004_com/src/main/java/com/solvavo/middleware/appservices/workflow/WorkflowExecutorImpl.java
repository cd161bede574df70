/*
 * Drives a workflow whose state field is changed by the request, using the workflow node prepared
 * by the factory. executePreWorkflow looks up the instance, copies its stored context into the
 * node, validates the instance state and evaluates the workflow's pre-condition. After the backend
 * operation, executePostWorkflow refreshes the node from the response. Only when the response
 * opstatus is "0" does it evaluate the workflow expression and publish a WorkflowEventContext on
 * the internal controller topic, where WorkflowController runs the workflow. When no instance
 * exists yet, a new instance guid is derived from the backend primary keys.
 */
package com.solvavo.middleware.appservices.workflow;

import com.google.gson.JsonObject;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.workflow.controller.LogData;
import com.wellato.workflow.controller.WorkflowEventContext;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.manager.WorkflowService;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.util.WorkflowNodeUtils;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.request.builder.RequestContext;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class WorkflowExecutorImpl extends AbstractWorkflowExecutor {

	private static final Logger LOGGER = Logger.getLogger(WorkflowExecutorImpl.class);

	/**
	 * The node is shared by both steps: each step rewrites its FABRIC_WORKFLOW_CONTEXT element,
	 * and the post step reads its BACKEND_RESPONSE element.
	 */
	private final Node workflowNode;

	public WorkflowExecutorImpl(RequestContext requestContext, WorkFlowMetadata workflowMetadata, Node workflowNode) {
		super(requestContext, workflowMetadata);
		this.workflowNode = workflowNode;
	}

	@Override
	public WorkflowInstanceInfo executePreWorkflow() throws WorkflowException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executePreWorkFlow");

		// Throws error 700002 when the workflow metadata is null.
		WorkflowInstanceInfo instance = getWorkflowInstanceInfo();
		// Done before evaluatePreCondition so the node it receives carries the instance's stored
		// context.
		setWorkflowContextToWFNode(instance);
		WorkflowUtils.validateWorkflowInstanceState(instance);
		WorkflowService service = getWorkFlowMetadata().getService();
		service.evaluatePreCondition(workflowNode, instance);
		Tracer.stopSpan(span);
		return instance;
	}

	@Override
	public void executePostWorkflow(GlobalContext globalContext, WorkflowInstanceInfo workflowInstanceInfo,
			DataControllerRequest dcrRequest) throws WorkflowException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executePostWorkflow");
		try {
			// The instance passed in may be null on a first run, which gives the node an empty
			// context object.
			setWorkflowContextToWFNode(workflowInstanceInfo);
			WorkflowUtils.updateWorkflowNodeWithResponse(dcrRequest, workflowNode, getRequestContext());
			// BACKEND_RESPONSE must be a JSON node holding an opstatus member; a missing key makes
			// get return null, and getAsString then fails.
			JsonObject responseNode = ((JsonNode) workflowNode.getAsNodeElement("BACKEND_RESPONSE").getAsNode()).getJsonElement().getAsJsonObject();
			String opstatus = responseNode.get("opstatus").getAsString();
			// Only a zero opstatus triggers the workflow; any other value, such as "1", is only
			// logged.
			if ("0".equals(opstatus)) {
				WorkFlowMetadata workflowMetadata = getWorkFlowMetadata();
				WorkflowService service = workflowMetadata.getService();
				service.evaluateExpression(workflowNode, workflowInstanceInfo);
				LOGGER.D().debugLog(Logger.T, "Triggering workflow.");
				// The object's primary-key metadata is stored on the global context under
				// LINKED_KEY before the event is built.
				globalContext.addAdditionalProperty("LINKED_KEY", getObjectMetadata().getPrimaryKeys());
				// An existing instance keeps its guid; only a first run derives a new one from the
				// backend response.
				String instanceGuid = workflowInstanceInfo != null ? workflowInstanceInfo.getInstanceGuid()
						: getNewWorkflowInstanceGuid(responseNode, workflowMetadata);
				LogData logData = prepareLogData(instanceGuid);
				WorkflowEventContext workflowContext = new WorkflowEventContext(service, workflowNode, globalContext,
						workflowInstanceInfo, instanceGuid, logData);
				// The workflow is handed off through the event notifier instead of being run
				// inside this method.
				notifyWorkflowController(workflowContext);
			} else {
				LOGGER.D().debugLog(Logger.T,
						"Middleware service execution failed with opstatus {}. Workflow is not triggered.", opstatus);

			}
		} finally {
			Tracer.stopSpan(span);
		}
	}

	private String getNewWorkflowInstanceGuid(JsonObject responseNode, WorkFlowMetadata workflowMetadata)
			throws WorkflowException {
		String backendPrimaryKeys = WorkflowUtils.getPrimaryKeysHash(getObjectMetadata(), responseNode);
		// A blank hash means the response had no primary-key values, so no guid can be built; this
		// fails with error 700028.
		if (StringUtils.isBlank(backendPrimaryKeys)) {
			throw new WorkflowException(String.format(
					"Primary Key is missing in response. Hence, workflow cannot be started or resumed.",
					getRequestContext().getDefaultOperation()), "700028");
		}
		return WorkflowUtils.generateInstanceGuid(getRequestContext(), workflowMetadata.getWorkflowName(),
				backendPrimaryKeys);
	}

	private void notifyWorkflowController(WorkflowEventContext workflowContext) {
		EventData eventData = new EventData("system/internal/workflow/controller", workflowContext);
		EventController.getInstance().getEventNotifier().notify(eventData);
	}

	private LogData prepareLogData(String instanceGuid) {
		RequestContext requestContext = getRequestContext();
		// An API version of "1.0" gives just the app id; any other version, for example "2.0",
		// gives the app id followed by "/2.0".
		String svc = StringUtils.equals("1.0", requestContext.getApiVersion()) ? requestContext.getAppId()
				: String.format("%s/%s", requestContext.getAppId(), requestContext.getApiVersion());
		String tenantIdentifier = requestContext.getTenantBean().getTenantIdentifier();
		String requestId = requestContext.getRequestId();
		return new LogData(requestId, svc, requestContext.getObjectId(), getWorkFlowMetadata().getWorkflowName(),
				instanceGuid, tenantIdentifier);
	}

	/**
	 * A null instance, or an instance with no stored context, yields an empty JsonObject, so the
	 * node always receives a context element.
	 */
	private void setWorkflowContextToWFNode(WorkflowInstanceInfo instance) {
		JsonObject workflowContextJson = null;
		if (instance != null && instance.getWorkflowContext() != null) {
			workflowContextJson = instance.getWorkflowContext();
		} else {
			workflowContextJson = new JsonObject();
		}
		workflowNode.setValue("FABRIC_WORKFLOW_CONTEXT",
				WorkflowNodeUtils.getWorkflowContextNode(workflowContextJson));
	}
}

/*
 * Runs a named workflow for an API request described by an APIWorkflowData and returns a JSON
 * string that holds the workflow instance id. invokeWorkflow does the steps in order: it loads and
 * checks the metadata, builds the request node, derives an instance GUID and refuses one that
 * already has an instance record, then sets up diagnostic logging and a global context. In sync
 * mode the workflow runs inline and its end event output becomes the response. In async mode it is
 * handed to an event listener, and only the id is returned. The correlationFields field carries
 * the async correlation values from GUID generation to the async event.
 */
package com.solvavo.middleware.api.workflow;

import com.google.gson.JsonObject;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.rules.exception.ScriptException;
import com.wellato.workflow.controller.LogData;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ExpressionMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.WorkflowMode;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.workflow.integration.APIWorkflowData;
import com.solvavo.middleware.appservices.workflow.WorkflowSupplier;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.WorkflowServiceException;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;

/**
 * @category <p>
 *          APIWorkflowExecutorServiceImpl implementation for executing workflow through fabric APIs.
 *          </p>
 */

public class APIWorkflowExecutorServiceImpl extends AbstractWorkflowExecutorService implements
        WorkflowExecutorService {
    private static final Logger LOGGER = Logger.getLogger(APIWorkflowExecutorServiceImpl.class);
    /**
     * Key under which the instance GUID is added to every successful response, sync or async.
     */
    private static final String WORKFLOW_INSTANCE_ID = "workflowInstanceId";

    private final APIWorkflowData workflowData;
    /**
     * Set only by generateInstanceGuid in async mode and read by executeAsyncWorkflow, so the GUID
     * must be generated first; in sync mode it is not assigned here.
     */
    private Map<String, String> correlationFields;

    public APIWorkflowExecutorServiceImpl(APIWorkflowData workflowData) {
        this.workflowData = workflowData;
    }

    /**
     * Returns the response JSON as a string. Every failure surfaces as a WorkflowServiceException
     * carrying an error code. The diagnostic context and tracing span are released in the finally
     * block whether the call succeeds or throws.
     */
    @Override
    public String invokeWorkflow() throws WorkflowServiceException {
        LOGGER.D().debugLog(Logger.T, "Inside invokeWorkflow method for workflow : {} execution", workflowData.getWorkflowName());
        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "invokeWorkflow(" + workflowData.getWorkflowName() + ")");

        JsonObject finalResponse = new JsonObject();
        String instanceGUID = null;

        try {
            WorkFlowMetadata workflowMetadata = getWorkflowMetadata(workflowData.getWorkflowName());
            // Null metadata fails with 700002 and a null mode with 700033; this must precede every
            // getWorkflowMode call below.
            throwErrorOnInvalidWorkflowMetadata(workflowMetadata);

            // The request id is read by prepareWorkflowNode, prepareLogData and
            // prepareGlobalContext, so it has to be filled in before any of them.
            setRandomRequestIdToWorkflowDataIfNull(workflowData);

            LOGGER.D().debugLog(Logger.T, "Preparing workflow node for workflow: {}", workflowData.getWorkflowName());
            Node workflowNode = prepareWorkflowNode(workflowData.getRequestJson(), workflowData.getSessionMap(),
                    workflowData.getAuthToken(), workflowData.getRequestId(), workflowData.getClientUUID(),
                    workflowData.getTokenId());

            instanceGUID = generateInstanceGuid(workflowMetadata, workflowNode);
            WorkflowInstanceInfo instanceInfo = getWorkflowInstanceInfo(workflowMetadata.getWorkflowId(), instanceGUID);
            // A stored instance for this workflow id and GUID means the instance already exists,
            // so execution stops with 700032.
            if (instanceInfo != null) {
                throw new WorkflowServiceException(
                        String.format(
                                "Workflow instance already exists with workflowInstanceId: %s. Hence workflow cannot be executed.",
                                instanceGUID),
                        "700032");
            }
            LogData logData = prepareLogData(instanceGUID);
            // Log data derived from the GUID feeds the diagnostic context, which
            // DiagnosticContext.remove clears in finally.
            populateDiagnosticContext(logData);

            LOGGER.D().debugLog(Logger.T, "Preparing global context for workflow: {}.", workflowData.getWorkflowName());
            GlobalContext globalContext = prepareGlobalContext(logData, workflowData.getRequestId(), workflowData.getAuthToken());

            // Only sync mode prepares a parallel gateway future, and it does so before the
            // workflow starts so the engine can find it in the global context.
            if (WorkflowMode.SYNC.equals(workflowMetadata.getWorkflowMode())) {
                setCompletableFutureIfParallelGatewayExists(workflowMetadata, globalContext);
                finalResponse = executeSyncWorkflow(instanceGUID, workflowMetadata, workflowNode, globalContext);
            } else {
                // instanceInfo is always null here, because a non-null value threw above.
                executeAsyncWorkflow(instanceGUID, workflowMetadata, workflowNode, instanceInfo, logData, globalContext);
            }
            // For async runs the response holds only this property; for sync runs it is added next
            // to the end event output.
            finalResponse.addProperty(WORKFLOW_INSTANCE_ID, instanceGUID);
        } catch (MiddlewareException e) {
            throw new WorkflowServiceException(getErrorMessage(instanceGUID, e), String.valueOf(e.getOpstatusCode()), e);
        } catch (WorkflowException e) {
            throw new WorkflowServiceException(getErrorMessage(instanceGUID, e), e.getErrorCode(), e);
        } catch (WorkflowServiceException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.E().errorLog(Logger.T, "Internal error occurred while executing workflow: {}", workflowData.getWorkflowName());
            throw new WorkflowServiceException(e.getMessage(), "700035", e);
        } finally {
            DiagnosticContext.remove();
            Tracer.stopSpan(span);
        }
        return finalResponse.toString();
    }

    /**
     * Looks up the "outputParam" expression on the task's element metadata, cast to
     * ExpressionMeta; a task with no element metadata yields null.
     */
    @Override
    protected GenericExpression getOutputParamExpression(FlowElementMeta taskMetadata) {
        if (taskMetadata.getElementMeta() != null) {
            return ((ExpressionMeta) taskMetadata.getElementMeta()).getExpression("outputParam");
        }
        return null;
    }

    /**
     * Persists a new instance row with the service, operation, version and start time. It returns
     * an info object built from the generated row id, and that object's initiated date matches the
     * stored start time.
     */
    @Override
    protected WorkflowInstanceInfo createWorkflowInstanceMapping(long workflowId, String instanceGUID, String linkedKey)
            throws WorkflowException {
        LOGGER.D().debugLog(Logger.T, "Creating workflow instance for workflow: {} with instanceId: {}", workflowData.getWorkflowName(),
                instanceGUID);
        // One timestamp is used for both the stored row and the returned object so the two agree.
        Long startTimeInMillis = System.currentTimeMillis();
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        int instanceId = instanceDao.createWorkflowInstance(workflowId, instanceGUID, linkedKey, workflowData.getServiceName(),
                workflowData.getOperationName(), workflowData.getVersion(), startTimeInMillis);
        WorkflowInstanceInfo workflowInstanceInfo = new WorkflowInstanceInfo(instanceId, workflowId, instanceGUID);
        workflowInstanceInfo.setInitiatedDate(startTimeInMillis);
        return workflowInstanceInfo;
    }

    /**
     * Builds the service label from the name alone when the version is exactly "1.0", otherwise as
     * name/version, e.g. "Orders" with "2.0" gives "Orders/2.0"; the tenant identifier comes from
     * WorkflowSupplier.
     */
    protected LogData prepareLogData(String instanceGuid) throws MiddlewareException {
        String svc = StringUtils.equals("1.0", workflowData.getVersion()) ?
                workflowData.getServiceName() : String.format("%s/%s", workflowData.getServiceName(), workflowData.getVersion());
        return new LogData(workflowData.getRequestId(), svc, workflowData.getOperationName(), workflowData.getWorkflowName(),
                instanceGuid, WorkflowSupplier.getInstance().getTenantBean().getTenantIdentifier());
    }

    /**
     * Reads END_EVENT_OUTPUT_PARAMS from the FABRIC_WORKFLOW_CONTEXT node and returns it as a
     * JsonObject, or an empty object when the end event wrote nothing.
     */
    private JsonObject extractEndEventResponse(Node workflowNode) {
        LOGGER.D().debugLog(Logger.T, "Extracting output params of End Event task from workflow node.");
        NodeElement endEventOutputNode = workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode()
                .getValue("END_EVENT_OUTPUT_PARAMS");
        if (endEventOutputNode != null) {
            // The entry is removed once read, so a second extraction from the same node returns an
            // empty object.
            workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode()
                    .remove("END_EVENT_OUTPUT_PARAMS");
            return ((JsonNode) endEventOutputNode.getAsNode()).getJsonElement().getAsJsonObject();
        } else {
            return new JsonObject();
        }
    }

    /**
     * Sync workflows get a random UUID. Async workflows run the start task's correlation
     * expression against the node, read the resulting fields into correlationFields, and build the
     * GUID from them.
     */
    private String generateInstanceGuid(WorkFlowMetadata workflowMetadata, Node workflowNode)
            throws WorkflowException, WorkflowServiceException {
        if (WorkflowMode.SYNC.equals(workflowMetadata.getWorkflowMode())) {
            LOGGER.D().debugLog(Logger.T, "Generating random instanceGuid for workflow: {} as workflow mode is sync.",
                    workflowMetadata.getWorkflowName(), workflowMetadata.getWorkflowMode().getMode());
            return UUID.randomUUID().toString();
        }

        GenericExpression expression = getCorrelationExpressionForGivenElement(workflowMetadata.getStartTaskMeta());
        // Async mode needs a correlation expression on the start task; without one the call fails
        // with 700038.
        if (expression == null) {
            throw new WorkflowServiceException(String.format(
                    "Correlation Fields are not configured for the workflow: %s. Hence workflow cannot be executed.",
                    workflowData.getWorkflowName()), "700038");
        }
        LOGGER.D().debugLog(Logger.T, "Generating instanceGuid by evaluating correlation expression of start event task: {} of workflow: {} as workflow mode is async.",
                workflowMetadata.getStartTaskMeta().getElementName(), workflowMetadata.getWorkflowName());
        try {
            // The script works on the workflow node; the correlation fields are then read back
            // from that same node.
            executeScript(expression, workflowNode);
        } catch (ScriptException e) {
            LOGGER.E().errorLog(Logger.T, "Failed to execute the correlation fields script of start event task : {} of workflow: {}",
                    workflowMetadata.getStartTaskMeta().getElementName(), workflowMetadata.getWorkflowName());
            // Script failures become WorkflowException 700031, which invokeWorkflow wraps again as
            // a WorkflowServiceException with the same code.
            throw new WorkflowException(e.getMessage(), "700031", e);
        }
        correlationFields = getCorrelationFieldsAsMap(workflowNode);
        return generateInstanceGuidFromCorrelationFields(correlationFields, workflowMetadata.getWorkflowName());
    }

    /**
     * Prefixes the cause with the instance id once it is known, e.g. "Workflow execution of
     * workflowInstanceId: abc failed with error: timeout"; before GUID generation only the cause
     * message is used.
     */
    private String getErrorMessage(String instanceGUID, Exception e) {
        return instanceGUID != null
                ? String.format("Workflow execution of workflowInstanceId: %s failed with error: %s", instanceGUID, e.getMessage())
                : e.getMessage();
    }

    private void throwErrorOnInvalidWorkflowMetadata(WorkFlowMetadata workflowMetadata) throws WorkflowServiceException {
        if (workflowMetadata == null) {
            throw new WorkflowServiceException(
                    String.format(
                            "Workflow not found with workflow name [%s]. Please republish the Fabric app.",
                            workflowData.getWorkflowName()),
                    "700002");
        }
        if (workflowMetadata.getWorkflowMode() == null) {
            throw new WorkflowServiceException("Workflow cannot be executed, as workflow mode is not found.",
                    "700033");
        }
    }

    /**
     * Removes the correlation field from the workflow context, bundles node, context, log data,
     * correlation values, metadata and this service into an event, and posts it to the internal
     * async workflow listener. It returns without waiting for the workflow to run.
     */
    private void executeAsyncWorkflow(String instanceGUID, WorkFlowMetadata workflowMetadata, Node workflowNode,
                                      WorkflowInstanceInfo instanceInfo, LogData logData, GlobalContext globalContext) {
        removeCorrelationFieldFromWorkflowContext(workflowNode);
        APIWorkflowAsyncEventData eventContext = new APIWorkflowAsyncEventData(workflowNode, globalContext, instanceInfo,
                instanceGUID, logData, correlationFields, workflowMetadata, this);
        EventData eventData = new EventData("system/internal/listener/workflow/apiAsyncWorkflow", eventContext);
        EventController.getInstance().getEventNotifier().notify(eventData);
    }

    /**
     * Runs the workflow inline, passing null as the last argument. An engine failure stored in the
     * global context under "workflowEngineException" is rethrown here instead of returning output.
     */
    private JsonObject executeSyncWorkflow(String instanceGUID, WorkFlowMetadata workflowMetadata, Node workflowNode,
                                           GlobalContext globalContext) throws WorkflowException {
        initiateWorkflow(workflowNode, globalContext, workflowMetadata, instanceGUID, null);
        WorkflowException workflowEngineException =
                (WorkflowException) globalContext.getAdditionalProperty("workflowEngineException");
        if (workflowEngineException != null) {
            throw workflowEngineException;
        }
        return extractEndEventResponse(workflowNode);
    }

    /**
     * Only workflows flagged with a parallel gateway get a fresh future, stored under
     * "completable_future_instance"; other workflows leave that property unset.
     */
    private void setCompletableFutureIfParallelGatewayExists(WorkFlowMetadata workflowMetadata, GlobalContext globalContext) {
        if (workflowMetadata.isParallelGatewayExists()) {
            LOGGER.D().debugLog(Logger.T, "Setting Completable future to global context as workflow contains parallel gateway.");
            CompletableFuture<String> completableFuture = new CompletableFuture<>();
            globalContext.addAdditionalProperty("completable_future_instance", completableFuture);
        }
    }
}

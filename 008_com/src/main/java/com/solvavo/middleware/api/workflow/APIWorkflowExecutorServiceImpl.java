/*
 * Runs a named API workflow for one request described by APIWorkflowData. invokeWorkflow looks up
 * and checks the metadata, builds the workflow node and derives an instance id, and stops if that
 * instance already exists. In sync mode it runs the workflow in the calling thread and returns the
 * end-event output; in async mode it publishes the workflow as an internal event.
 * correlationFields is written by generateInstanceGuid and read later by executeAsyncWorkflow, so
 * these must run in that order on one instance, one invocation at a time. Every failure leaves
 * invokeWorkflow as a WorkflowServiceException carrying an error code string.
 */
package com.solvavo.middleware.api.workflow;

import com.google.gson.JsonObject;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.logger.DiagnosticContext;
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

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APIWorkflowExecutorServiceImpl extends AbstractWorkflowExecutorService implements WorkflowExecutorService {

    private static final Logger LOGGER = LogManager.getLogger(APIWorkflowExecutorServiceImpl.class);
    /**
     * Key under which the instance id is added to every successful response, in both modes.
     */
    private static final String WORKFLOW_INSTANCE_ID = "workflowInstanceId";

    private final APIWorkflowData workflowData;
    /**
     * Filled only in async mode; stays null for sync runs.
     */
    private Map<String, String> correlationFields;

    public APIWorkflowExecutorServiceImpl(APIWorkflowData workflowData) {
        this.workflowData = workflowData;
    }

    @Override
    public String invokeWorkflow() throws WorkflowServiceException {
        LOGGER.debug("Inside invokeWorkflow method for workflow : {} execution", workflowData.getWorkflowName());
        JsonObject finalResponse = new JsonObject();
        String instanceGUID = null;
        try {
            WorkFlowMetadata workflowMetadata = getWorkflowMetadata(workflowData.getWorkflowName());
            throwErrorOnInvalidWorkflowMetadata(workflowMetadata);

            // Done before the node and log data are built, since both read the request id.
            setRandomRequestIdToWorkflowDataIfNull(workflowData);

            LOGGER.debug("Preparing workflow node for workflow: {}", workflowData.getWorkflowName());
            Node workflowNode = prepareWorkflowNode(workflowData.getRequestJson(), workflowData.getSessionMap(), workflowData.getAuthToken(), workflowData.getRequestId(), workflowData.getClientUUID(), workflowData.getTokenId());
            // Sync runs get a random UUID; async runs derive the id from the start task's
            // correlation fields.
            instanceGUID = generateInstanceGuid(workflowMetadata, workflowNode);
            WorkflowInstanceInfo instanceInfo = getWorkflowInstanceInfo(workflowMetadata.getWorkflowId(), instanceGUID);
            // An existing instance with this id stops execution with code 700032, so instanceInfo
            // is always null past this check.
            if (instanceInfo != null) {
                throw new WorkflowServiceException(String.format("Workflow instance already exists with workflowInstanceId: %s. Hence workflow cannot be executed.", instanceGUID), "700032");
            }
            LogData logData = prepareLogData(instanceGUID);
            // Cleared in the finally block, so later work on this thread does not inherit these
            // log fields.
            populateDiagnosticContext(logData);

            LOGGER.debug("Preparing global context for workflow: {}.", workflowData.getWorkflowName());
            GlobalContext globalContext = prepareGlobalContext(logData, workflowData.getRequestId(), workflowData.getAuthToken());

            if (WorkflowMode.SYNC.equals(workflowMetadata.getWorkflowMode())) {
                finalResponse = executeSyncWorkflow(instanceGUID, workflowMetadata, workflowNode, globalContext);
            } else {
                executeAsyncWorkflow(instanceGUID, workflowMetadata, workflowNode, instanceInfo, logData, globalContext);
            }
            // A sync response is the end-event output plus this id; an async response is only
            // {"workflowInstanceId": id}.
            finalResponse.addProperty(WORKFLOW_INSTANCE_ID, instanceGUID);
        } catch (MiddlewareException e) {
            throw new WorkflowServiceException(getErrorMessage(instanceGUID, e), String.valueOf(e.getOpstatusCode()), e);
        } catch (WorkflowException e) {
            throw new WorkflowServiceException(getErrorMessage(instanceGUID, e), e.getErrorCode(), e);
        } catch (WorkflowServiceException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.error("Internal error occurred while executing workflow: {}", workflowData.getWorkflowName());
            throw new WorkflowServiceException(e.getMessage(), "700035", e);
        } finally {
            DiagnosticContext.remove();
        }
        return finalResponse.toString();
    }

    @Override
    protected GenericExpression getOutputParamExpression(FlowElementMeta taskMetadata) {
        // The cast assumes the element meta is an ExpressionMeta; a task with no element meta
        // yields null.
        if (taskMetadata.getElementMeta() != null) {
            return ((ExpressionMeta) taskMetadata.getElementMeta()).getExpression("outputParam");
        }
        return null;
    }

    @Override
    protected WorkflowInstanceInfo createWorkflowInstanceMapping(long workflowId, String instanceGUID, String linkedKey) throws WorkflowException {
        LOGGER.debug("Creating workflow instance for workflow: {} with instanceId: {}", workflowData.getWorkflowName(), instanceGUID);
        // One timestamp goes into both the stored row and the returned info, so both show the same
        // start time.
        Long startTimeInMillis = System.currentTimeMillis();
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        int instanceId = instanceDao.createWorkflowInstance(workflowId, instanceGUID, linkedKey, workflowData.getServiceName(), workflowData.getOperationName(), workflowData.getVersion(), startTimeInMillis);
        WorkflowInstanceInfo workflowInstanceInfo = new WorkflowInstanceInfo(instanceId, workflowId, instanceGUID);
        workflowInstanceInfo.setInitiatedDate(startTimeInMillis);

        return workflowInstanceInfo;
    }

    protected LogData prepareLogData(String instanceGuid) throws MiddlewareException {
        // Version "1.0" logs just the service name; any other version is appended, so service
        // "orders" at version "2.0" logs as "orders/2.0".
        String svc = StringUtils.equals("1.0", workflowData.getVersion()) ? workflowData.getServiceName() : String.format("%s/%s", workflowData.getServiceName(), workflowData.getVersion());
        return new LogData(workflowData.getRequestId(), svc, workflowData.getOperationName(), workflowData.getWorkflowName(), instanceGuid, WorkflowSupplier.getInstance().getTenantBean().getTenantIdentifier());
    }

    private JsonObject extractEndEventResponse(Node workflowNode) {
        LOGGER.debug("Extracting output params of End Event task from workflow node.");
        // Assumes the node carries FABRIC_WORKFLOW_CONTEXT; only the END_EVENT_OUTPUT_PARAMS entry
        // inside it is optional.
        NodeElement endEventOutputNode = workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode().getValue("END_EVENT_OUTPUT_PARAMS");
        if (endEventOutputNode != null) {
            // The params are taken out of the workflow context once read and returned on their
            // own.
            workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode().remove("END_EVENT_OUTPUT_PARAMS");
            return ((JsonNode) endEventOutputNode.getAsNode()).getJsonElement().getAsJsonObject();
        }
        // No end-event output gives an empty object, to which invokeWorkflow still adds the
        // instance id.
        return new JsonObject();
    }

    private String generateInstanceGuid(WorkFlowMetadata workflowMetadata, Node workflowNode) throws WorkflowException, WorkflowServiceException {
        if (WorkflowMode.SYNC.equals(workflowMetadata.getWorkflowMode())) {
            LOGGER.debug("Generating random instanceGuid for workflow: {} as workflow mode is sync.", workflowMetadata.getWorkflowName(), workflowMetadata.getWorkflowMode().getMode());
            return UUID.randomUUID().toString();
        }
        // Async mode requires a correlation expression on the start task; without one the run
        // fails with 700038.
        GenericExpression expression = getCorrelationExpressionForGivenElement(workflowMetadata.getStartTaskMeta());
        if (expression == null) {
            throw new WorkflowServiceException(String.format("Correlation Fields are not configured for the workflow: %s. Hence workflow cannot be executed.", workflowData.getWorkflowName()), "700038");
        }
        LOGGER.debug("Generating instanceGuid by evaluating correlation expression of start event task: {} of workflow: {} as workflow mode is async.", workflowMetadata.getStartTaskMeta().getElementName(), workflowMetadata.getWorkflowName());
        try {
            // The script writes its results into workflowNode, from which the correlation map is
            // read next.
            executeScript(expression, workflowNode);
        } catch (ScriptException e) {
            LOGGER.error("Failed to execute the correlation fields script of start event task : {} of workflow: {}", workflowMetadata.getStartTaskMeta().getElementName(), workflowMetadata.getWorkflowName());
            // Wrapped with code 700031, which invokeWorkflow keeps when it wraps the exception
            // again.
            throw new WorkflowException(e.getMessage(), "700031", e);
        }
        correlationFields = getCorrelationFieldsAsMap(workflowNode);
        return generateInstanceGuidFromCorrelationFields(correlationFields, workflowMetadata.getWorkflowName());
    }

    private String getErrorMessage(String instanceGUID, Exception e) {
        // Once the id is known the message names it, e.g. "Workflow execution of
        // workflowInstanceId: abc failed with error: timeout"; earlier failures pass the raw
        // message through.
        return instanceGUID != null ? String.format("Workflow execution of workflowInstanceId: %s failed with error: %s", instanceGUID, e.getMessage()) : e.getMessage();
    }

    private void throwErrorOnInvalidWorkflowMetadata(WorkFlowMetadata workflowMetadata) throws WorkflowServiceException {
        if (workflowMetadata == null) {
            throw new WorkflowServiceException(String.format("Workflow not found with workflow name [%s]. Please republish the Fabric app.", workflowData.getWorkflowName()), "700002");
        }
        // A missing mode is rejected here because id generation and the sync/async branch both
        // read it.
        if (workflowMetadata.getWorkflowMode() == null) {
            throw new WorkflowServiceException("Workflow cannot be executed, as workflow mode is not found.", "700033");
        }
    }

    private void executeAsyncWorkflow(String instanceGUID, WorkFlowMetadata workflowMetadata, Node workflowNode, WorkflowInstanceInfo instanceInfo, LogData logData, GlobalContext globalContext) {
        // The correlation field leaves the context before hand-off, while its values travel
        // separately in correlationFields.
        removeCorrelationFieldFromWorkflowContext(workflowNode);
        // Receives the null instanceInfo from invokeWorkflow, and this service passes itself so
        // the listener can reach it.
        APIWorkflowAsyncEventData eventContext = new APIWorkflowAsyncEventData(workflowNode, globalContext, instanceInfo, instanceGUID, logData, correlationFields, workflowMetadata, this);
        EventData eventData = new EventData("system/internal/listener/workflow/apiAsyncWorkflow", eventContext);
        // Returns no result; the caller answers with the instance id alone.
        EventController.getInstance().getEventNotifier().notify(eventData);
    }

    private JsonObject executeSyncWorkflow(String instanceGUID, WorkFlowMetadata workflowMetadata, Node workflowNode, GlobalContext globalContext) throws WorkflowException {
        initiateWorkflow(workflowNode, globalContext, workflowMetadata, instanceGUID, null);
        // Engine failures can come back through the global context's workflowEngineException
        // property, so it is checked right after and rethrown for invokeWorkflow to map.
        WorkflowException workflowEngineException = (WorkflowException) globalContext.getAdditionalProperty("workflowEngineException");
        if (workflowEngineException != null) {
            throw workflowEngineException;
        }
        JsonObject finalResponse = extractEndEventResponse(workflowNode);
        return finalResponse;
    }

}

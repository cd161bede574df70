/*
 * Runs an event-triggered workflow. It runs the start element's correlation script on a freshly
 * built workflow node, turns the result into a sorted field map and an MD5 instance GUID, then
 * either starts a new instance or resumes the paused instance stored under that GUID. The
 * correlation map is kept in a field between invokeWorkflow and the private initiate step, which
 * stores it as JSON with the new instance. Both paths first check that the incoming topic is
 * listed on the target signal element, and every failure inside invokeWorkflow leaves as a
 * WorkflowServiceException.
 */
package com.solvavo.middleware.api.workflow;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.rules.exception.ScriptException;
import com.wellato.workflow.controller.LogData;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.manager.WorkflowTaskInfoService;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.event.SignalEventMeta;
import com.wellato.workflow.util.WorkflowNodeUtils;
import com.solvavo.middleware.appservices.workflow.WorkflowSupplier;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.WorkflowServiceException;
import com.solvavo.middleware.utilities.JsonUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link WorkflowExecutorService} implementation for Event Workflow.
 */
public class EventWorkflowExecutorServiceImpl extends AbstractWorkflowExecutorService implements WorkflowExecutorService {

    private static final Logger LOGGER = LogManager.getLogger(EventWorkflowExecutorServiceImpl.class);

    /**
     * Request data given at construction. invokeWorkflow may fill in a random request id, so the
     * gateway, log data and global context all use the same id.
     */
    private final EventWorkflowData workflowData;

    /**
     * Written by invokeWorkflow from the correlation script's output and read later by the private
     * initiateWorkflow, so it must be set before a new instance is created.
     */
    private Map<String, String> correlationFields;

    /**
     * Constructor for event workflow executor service.
     *
     * @param workflowData {@link EventWorkflowData}
     */
    public EventWorkflowExecutorServiceImpl(EventWorkflowData workflowData) {
        this.workflowData = workflowData;
    }

    @Override
    public String invokeWorkflow() throws WorkflowServiceException {
        // The order is required. The correlation script must run on the node before CORRELATION is
        // read from FABRIC_WORKFLOW_CONTEXT, and that entry is removed before the node is started
        // or resumed. The method returns null whenever it succeeds.
        LOGGER.debug("Inside invokeWorkflow method for workflow : {} execution", workflowData.getWorkflowName());
        try {
            WorkFlowMetadata workflowMetadata = getWorkflowMetadata(workflowData.getWorkflowName());
            // An unknown workflow name fails early with code 700002, before any node, gateway or
            // database work is done.
            if (workflowMetadata == null) {
                LOGGER.error("Workflow not found with workflow name : {}", workflowData.getWorkflowName());
                throw new WorkflowServiceException(String.format(
                        "Workflow not found with workflow name [%s]. Please republish the Fabric app.",
                        workflowData.getWorkflowName()), "700002");
            }
            // Must come before prepareWorkflowNode, because the gateway and IDENTITY node are only
            // built when the request id is not blank. With a null id, IDENTITY would stay an empty
            // JSON node.
            setRandomRequestIdToWorkflowDataIfNull(workflowData);
            LOGGER.debug("Preparing workflow node for workflow: {}", workflowData.getWorkflowName());
            Node workflowNode = prepareWorkflowNode(workflowData.getRequestJson(), workflowData.getSessionMap(),
                    workflowData.getAuthToken(), workflowData.getRequestId(), workflowData.getClientUUID(),
                    workflowData.getTokenId());
            // Only start elements whose meta is an ExpressionMeta or a SignalEventMeta yield an
            // expression. Any other type gives null, which is rejected with 700038.
            GenericExpression correlationExpression = getCorrelationExpressionForGivenElement(
                    workflowMetadata.getStartTaskMeta());
            if (correlationExpression == null) {
                throw new WorkflowServiceException(String.format(
                        "Correlation Fields are not configured for the workflow: %s. Hence workflow cannot be " +
                                "executed.", workflowData.getWorkflowName()),
                        "700038");
            }
            // The script is expected to write the CORRELATION object into the node's
            // FABRIC_WORKFLOW_CONTEXT.
            executeScript(correlationExpression, workflowNode);
            // The TreeMap sorts fields by name, and a whole number becomes a long. For example,
            // {region:"eu", orderId:42.0} becomes {orderId="42", region="eu"}, and the GUID is
            // md5Hex("OrderFlow42:eu"). The same event data therefore always maps to the same
            // instance.
            correlationFields = getCorrelationFieldsAsMap(workflowNode);
            String instanceGUID = generateInstanceGuidFromCorrelationFields(correlationFields,
                    workflowData.getWorkflowName());
            // Drops CORRELATION after the GUID is derived, so the workflow starts or resumes
            // without it in its context.
            removeCorrelationFieldFromWorkflowContext(workflowNode);
            LogData logData = prepareLogData(instanceGUID);
            // From here on, log output carries this request, workflow and GUID. The finally block
            // clears it again.
            populateDiagnosticContext(logData);
            // A lookup by workflow id plus GUID decides the branch: no row means a new instance,
            // and an existing row means a paused instance to resume.
            WorkflowInstanceInfo instanceInfo = getWorkflowInstanceInfo(workflowMetadata.getWorkflowId(), instanceGUID);
            LOGGER.debug("Preparing global context for workflow: {}.", workflowData.getWorkflowName());
            // If the gateway cannot be created, the failure is only logged and the context is
            // built without the gateway wrapper or identity handler.
            GlobalContext globalContext = prepareGlobalContext(logData, workflowData.getRequestId(),
                    workflowData.getAuthToken());
            if (instanceInfo == null) {
                LOGGER.debug("Workflow instance not found for workflow : {} with instanceGUID : {}. Hence creating "
                                + "new workflow instance", workflowMetadata.getWorkflowName(), instanceGUID);
                initiateWorkflow(workflowNode, globalContext, workflowMetadata, instanceGUID);
            } else {
                LOGGER.debug("Workflow instance found for workflow : {} with instanceGUID : {}. Resuming existing "
                        + "workflow instance.", workflowMetadata.getWorkflowName(), instanceGUID);
                resumeWorkflow(workflowNode, globalContext, instanceInfo, workflowMetadata);
            }
        } catch (ScriptException exception) {
            LOGGER.error("Exception occurred while generating instanceGUID for workflow : {}",
                    workflowData.getWorkflowName());
            // The numeric script error code is turned into a string to fit
            // WorkflowServiceException.
            throw new WorkflowServiceException(exception.getMessage(), String.valueOf(exception.getErrorCode()),
                    exception);
        } catch (WorkflowException exception) {
            throw new WorkflowServiceException(exception.getMessage(), exception.getErrorCode(), exception);
        } catch (MiddlewareException e) {
            // For middleware errors, the opstatus code becomes the error code.
            throw new WorkflowServiceException(e.getMessage(), String.valueOf(e.getOpstatusCode()), e);
        } catch (WorkflowServiceException e) {
            // Passed through unchanged so its own code, such as 700002 or 700038, is kept rather
            // than being rewrapped as 700034.
            throw e;
        } catch (Throwable e) {
            LOGGER.error("Internal error occurred while executing workflow: {}", workflowData.getWorkflowName());
            // Anything else, including a ClassCastException from a non-signal element meta, is
            // reported with code 700034.
            throw new WorkflowServiceException(e.getMessage(), "700034", e);
        } finally {
            // Runs on success and on every error path, so no diagnostic data stays attached to the
            // thread.
            DiagnosticContext.remove();
        }
        LOGGER.debug("Workflow : {} has been invoked.", workflowData.getWorkflowName());
        return null;
    }

    /**
     * Builds the log data from the request id, workflow name, GUID, the tenant identifier from
     * WorkflowSupplier, and the event topic name.
     */
    protected LogData prepareLogData(String instanceGUID) throws MiddlewareException {
        return new LogData(workflowData.getRequestId(), workflowData.getWorkflowName(), instanceGUID,
                WorkflowSupplier.getInstance().getTenantBean().getTenantIdentifier(), workflowData.getTopicName());
    }

    @Override
    protected GenericExpression getOutputParamExpression(FlowElementMeta taskMetadata) {
        if (taskMetadata.getElementMeta() != null) {
            // Assumes the element meta is a SignalEventMeta. A null meta returns null, which
            // executeScript and the base initiateWorkflow both skip.
            return ((SignalEventMeta) taskMetadata.getElementMeta()).getExpression("outputParam");
        }
        return null;
    }

    @Override
    protected WorkflowInstanceInfo createWorkflowInstanceMapping(long workflowId, String instanceGUID, String linkedKey)
            throws WorkflowException {
        // One timestamp is used for both the database row and the returned initiated date, so the
        // two always match.
        Long startTimeInMillis = System.currentTimeMillis();
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        // The linked key stored here is the correlation map as JSON. The three null arguments are
        // passed as they stand.
        int instanceId = instanceDao.createWorkflowInstance(workflowId, instanceGUID, linkedKey, null,
                null, null, startTimeInMillis);
        WorkflowInstanceInfo workflowInstanceInfo = new WorkflowInstanceInfo(instanceId, workflowId, instanceGUID);
        workflowInstanceInfo.setInitiatedDate(startTimeInMillis);
        return workflowInstanceInfo;
    }

    /**
     * This method is used to initiate the workflow execution.
     *
     * @param workflowNode     initial workflow node
     * @param globalContext    contains global info related to workflow.
     * @param workflowMetadata workflow meta data
     * @param instanceGUID     workflow instance guid
     *
     * @throws WorkflowException
     */
    private void initiateWorkflow(Node workflowNode, GlobalContext globalContext, WorkFlowMetadata workflowMetadata,
            String instanceGUID) throws WorkflowException {
        // The topic check runs before the base class creates the instance row, so a mismatched
        // event (700025) leaves nothing in the database. The linked key passed on is the
        // correlation JSON, for example {"orderId":"42","region":"eu"}.
        FlowElementMeta startTaskMeta = workflowMetadata.getStartTaskMeta();
        if (isIncomingEventMatchesCurrentFlowElement(startTaskMeta)) {
            super.initiateWorkflow(workflowNode, globalContext, workflowMetadata, instanceGUID, JsonUtil.mapToJson(correlationFields).toString());
        } else {
            throw new WorkflowException(String.format("Incoming event : %s does not match with Signal Start Event : "
                            + "%s.", workflowData.getTopicName(), startTaskMeta.getElementName()),
                    "700025");
        }
    }

    /**
     * Resumes paused workflow.
     *
     * @param workflowNode     workflow node
     * @param globalContext    contains global info related to workflow
     * @param instanceInfo     workflow instance data.
     * @param workflowMetadata workflow meta data
     *
     * @throws WorkflowException
     */
    private void resumeWorkflow(Node workflowNode, GlobalContext globalContext,
            WorkflowInstanceInfo instanceInfo, WorkFlowMetadata workflowMetadata) throws WorkflowException {
        // The stored instance is checked before its paused task is looked up.
        WorkflowUtils.validateWorkflowInstanceState(instanceInfo);
        // The paused task's id selects which catch event this incoming event must match.
        String pausedTaskId = new WorkflowTaskInfoService().getPreviousPausedTask(instanceInfo).getTaskId();
        FlowElementMeta pausedTaskMeta = workflowMetadata.getFlowElementMeta(pausedTaskId);
        if (isIncomingEventMatchesCurrentFlowElement(pausedTaskMeta)) {
            // Replaces the fresh FABRIC_WORKFLOW_CONTEXT with the persisted one, so the client
            // info written by prepareWorkflowNode is overwritten by the stored context.
            updateWorkflowNodeWithPersistedData(workflowNode, instanceInfo);
            globalContext.addAdditionalProperty("INSTANCE", instanceInfo);
            WorkflowNodeUtils.populateCurrentInstanceToWfContext(workflowNode, instanceInfo.getInitiatedDate());
            try {
                // Runs after the persisted context is restored, so the output script sees both the
                // stored state and the new DEVICE_REQUEST.
                executeScript(getOutputParamExpression(pausedTaskMeta), workflowNode);
            } catch (ScriptException e) {
                LOGGER.error("Failed to execute the output params script of task : {}",
                        pausedTaskMeta.getElementName());
                throw new WorkflowException(e.getMessage(), "700022", e);
            }
            // Completing the paused element along its outgoing connections moves the instance past
            // the catch event.
            pausedTaskMeta.getElementType().getFlowElement().complete(globalContext, workflowMetadata, workflowNode,
                    pausedTaskMeta, pausedTaskMeta.getOutgoingConnections());
        } else {
            throw new WorkflowException(String.format("Incoming event : %s does not match with Signal Catch Event : "
                            + "%s.", workflowData.getTopicName(), pausedTaskMeta.getElementName()),
                    "700025");
        }
    }

    private boolean isIncomingEventMatchesCurrentFlowElement(FlowElementMeta flowElementMeta) {
        // A match needs the exact topic name in the element's topic list. Any non-signal element
        // meta fails the cast instead.
        return ((SignalEventMeta) flowElementMeta.getElementMeta()).getTopicNames().contains(workflowData.getTopicName());
    }

    private void updateWorkflowNodeWithPersistedData(Node workflowNode, WorkflowInstanceInfo instanceInfo)
            throws WorkflowException {
        // The stored context is turned back into a node by WorkflowNodeUtils.
        workflowNode.setValue("FABRIC_WORKFLOW_CONTEXT",
                WorkflowNodeUtils.getWorkflowContextNode(instanceInfo.getWorkflowContext()));
    }
}

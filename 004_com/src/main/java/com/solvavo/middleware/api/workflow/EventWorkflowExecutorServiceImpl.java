/*
 * Runs a workflow in response to an event that arrives on a topic. It loads the workflow metadata
 * by name and builds the request node. It then evaluates the start element's correlation
 * expression to get correlation fields, and turns those fields into an instance GUID. If no stored
 * instance exists for that GUID, a new instance is started from the signal start event; otherwise
 * the instance's previously paused task is resumed and completed. Both paths first require the
 * event's topic to be listed on the element. The correlation fields are kept in an instance field
 * between invokeWorkflow and initiateWorkflow, so the executor carries per-call state.
 */
package com.solvavo.middleware.api.workflow;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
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

public class EventWorkflowExecutorServiceImpl extends AbstractWorkflowExecutorService implements WorkflowExecutorService {
    private static final Logger LOGGER = Logger.getLogger(EventWorkflowExecutorServiceImpl.class);
    private final EventWorkflowData workflowData;
    /**
     * Null until invokeWorkflow evaluates the correlation script; initiateWorkflow later
     * serialises it to JSON for the new instance.
     */
    private Map<String, String> correlationFields;

    public EventWorkflowExecutorServiceImpl(EventWorkflowData workflowData) {
        this.workflowData = workflowData;
    }

    @Override
    public String invokeWorkflow() throws WorkflowServiceException {
        LOGGER.D().debugLog(Logger.T, "Inside invokeWorkflow method for workflow : {} execution", workflowData.getWorkflowName());
        try {
            WorkFlowMetadata workflowMetadata = getWorkflowMetadata(workflowData.getWorkflowName());
            if (workflowMetadata == null) {
                LOGGER.E().errorLog(Logger.T, "Workflow not found with workflow name : {}", workflowData.getWorkflowName());
                throw new WorkflowServiceException(String.format("Workflow not found with workflow name [%s]. Please republish the Fabric app.", workflowData.getWorkflowName()), "700002");
            }
            // A request id must exist before it is copied into the workflow node and, later, the
            // log data and global context.
            setRandomRequestIdToWorkflowDataIfNull(workflowData);
            LOGGER.D().debugLog(Logger.T, "Preparing workflow node for workflow: {}", workflowData.getWorkflowName());
            Node workflowNode = prepareWorkflowNode(this.workflowData.getRequestJson(), this.workflowData.getSessionMap(), this.workflowData.getAuthToken(), this.workflowData.getRequestId(), this.workflowData.getClientUUID(), this.workflowData.getTokenId());
            // The correlation expression is always taken from the start element, even when an
            // existing instance will be resumed, so every event for a workflow derives its GUID
            // the same way.
            GenericExpression correlationExpression = getCorrelationExpressionForGivenElement(workflowMetadata.getStartTaskMeta());
            if (correlationExpression == null) {
                throw new WorkflowServiceException(String.format(
                        "Correlation Fields are not configured for the workflow: %s. Hence workflow cannot be executed.",
                        workflowData.getWorkflowName()), "700038");
            }
            // The script writes the correlation values into the node; the next line reads them
            // back as a map.
            executeScript(correlationExpression, workflowNode);
            correlationFields = getCorrelationFieldsAsMap(workflowNode);
            String instanceGUID = generateInstanceGuidFromCorrelationFields(correlationFields, workflowData.getWorkflowName());
            // The correlation field is removed only after it has been read into correlationFields
            // and used to build the GUID.
            removeCorrelationFieldFromWorkflowContext(workflowNode);
            LogData logData = prepareLogData(instanceGUID);
            // Populated before the instance lookup and the start or resume, so their logging
            // carries the request id, workflow name, GUID, tenant and topic.
            populateDiagnosticContext(logData);
            WorkflowInstanceInfo instanceInfo = getWorkflowInstanceInfo(workflowMetadata.getWorkflowId(), instanceGUID);
            LOGGER.D().debugLog(Logger.T, "Preparing global context for workflow: {}.", workflowData.getWorkflowName());
            GlobalContext globalContext = prepareGlobalContext(logData, workflowData.getRequestId(), workflowData.getAuthToken());
            // A null lookup result means no instance exists for this GUID yet, so a new one is
            // created; otherwise the stored instance is resumed.
            if (instanceInfo == null) {
                LOGGER.D().debugLog(Logger.T, "Workflow instance not found for workflow : {} with instanceGUID : {}. Hence creating new workflow instance",
                        workflowMetadata.getWorkflowName(), instanceGUID);
                initiateWorkflow(workflowNode, globalContext, workflowMetadata, instanceGUID);
            } else {
                LOGGER.D().debugLog(Logger.T, "Workflow instance found for workflow : {} with instanceGUID : {}. Resuming existing workflow instance.",
                        workflowMetadata.getWorkflowName(), instanceGUID);
                resumeWorkflow(workflowNode, globalContext, instanceInfo, workflowMetadata);
            }
        } catch (ScriptException exception) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while generating instanceGUID for workflow : {}", workflowData.getWorkflowName());
            throw new WorkflowServiceException(exception.getMessage(), String.valueOf(exception.getErrorCode()), exception);
        } catch (WorkflowException exception) {
            throw new WorkflowServiceException(exception.getMessage(), exception.getErrorCode(), exception);
        } catch (MiddlewareException e) {
            throw new WorkflowServiceException(e.getMessage(), String.valueOf(e.getOpstatusCode()), e);
        } catch (WorkflowServiceException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.E().errorLog(Logger.T, "Internal error occurred while executing workflow: {}", workflowData.getWorkflowName());
            throw new WorkflowServiceException(e.getMessage(), "700034", e);
        } finally {
            DiagnosticContext.remove();
        }
        LOGGER.D().debugLog(Logger.T, "Workflow : {} has been invoked.", workflowData.getWorkflowName());
        return null;
    }

    /**
     * The tenant identifier comes from the WorkflowSupplier singleton's tenant bean; the other
     * fields come from the event data and the computed GUID.
     */
    protected LogData prepareLogData(String instanceGUID) throws MiddlewareException {
        return new LogData(workflowData.getRequestId(), workflowData.getWorkflowName(),
                instanceGUID, WorkflowSupplier.getInstance().getTenantBean().getTenantIdentifier(), workflowData.getTopicName());
    }

    @Override
    protected GenericExpression getOutputParamExpression(FlowElementMeta taskMetadata) {
        if (taskMetadata.getElementMeta() != null) {
            SignalEventMeta signalEventMeta = (SignalEventMeta) taskMetadata.getElementMeta();
            return signalEventMeta.getExpression("outputParam");
        }
        return null;
    }

    @Override
    protected WorkflowInstanceInfo createWorkflowInstanceMapping(long workflowId, String instanceGUID, String linkedKey) throws WorkflowException {
        Long startTimeInMillis = System.currentTimeMillis();
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        int instanceId = instanceDao.createWorkflowInstance(workflowId, instanceGUID, linkedKey, null, null, null, startTimeInMillis);
        WorkflowInstanceInfo workflowInstanceInfo = new WorkflowInstanceInfo(instanceId, workflowId, instanceGUID);
        workflowInstanceInfo.setInitiatedDate(startTimeInMillis);
        return workflowInstanceInfo;
    }

    /**
     * Starts an instance only when the event's topic is one of the start event's topic names,
     * passing the correlation fields as a JSON string. A non-matching topic fails with 700025 and
     * nothing is created.
     */
    private void initiateWorkflow(Node workflowNode, GlobalContext globalContext,
    							    WorkFlowMetadata workflowMetadata, String instanceGUID) throws WorkflowException {
        FlowElementMeta startTaskMeta = workflowMetadata.getStartTaskMeta();
        if (isIncomingEventMatchesCurrentFlowElement(startTaskMeta)) {
            super.initiateWorkflow(workflowNode, globalContext, workflowMetadata, instanceGUID, JsonUtil.mapToJson(correlationFields).toString());
        } else {
            throw new WorkflowException(String.format("Incoming event : %s does not match with Signal Start Event : %s.",
                    workflowData.getTopicName(), startTaskMeta.getElementName()), "700025");
        }
    }

    private void resumeWorkflow(Node workflowNode, GlobalContext globalContext, WorkflowInstanceInfo instanceInfo,
                                  WorkFlowMetadata workflowMetadata) throws WorkflowException {
        // The instance state is validated before the paused task is looked up, so the lookup and
        // completion run only for an instance that passes the check.
        WorkflowUtils.validateWorkflowInstanceState(instanceInfo);
        WorkflowTaskInfoService taskInfoService = new WorkflowTaskInfoService();
        String pausedTaskId = taskInfoService.getPreviousPausedTask(instanceInfo).getTaskId();
        FlowElementMeta pausedTaskMeta = workflowMetadata.getFlowElementMeta(pausedTaskId);

        // Steps run in order: the persisted context is restored first, then the instance is
        // exposed under "INSTANCE" and the current instance is set, then the output-param script
        // runs so it sees the prior context, and finally the paused element is completed along its
        // outgoing connections.
        if (isIncomingEventMatchesCurrentFlowElement(pausedTaskMeta)) {
            updateWorkflowNodeWithPersistedData(workflowNode, instanceInfo);
            globalContext.addAdditionalProperty("INSTANCE", instanceInfo);
            WorkflowNodeUtils.populateCurrentInstanceToWfContext(workflowNode, instanceInfo.getInitiatedDate());
            try {
                // A script failure here is rewrapped as a WorkflowException with code 700022, so
                // it reaches the caller through the WorkflowException branch of invokeWorkflow.
                executeScript(getOutputParamExpression(pausedTaskMeta), workflowNode);
            } catch (ScriptException e) {
                LOGGER.E().errorLog(Logger.T, "Failed to execute the output params script of task : {}", pausedTaskMeta.getElementName());
                throw new WorkflowException(e.getMessage(), "700022", e);
            }
            pausedTaskMeta.getElementType().getFlowElement().complete(globalContext, workflowMetadata, workflowNode, pausedTaskMeta, pausedTaskMeta.getOutgoingConnections());
        } else {
            // A topic that is not listed on the paused catch event fails with 700025, and the
            // instance is left paused.
            throw new WorkflowException(String.format("Incoming event : %s does not match with Signal Catch Event : %s.",
                    workflowData.getTopicName(), pausedTaskMeta.getElementName()), "700025");
        }
    }

    /**
     * Exact, case-sensitive membership test. For example, the topic "orders/created" matches only
     * if that exact string is among the signal event's topic names. Throws if the element's meta
     * is not a SignalEventMeta.
     */
    private boolean isIncomingEventMatchesCurrentFlowElement(FlowElementMeta flowElementMeta) {
        return ((SignalEventMeta) flowElementMeta.getElementMeta()).getTopicNames().contains(workflowData.getTopicName());
    }

    private void updateWorkflowNodeWithPersistedData(Node workflowNode, WorkflowInstanceInfo instanceInfo) throws WorkflowException {
        // Overwrites the node's FABRIC_WORKFLOW_CONTEXT value with the context persisted on the
        // instance.
        workflowNode.setValue("FABRIC_WORKFLOW_CONTEXT", WorkflowNodeUtils.getWorkflowContextNode(instanceInfo.getWorkflowContext()));
    }

}

/*
 * Resumes a persisted workflow instance from one task, either as a manual retry located by task id
 * or by instance id plus task element id. The private executeWorkflowFromTask loads the workflow
 * entity through the task DAO and takes its first instance and first task. It gets that instance's
 * node and global context from the workflow's WorkflowService and restores the workflow context
 * JSON onto the node. It then refreshes request id, gateway identity and flags in the global
 * context, builds LogData for the workflow type, and publishes everything as a
 * WorkflowEventContext on the workflow controller topic. Both DAOs and the WorkflowSupplier
 * singleton are shared by all calls on an instance.
 */
package com.solvavo.middleware.appservices.workflow;

import com.google.gson.JsonObject;
import com.wellato.api.gateway.GatewayException;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.constants.WorkflowRetryTypeEnum;
import com.wellato.workflow.controller.LogData;
import com.wellato.workflow.controller.WorkflowEventContext;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowTaskInfoDAO;
import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.manager.ContextWorkflowNodeWrapper;
import com.wellato.workflow.manager.WorkflowService;
import com.wellato.workflow.manager.WorkflowTaskExecutionService;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.util.WorkflowNodeUtils;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.processor.impl.IdentityHandlerImpl;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.mapper.IdentityNode;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class WorkflowTaskExecutionServiceImpl implements WorkflowTaskExecutionService {
    private static final Logger LOGGER =Logger.getLogger(WorkflowTaskExecutionServiceImpl.class);
    /**
     * Both DAOs are fetched once when the service is constructed and reused for every call.
     */
    private final WorkflowInstanceDAO workflowInstanceDAO = DAOFactory.getDAO(WorkflowInstanceDAO.class);
    private final WorkflowTaskInfoDAO workflowTaskInfoDAO = DAOFactory.getDAO(WorkflowTaskInfoDAO.class);

    /*
     * (non-Javadoc)
     * @see com.wellato.workflow.manager.WorkflowTaskExecutionService#
     * retryWorkflowFromFailedTask(java.lang.Long)
     */
    @Override
    public void retryWorkflowFromFailedTask(Long workflowTaskId) throws WorkflowException, MiddlewareException {
        // Retry path: the instance id and element id stay null, because getWorkflowDetails looks
        // up by task id alone when the flag is true.
        this.executeWorkflowFromTask(null, null, workflowTaskId, true);
    }

    /*
     * (non-Javadoc)
     * @see com.wellato.workflow.manager.WorkflowTaskExecutionService#
     * executeWorkflowFromTask(java.lang.Long, java.lang.String)
     */
    @Override
    public void executeWorkflowFromTask(Long workflowInsatnceId, String workflowTaskElementId) throws WorkflowException, MiddlewareException {
        // Non-retry path: the task row id stays null and lookup uses the instance id with the task
        // element id.
        this.executeWorkflowFromTask(workflowInsatnceId, workflowTaskElementId, null, false);
    }

    /*
     * (non-Javadoc)
     * @see com.wellato.workflow.manager.WorkflowTaskExecutionService#
     * getWorkflowDetailsByTaskId(java.lang.Long)
     */
    @Override
    public WorkflowEntity getWorkflowDetailsByTaskId(Long workflowTaskId) {
        return workflowTaskInfoDAO.getWorkflowDetailsByTaskId(workflowTaskId);
    }

    /*
     * (non-Javadoc)
     * @see com.wellato.workflow.manager.WorkflowTaskExecutionService#
     * getWorkflowDetailsByInstanceIdAndTaskId(java.lang.Long,
     * java.lang.String)
     */
    @Override
    public WorkflowEntity getWorkflowDetailsByInstanceIdAndTaskId(Long workflowInsatnceId, String workflowTaskElementId) {
        return workflowTaskInfoDAO.getWorkflowDetailsByInstanceIdAndTaskId(workflowInsatnceId, workflowTaskElementId);

    }

    /**
     * Order matters: the context must be prepared before the request id is read for LogData, and
     * the event is raised last so listeners receive a fully populated node and global context.
     */
    private void executeWorkflowFromTask(Long workflowInstanceId, String workflowTaskElementId, Long workflowTaskId,
                                         boolean isExecutionFromFailedTask) throws WorkflowException, MiddlewareException {
        WorkflowInstanceInfo workflowInstanceInfo = null;
        WorkflowTaskInfo workflowTaskInfo = null;
        WorkflowEntity workflowEntity = getWorkflowDetails(workflowInstanceId, workflowTaskElementId, workflowTaskId,
                isExecutionFromFailedTask);
        // Only the first instance of the returned entity is used; a null entity or an empty
        // instance list leaves this null.
        workflowInstanceInfo = (workflowEntity != null && workflowEntity.getWorkflowInstanceInfos() != null
                && !workflowEntity.getWorkflowInstanceInfos().isEmpty())
                ? workflowEntity.getWorkflowInstanceInfos().get(0)
                : null;
        // Likewise only the first task info of that instance is used.
        workflowTaskInfo = (workflowInstanceInfo != null && workflowInstanceInfo.getTaskInfos() != null
                && !workflowInstanceInfo.getTaskInfos().isEmpty()) ? workflowInstanceInfo.getTaskInfos().get(0)
                : null;
        // A missing entity, instance or task all end here with error code 700016, which
        // WorkflowFilter's handler reports as opstatus.
        if (workflowTaskInfo == null) {
            throw new WorkflowException("Workflow task details not found", "700016");
        }
        // Metadata is looked up by the entity's workflow name; the WorkflowService it supplies
        // also restores the node and context and is later put in the event.
        WorkFlowMetadata workFlowMetadata = WorkflowSupplier.getInstance()
                .getWorkFlowMetadata(workflowEntity.getName());
        WorkflowService workflowService = workFlowMetadata.getService();
        ContextWorkflowNodeWrapper contextWorkflowNodeWrapper = workflowService
                .retrieveWfNodeAndGlobalContext(workflowInstanceInfo.getId(), workflowTaskInfo.getTaskId());
        // The stored context JSON is resolved before prepareContexts, which needs it to set
        // FABRIC_WORKFLOW_CONTEXT on the node.
        JsonObject workflowContext = getWorkflowContext(isExecutionFromFailedTask, workflowInstanceInfo,
                workflowEntity, contextWorkflowNodeWrapper);

        // Prepare workflow context node
        prepareContexts(contextWorkflowNodeWrapper, workflowContext, workflowInstanceInfo, workflowTaskInfo,
                isExecutionFromFailedTask);
        // The request id is read after prepareContexts, so on a retry the log data carries the
        // newly generated UUID, not the stored one.
        LogData logData = prepareLogData(workFlowMetadata, workflowEntity, workflowInstanceInfo,
                (String) contextWorkflowNodeWrapper.getGlobalContext()
                        .getAdditionalProperty("X-Kony-RequestId"));
        raiseWorkflowExecutionEvent(workflowService, contextWorkflowNodeWrapper.getWorkflowNode(),
                contextWorkflowNodeWrapper.getGlobalContext(), workflowInstanceInfo, workflowTaskInfo, logData);

    }

    private void prepareContexts(ContextWorkflowNodeWrapper contextWorkflowNodeWrapper, JsonObject workflowContext,
                                 WorkflowInstanceInfo workflowInstanceInfo, WorkflowTaskInfo workflowTaskInfo,
                                 boolean isExecutionFromFailedTask) throws MiddlewareException {
        Node workflowNode = contextWorkflowNodeWrapper.getWorkflowNode();
        GlobalContext globalContext = contextWorkflowNodeWrapper.getGlobalContext();
        // A null stored context is replaced by an empty JSON object, so the node always receives a
        // context value.
        workflowContext = workflowContext == null ? new JsonObject() : workflowContext;
        workflowNode.setValue("FABRIC_WORKFLOW_CONTEXT", WorkflowNodeUtils.getWorkflowContextNode(workflowContext));
        String xKonyRequestId = (String) globalContext.getAdditionalProperty("X-Kony-RequestId");

        if (isExecutionFromFailedTask) {
            // Need to generate X-kony-Request ID again for correct logging
            xKonyRequestId = UUID.randomUUID().toString();
            // The retry marks which task element restarts execution and records the retry as
            // MANUAL.
            globalContext.addAdditionalProperty("retryElementId", workflowTaskInfo.getTaskId());
            globalContext.addAdditionalProperty("retry_type", WorkflowRetryTypeEnum.MANUAL.toString());
        } else {
            // Non-retry resumption is flagged as timerScheduled instead, with no retry markers.
            globalContext.addAdditionalProperty("timerScheduled", Boolean.TRUE);
        }

        // Only a context that saved an auth token gets a rebuilt gateway; it is created with the
        // current request id.
        if (globalContext.getAdditionalProperty("AUTH_TOKEN") != null) {
            MBAASGateWayWrapper mbaasGateWayWrapper = getGatewayWrapper(
                    (String) globalContext.getAdditionalProperty("AUTH_TOKEN"), xKonyRequestId);
            if (mbaasGateWayWrapper != null) {
                // Setting service variable $this.[VAR_NAME].
                workflowNode.setValue("IDENTITY", new IdentityNode(mbaasGateWayWrapper.getGateway()));
                globalContext.addAdditionalProperty("IDENTITY_HANDLER",
                        new IdentityHandlerImpl(mbaasGateWayWrapper.getGateway()));
                globalContext.addAdditionalProperty("gatewaywrapperobject", mbaasGateWayWrapper);
            } else {
                // When the gateway cannot be built, the token is cleared, so later steps treat the
                // execution as having no auth token.
                globalContext.addAdditionalProperty("AUTH_TOKEN", null);
            }
        }
        // A positive parallel counter marks the run as on a parallel path. The flag is only ever
        // set, never cleared here.
        if (workflowInstanceInfo.getParallelExecutionCounter() > 0) {
            globalContext.addAdditionalProperty("is_execution_in_parallel_path", Boolean.TRUE);
        }
        // Written after the retry branch so the global context carries the same id as the log
        // data.
        globalContext.addAdditionalProperty("X-Kony-RequestId", xKonyRequestId);
        globalContext.addAdditionalProperty("INSTANCE", workflowInstanceInfo);
        globalContext.addAdditionalProperty("FABRIC_EMAIL_CONFIG_PROVIDER",
                WorkflowSupplier.getInstance().getEmailConfigProvider());
    }

    /**
     * Returns null when the supplier throws GatewayException, after logging it; prepareContexts
     * then takes its null branch. Other exceptions from the supplier are not caught.
     */
    private MBAASGateWayWrapper getGatewayWrapper(String authToken, String xKonyRequestId) throws MiddlewareException {
        MBAASGateWayWrapper mbaasGateWayWrapper = null;
        try {
            mbaasGateWayWrapper = WorkflowSupplier.getInstance().getGatewayWrapper(authToken, xKonyRequestId);
        } catch (GatewayException ge) {
            LOGGER.E().errorLog(Logger.T, "Exception occured while creating gateway for workflow execution from task",
                    ge);
        }

        return mbaasGateWayWrapper;
    }

    /**
     * Builds LogData according to workflow type. EVENT uses the workflow name with no service.
     * OBJECT uses the entity's linked object service, version and object name. API uses the
     * instance's linked service, version and operation. Any other type returns null.
     */
    private LogData prepareLogData(WorkFlowMetadata metadata, WorkflowEntity workflowEntity,
                                   WorkflowInstanceInfo workflowInstanceInfo, String xKonyRequestId) throws MiddlewareException {

        String serviceName = null;
        switch (metadata.getWorkflowType()) {
            case EVENT:
                return new LogData(xKonyRequestId, metadata.getWorkflowName(), workflowInstanceInfo.getInstanceGuid(),
                        WorkflowSupplier.getInstance().getTenantBean().getTenantIdentifier(), null);
            case OBJECT:
                serviceName = getServiceNameWithVersion(workflowEntity.getLinkedObjSvcName(),
                        workflowEntity.getLinkedObjSvcVer());
                return new LogData(xKonyRequestId, serviceName, workflowEntity.getLinkedObjName(),
                        workflowEntity.getName(), workflowInstanceInfo.getInstanceGuid(),
                        WorkflowSupplier.getInstance().getTenantBean().getTenantIdentifier());
            case API:
                serviceName = getServiceNameWithVersion(workflowInstanceInfo.getLinkedService(),
                        workflowInstanceInfo.getLinkedVersion());
                return new LogData(xKonyRequestId, serviceName, workflowInstanceInfo.getLinkedOperation(),
                        workflowEntity.getName(), workflowInstanceInfo.getInstanceGuid(),
                        WorkflowSupplier.getInstance().getTenantBean().getTenantIdentifier());

            default:
                return null;

        }

    }

    /**
     * Version "1.0" is omitted from the name: ("Orders","1.0") gives "Orders" while
     * ("Orders","2.0") gives "Orders/2.0".
     */
    private String getServiceNameWithVersion(String serviceName, String serviceVersion) {
        return StringUtils.equals("1.0", serviceVersion) ? serviceName
                : String.format("%s/%s", serviceName, serviceVersion);
    }

    /**
     * Packages service, node, context, instance, task element id and log data into a
     * WorkflowEventContext and publishes it on the workflow controller topic through the
     * EventController notifier.
     */
    private void raiseWorkflowExecutionEvent(WorkflowService workflowService, Node workflowNode,
                                             GlobalContext globalContext, WorkflowInstanceInfo workflowInstanceInfo, WorkflowTaskInfo workflowTaskInfo,
                                             LogData logData) {
        WorkflowEventContext workflowEventContext = new WorkflowEventContext(workflowService, globalContext,
                workflowNode, workflowInstanceInfo, workflowTaskInfo.getTaskId(), logData);
        EventData eventData = new EventData("system/internal/workflow/controller", workflowEventContext);
        EventController.getInstance().getEventNotifier().notify(eventData);
    }

    /**
     * For a retry on a parallel path (counter above 0), the context is taken from the node
     * returned by retrieveWfNodeAndGlobalContext. Every other case reloads it from the instance
     * record found by entity id and instance GUID. A missing record in that lookup throws
     * NullPointerException at the getWorkflowContext call.
     */
    private JsonObject getWorkflowContext(boolean isExecutionFromFailedTask, WorkflowInstanceInfo workflowInstanceInfo,
                                          WorkflowEntity workflowEntity, ContextWorkflowNodeWrapper contextWorkflowNodeWrapper) throws WorkflowException {
        JsonObject workflowContext = null;
        if (isExecutionFromFailedTask && workflowInstanceInfo.getParallelExecutionCounter() > 0) {
            // Assumes the FABRIC_WORKFLOW_CONTEXT value is a JsonNode holding a JSON object; any
            // other shape fails the cast or getAsJsonObject.
            workflowContext = ((JsonNode) contextWorkflowNodeWrapper.getWorkflowNode()
                    .getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode()).getJsonElement().getAsJsonObject();
        } else {
            workflowContext = workflowInstanceDAO
                    .getWorkflowInstance(workflowEntity.getId(), workflowInstanceInfo.getInstanceGuid())
                    .getWorkflowContext();

        }
        return workflowContext;
    }

    /**
     * Chooses the DAO lookup by the retry flag; the arguments unused by the chosen branch are
     * ignored.
     */
    private WorkflowEntity getWorkflowDetails(Long workflowInstanceId, String workflowTaskElementId,
                                              Long workflowTaskId, boolean isExecutionFromFailedTask) {
        if (isExecutionFromFailedTask) {
            return this.getWorkflowDetailsByTaskId(workflowTaskId);
        } else {
            return this.getWorkflowDetailsByInstanceIdAndTaskId(workflowInstanceId, workflowTaskElementId);
        }
    }

}

/*
 * Shared steps for workflow executors: metadata lookup, building the workflow node and global
 * context, correlation handling, and starting a workflow instance. The node holds DEVICE_REQUEST,
 * SESSION, IDENTITY and a FABRIC_WORKFLOW_CONTEXT map that later steps read and write.
 * initiateWorkflow calls the two abstract hooks for the output param expression and instance
 * persistence. getCorrelationFieldsAsMap turns correlation script output into a sorted map, and
 * generateInstanceGuidFromCorrelationFields hashes that map into an instance GUID.
 */
package com.solvavo.middleware.api.workflow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wellato.api.gateway.GatewayException;
import com.wellato.component.ConcurrentComponentMapNode;
import com.wellato.component.GlobalContext;
import com.wellato.component.common.ConcurrentMWMapNodeImpl;
import com.wellato.component.common.MWMapNodeImpl;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.rules.exception.ScriptException;
import com.wellato.workflow.controller.LogData;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ElementMeta;
import com.wellato.workflow.metadata.ExpressionMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.event.SignalEventMeta;
import com.wellato.workflow.util.WorkflowNodeUtils;
import com.solvavo.middleware.api.processor.impl.IdentityHandlerImpl;
import com.solvavo.middleware.appservices.workflow.WorkflowSupplier;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.mapper.IdentityNode;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.temenos.tracer.TemnSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @category <p>
 *          Provides methods that fetch workflow metadata and then execute it through fabric workflow service.
 *          </p>
 */
public abstract class AbstractWorkflowExecutorService implements WorkflowExecutorService {
    private static final Logger LOGGER = Logger.getLogger(AbstractWorkflowExecutorService.class);

    protected WorkFlowMetadata getWorkflowMetadata(String workflowName) throws MiddlewareException {
        LOGGER.D().debugLog(Logger.T, "Getting workflow metdata for workflow: {}", workflowName);
        return WorkflowSupplier.getInstance().getWorkFlowMetadata(workflowName);
    }

    /**
     * A gateway-backed IDENTITY is used only when both the auth token and request id are non-blank
     * and creating the gateway succeeds. Otherwise IDENTITY is an empty JsonNode, and a gateway
     * failure is logged, not thrown. A null session map gives an empty SESSION.
     */
    protected Node prepareWorkflowNode(JsonObject requestJson, Map<String, Object> sessionMap, String authToken,
                                       String requestId, String clientUUID, String tokenId)
            throws MiddlewareException {
        Node workflowNode = new ConcurrentComponentMapNode();
        workflowNode.setValue("DEVICE_REQUEST", new JsonNode(requestJson));
        workflowNode.setValue("SESSION",
                sessionMap != null ? new MWMapNodeImpl(sessionMap) : new MWMapNodeImpl());

        if (StringUtils.isNotBlank(authToken) && StringUtils.isNotBlank(requestId)) {
            MBAASGateWayWrapper gateWayWrapper = null;
            try {
                gateWayWrapper = WorkflowSupplier.getInstance().getGatewayWrapper(authToken, requestId);
            } catch (GatewayException e) {
                LOGGER.E().errorLog(Logger.T,
                        "Exception occurred while creating gateway for workflow execution from task", e);
            }
            Node identityNode = gateWayWrapper != null ? new IdentityNode(gateWayWrapper.getGateway()) : new JsonNode();
            workflowNode.setValue("IDENTITY", identityNode);
        } else {
            workflowNode.setValue("IDENTITY", new JsonNode());
        }
        // The context map must exist before storeClientUniqueInfoToWorkflowContext writes into it.
        workflowNode.setValue("FABRIC_WORKFLOW_CONTEXT", new ConcurrentMWMapNodeImpl());

        storeClientUniqueInfoToWorkflowContext(clientUUID, tokenId, workflowNode);
        return workflowNode;
    }

    protected void populateDiagnosticContext(LogData logData) throws MiddlewareException {
        WorkflowUtils.populateDiagnosticContext(logData);
    }

    /**
     * Returns whatever the DAO finds; callers treat a non-null result as an already existing
     * instance.
     */
    protected WorkflowInstanceInfo getWorkflowInstanceInfo(long workflowId, String instanceGUID) throws WorkflowException {
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        return instanceDao.getWorkflowInstance(workflowId, instanceGUID);
    }

    /**
     * Builds the context map from the request id, email config provider and log data. Unlike
     * prepareWorkflowNode, the gateway here needs only a non-blank auth token. If creating the
     * gateway fails, the failure is logged and the gateway wrapper and identity handler entries
     * are left out.
     */
    protected GlobalContext prepareGlobalContext(LogData logData, String requestId, String authToken)
            throws MiddlewareException {
        Map<String, Object> map = new HashMap<>();
        map.put("X-Kony-RequestId", requestId);
        map.put("FABRIC_EMAIL_CONFIG_PROVIDER", WorkflowSupplier.getInstance().getEmailConfigProvider());
        map.put("parentLogData", logData);

        MBAASGateWayWrapper gateWayWrapper = null;
        if (StringUtils.isNotBlank(authToken)) {
            try {
                gateWayWrapper = WorkflowSupplier.getInstance().getGatewayWrapper(authToken, requestId);
            } catch (GatewayException e) {
                LOGGER.E().errorLog(Logger.T,
                        "Exception occurred while creating gateway for workflow execution from task for " +
                                "request: {}",requestId, e);
            }
        }
        if (gateWayWrapper != null) {
            map.put("gatewaywrapperobject", gateWayWrapper);
            map.put("IDENTITY_HANDLER", new IdentityHandlerImpl(gateWayWrapper.getGateway()));
        }
        return new GlobalContext(map);
    }

    /**
     * The instance is created and persisted first, then stored under INSTANCE and written into the
     * workflow context with its initiated date. The start task's output script runs after that,
     * and finally the start element is processed. An output script failure raises 700022 after the
     * instance row already exists.
     */
    protected void initiateWorkflow(Node workflowNode, GlobalContext globalContext, WorkFlowMetadata workflowMetadata,
                                    String instanceGUID, String linkedKey) throws WorkflowException {
        LOGGER.D().debugLog(Logger.T, "Initiating workflow: {}", workflowMetadata.getWorkflowName());
        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "initiateWorkflow(" + workflowMetadata.getWorkflowName() + ")");
        try {
            FlowElementMeta startTaskMeta = workflowMetadata.getStartTaskMeta();

            WorkflowInstanceInfo workflowInstanceInfo = createWorkflowInstanceMapping(workflowMetadata.getWorkflowId(),
                    instanceGUID, linkedKey);
            globalContext.addAdditionalProperty("INSTANCE", workflowInstanceInfo);

            WorkflowNodeUtils.populateCurrentInstanceToWfContext(workflowNode, workflowInstanceInfo.getInitiatedDate());

            try {
                GenericExpression outputParamExpression = getOutputParamExpression(startTaskMeta);
                if (outputParamExpression != null) {
                    executeScript(outputParamExpression, workflowNode);
                }
            } catch (ScriptException e) {
                LOGGER.E().errorLog(Logger.T, "Failed to execute the output params script of task : {}",
                        startTaskMeta.getElementName());
                throw new WorkflowException(e.getMessage(), "700022",
                        e);
            }

            // Control passes to the start element's flow element, which drives the rest of the run
            // with the same context and node.
            startTaskMeta.getElementType().getFlowElement().process(globalContext, workflowMetadata, workflowNode, startTaskMeta);
        } finally {
            Tracer.stopSpan(span);
        }
    }

    protected void executeScript(GenericExpression expression, Node workflowNode) throws ScriptException {
        // A null or blank expression does nothing.
        if (expression != null && StringUtils.isNotBlank(expression.getExpression())) {
            LOGGER.D().debugLog(Logger.T, "Executing {} expression: {}", expression.getLanguage(), expression.getExpression());
            expression.getLanguage().getExecutor(expression.getExpression()).execute(workflowNode);
        }
    }

    /**
     * The workflow name is followed directly by the values joined with ":", then hashed to MD5
     * hex. For example, "wf" with fields a=1 and b=x hashes "wf1:x". Values appear in the map's
     * iteration order, which is sorted by key for the TreeMap built by getCorrelationFieldsAsMap.
     */
    protected String generateInstanceGuidFromCorrelationFields(Map<String, String> correlationFields, String workflowName) {
        StringBuilder sb = new StringBuilder(workflowName);
        LOGGER.D().debugLog(Logger.T, "Correlation fields for workflow: {} is {}", workflowName, correlationFields.toString());
        sb.append(correlationFields.values().stream().collect(Collectors.joining(":")));
        return DigestUtils.md5Hex(sb.toString());
    }

    /**
     * Every correlation value must be a JSON primitive, or the run fails with 700026. Whole
     * numbers become longs, so 5.0 gives "5". Fractional numbers, booleans and strings keep their
     * string form, so 2.5 gives "2.5". A blank string fails with 700027, and an empty CORRELATION
     * object gives an empty map.
     */
    protected Map<String, String> getCorrelationFieldsAsMap(Node workflowNode) throws WorkflowException {
        LOGGER.D().debugLog(Logger.T, "Generating correlation fields map from workflow node.");
        JsonObject json = ((JsonNode) workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode()
                .getValue("CORRELATION").getAsNode())
                .getJsonElement().getAsJsonObject();

        // A TreeMap orders keys, so the resulting GUID does not depend on the field order in the
        // script's JSON.
        Map<String, String> fieldMap = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) {
                throw new WorkflowException(
                        String.format("The value of Correlation field : %s is not matching with either of String/Boolean/Number.",
                                entry.getKey()), "700026");
            }
            Object value = null;
            JsonPrimitive primitiveValue = entry.getValue().getAsJsonPrimitive();
            // Non-numbers and fractional numbers take the string branch, so only they reach the
            // blank check.
            if (!primitiveValue.isNumber() || !isInteger(primitiveValue.getAsDouble())) {
                value = primitiveValue.getAsString();
                if (StringUtils.isBlank((String) value)) {
                    throw new WorkflowException(String.format("The value of Correlation field : %s is missing.",
                            entry.getKey()), "700027");
                }
            } else {
                value = primitiveValue.getAsLong();
            }
            fieldMap.put(entry.getKey(), String.valueOf(value));
        }
        return fieldMap;
    }

    protected void removeCorrelationFieldFromWorkflowContext(Node workflowNode) {
        LOGGER.D().debugLog(Logger.T, "Removing correlation fields from workflow node");
        ((MWMapNodeImpl) workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode())
                .remove("CORRELATION");
    }

    /**
     * Stores clientUUID and tokenId under THROW_SIGNAL_ELEMENTS; a null argument is stored as JSON
     * null.
     */
    protected void storeClientUniqueInfoToWorkflowContext(String clientUUID, String tokenId, Node workflowNode) {
        Node workflowContext = workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode();
        JsonObject clientInfoJson = new JsonObject();
        clientInfoJson.addProperty("clientUUID", clientUUID);
        clientInfoJson.addProperty("tokenId", tokenId);
        workflowContext.setValue("THROW_SIGNAL_ELEMENTS", new JsonNode(clientInfoJson));
    }

    /**
     * Changes the given data object in place, so later reads of its request id see the generated
     * UUID.
     */
    protected void setRandomRequestIdToWorkflowDataIfNull(AbstractWorkflowData workflowData) {
        if (workflowData.getRequestId() == null) {
            workflowData.setRequestId(UUID.randomUUID().toString());
        }
    }

    /**
     * Only ExpressionMeta and SignalEventMeta carry a "correlation" expression; any other element
     * meta gives null.
     */
    protected GenericExpression getCorrelationExpressionForGivenElement(FlowElementMeta flowElementMeta) {
        ElementMeta elementMeta = flowElementMeta.getElementMeta();
        if (elementMeta instanceof ExpressionMeta) {
            return ((ExpressionMeta) elementMeta).getExpression("correlation");
        } else if (elementMeta instanceof SignalEventMeta) {
            return ((SignalEventMeta) elementMeta).getExpression("correlation");
        }
        return null;
    }

    protected abstract GenericExpression getOutputParamExpression(FlowElementMeta taskMetadata);

    protected abstract WorkflowInstanceInfo createWorkflowInstanceMapping(long workflowId, String instanceGUID, String linkedKey)
            throws WorkflowException;

    /**
     * True when the value has no fractional part, so 3.0 is true and 3.5 is false.
     */
    private static boolean isInteger(double val) {
        return val % 1 == 0;
    }
}

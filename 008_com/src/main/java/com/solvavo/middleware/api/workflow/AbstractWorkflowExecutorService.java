package com.solvavo.middleware.api.workflow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wellato.api.gateway.GatewayException;
import com.wellato.component.ComponentMapNode;
import com.wellato.component.GlobalContext;
import com.wellato.component.common.MWMapNodeImpl;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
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

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract class implementation of {@link WorkflowExecutorService} which provides some of the common
 * api required for workflow operations.
 */
public abstract class AbstractWorkflowExecutorService implements WorkflowExecutorService {

    private static final Logger LOGGER = LogManager.getLogger(AbstractWorkflowExecutorService.class);

    /**
     * Gets workflow meta data
     *
     * @param workflowName name of workflow
     *
     * @return {@link WorkFlowMetadata}
     *
     * @throws MiddlewareException
     */
    protected WorkFlowMetadata getWorkflowMetadata(String workflowName) throws MiddlewareException {
        LOGGER.debug("Getting workflow metdata for workflow: {}", workflowName);
        return WorkflowSupplier.getInstance().getWorkFlowMetadata(workflowName);
    }

    /**
     * Gets workflow node
     *
     * @param requestJson request json as Json Element. It will be added to "DEVICE_REQUEST" key of workflow node.
     * @param sessionMap  session map which will be added to "SESSION" key of workflow node
     * @param authToken   auth token from which the gateway instance will be created and added to "IDENTITY" key
     *                    of workflow node
     * @param requestId   request id
     * @param clientUUID  client unique id
     * @param tokenId     tokenId
     *
     * @return {@link Node}
     *
     * @throws MiddlewareException
     */
    protected Node prepareWorkflowNode(JsonObject requestJson, Map<String, Object> sessionMap, String authToken,
            String requestId, String clientUUID, String tokenId) throws MiddlewareException {
        // The node is filled in fixed order: FABRIC_WORKFLOW_CONTEXT must exist before
        // storeClientUniqueInfoToWorkflowContext reads it, or that call would find no context.
        Node workflowNode = new ComponentMapNode();
        workflowNode.setValue("DEVICE_REQUEST", new JsonNode(requestJson));
        workflowNode.setValue("SESSION",
                sessionMap != null ? new MWMapNodeImpl(sessionMap) : new MWMapNodeImpl());
        // IDENTITY is always set, falling back to an empty JsonNode when the token or request id
        // is blank or gateway creation fails, so later steps can read the key without a null
        // check.
        if (StringUtils.isNotBlank(authToken) && StringUtils.isNotBlank(requestId)) {
            MBAASGateWayWrapper gateWayWrapper = null;
            try {
                gateWayWrapper = WorkflowSupplier.getInstance().getGatewayWrapper(authToken, requestId);
            } catch (GatewayException e) {
                // A gateway failure is logged and swallowed here; the workflow still runs, only
                // without an identity.
                LOGGER.error("Exception occurred while creating gateway for workflow execution from task", e);
            }
            Node identityNode = gateWayWrapper != null ? new IdentityNode(gateWayWrapper.getGateway()) :
                    new JsonNode();
            workflowNode.setValue("IDENTITY", identityNode);
        } else {
            workflowNode.setValue("IDENTITY", new JsonNode());
        }
        // Starts as an empty map; CORRELATION and THROW_SIGNAL_ELEMENTS are added into it later,
        // and a resumed instance replaces it with the persisted context.
        workflowNode.setValue("FABRIC_WORKFLOW_CONTEXT", new MWMapNodeImpl());
        storeClientUniqueInfoToWorkflowContext(clientUUID, tokenId, workflowNode);
        return workflowNode;
    }

    /**
     * Delegates to WorkflowUtils so subclasses share one way of filling the diagnostic context
     * from log data.
     */
    protected void populateDiagnosticContext(LogData logData) throws MiddlewareException {
        WorkflowUtils.populateDiagnosticContext(logData);
    }

    /**
     * Gets workflow instance info for given instance guid.
     *
     * @param workflowId   workflow id
     * @param instanceGUID workflow instance guid
     *
     * @return {@link WorkflowInstanceInfo}
     *
     * @throws WorkflowException
     */
    protected WorkflowInstanceInfo getWorkflowInstanceInfo(long workflowId, String instanceGUID)
            throws WorkflowException {
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        return instanceDao.getWorkflowInstance(workflowId, instanceGUID);
    }

    /**
     * Prepare global context with request id, email config provider, parent log data and, when a gateway can be
     * created, the gateway wrapper and identity handler.
     *
     * @param logData   log data of the workflow
     * @param requestId request id
     * @param authToken auth token used to create the gateway
     *
     * @return {@link GlobalContext}
     *
     * @throws MiddlewareException
     */
    protected GlobalContext prepareGlobalContext(LogData logData, String requestId, String authToken)
            throws MiddlewareException {
        Map<String, Object> map = new HashMap<>();
        map.put("X-Kony-RequestId", requestId);
        map.put("FABRIC_EMAIL_CONFIG_PROVIDER", WorkflowSupplier.getInstance().getEmailConfigProvider());
        map.put("parentLogData", logData);

        MBAASGateWayWrapper gateWayWrapper = null;
        try {
            // Unlike prepareWorkflowNode, this calls the gateway without checking for a blank
            // token or request id.
            gateWayWrapper = WorkflowSupplier.getInstance().getGatewayWrapper(authToken, requestId);
        } catch (GatewayException e) {
            LOGGER.error("Exception occurred while creating gateway for workflow execution from task", e);
        }
        // The gateway wrapper and identity handler are added only when creation succeeded, so
        // readers of the context must expect both keys to be absent.
        if (gateWayWrapper != null) {
            map.put("gatewaywrapperobject", gateWayWrapper);
            map.put("IDENTITY_HANDLER", new IdentityHandlerImpl(gateWayWrapper.getGateway()));
        }

        return new GlobalContext(map);
    }

    /**
     * This method is used to initiate the workflow execution.
     *
     * @param workflowNode     initial workflow node
     * @param globalContext    contains global info related to workflow.
     * @param workflowMetadata workflow meta data
     * @param instanceGUID     workflow instance guid
     * @param linkedKey        linked key stored with the workflow instance
     *
     * @throws WorkflowException
     */
    protected void initiateWorkflow(Node workflowNode, GlobalContext globalContext, WorkFlowMetadata workflowMetadata,
            String instanceGUID, String linkedKey) throws WorkflowException {
        LOGGER.debug("Initiating workflow: {}", workflowMetadata.getWorkflowName());
        FlowElementMeta startTaskMeta = workflowMetadata.getStartTaskMeta();
        // The instance row is created before any script runs, so a failing output param script
        // still leaves a persisted instance behind.
        WorkflowInstanceInfo workflowInstanceInfo = createWorkflowInstanceMapping(workflowMetadata.getWorkflowId(),
                instanceGUID, linkedKey);
        // Must happen before process() so flow elements can find the current instance under the
        // INSTANCE key.
        globalContext.addAdditionalProperty("INSTANCE", workflowInstanceInfo);

        WorkflowNodeUtils.populateCurrentInstanceToWfContext(workflowNode, workflowInstanceInfo.getInitiatedDate());
        try {
            // Output params of the start task are applied to the node before the start element
            // processes it, so the element sees the mapped values.
            GenericExpression outputParamExpression = getOutputParamExpression(startTaskMeta);
            if (outputParamExpression != null) {
                executeScript(outputParamExpression, workflowNode);
            }
        } catch (ScriptException e) {
            LOGGER.error("Failed to execute the output params script of task : {}", startTaskMeta.getElementName());
            // Script failures are rethrown as a WorkflowException with code 700022; the same code
            // is used when resuming.
            throw new WorkflowException(e.getMessage(), "700022", e);
        }
        startTaskMeta.getElementType().getFlowElement()
                .process(globalContext, workflowMetadata, workflowNode, startTaskMeta);
    }

    /**
     * Executes given expression
     *
     * @param expression   expression to execute.
     * @param workflowNode workflow node
     *
     * @throws ScriptException
     */
    protected void executeScript(GenericExpression expression, Node workflowNode) throws ScriptException {
        // A null expression or a blank script is a no-op, so callers may pass the result of
        // getOutputParamExpression straight through.
        if (expression != null && StringUtils.isNotBlank(expression.getExpression())) {
            LOGGER.debug("Executing {} expression: {}", expression.getLanguage(), expression.getExpression());
            expression.getLanguage().getExecutor(expression.getExpression()).execute(workflowNode);
        }
    }

    /**
     * Generates instance guid from given correlation fields
     *
     * @param correlationFields correlation fields
     * @param workflowName      workflow name
     *
     * @return md5 hex of the workflow name followed by the joined correlation values
     */
    protected String generateInstanceGuidFromCorrelationFields(Map<String, String> correlationFields,
            String workflowName) {
        // The name comes first and the values are joined with ":" with no separator after the
        // name, so "wf" with values a and b hashes "wfa:b". Values are taken in map iteration
        // order, so a sorted map gives a stable GUID.
        StringBuilder sb = new StringBuilder(workflowName);
        LOGGER.debug("Correlation fields for workflow: {} is {}", workflowName, correlationFields.toString());
        sb.append(correlationFields.values().stream().collect(Collectors.joining(":")));
        return DigestUtils.md5Hex(sb.toString());
    }

    /**
     * Gets correlation fields from workflow node, validate data type of correlation fields. correlation fields that
     * have non  primitive type value or value not matching with either String/Boolean/Number type will throw
     * exception.
     *
     * @param workflowNode workflow node.
     *
     * @return correlation fields sorted by name
     *
     * @throws WorkflowException
     */
    protected Map<String, String> getCorrelationFieldsAsMap(Node workflowNode) throws WorkflowException {
        LOGGER.debug("Generating correlation fields map from workflow node.");
        // Expects the correlation script to have stored a JSON object under
        // FABRIC_WORKFLOW_CONTEXT.CORRELATION; if it is missing or of another node type this
        // throws at runtime.
        JsonObject json = ((JsonNode) workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode()
                .getValue("CORRELATION").getAsNode()).getJsonElement().getAsJsonObject();
        // A TreeMap sorts by field name, so the GUID built from these values does not depend on
        // the order of keys in the JSON.
        Map<String, String> fieldMap = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) {
                throw new WorkflowException(String.format(
                        "The value of Correlation field : %s is not matching with either of String/Boolean/Number.",
                        entry.getKey()), "700026");
            }
            Object value = null;
            JsonPrimitive primitiveValue = entry.getValue().getAsJsonPrimitive();
            // Whole numbers are normalized to long, so 5 and 5.0 both become "5" and give the same
            // GUID; 5.5 stays "5.5" through getAsString.
            if (primitiveValue.isNumber() && isInteger(primitiveValue.getAsDouble())) {
                value = primitiveValue.getAsLong();
            } else {
                value = primitiveValue.getAsString();
                // Blank strings are rejected with 700027, and a boolean becomes "true" or "false".
                // Non-primitives, including JSON null, are already rejected with 700026.
                if (StringUtils.isBlank((String) value)) {
                    throw new WorkflowException(String.format("The value of Correlation field : %s is missing.",
                            entry.getKey()), "700027");
                }
            }
            fieldMap.put(entry.getKey(), String.valueOf(value));
        }
        return fieldMap;
    }

    /**
     * Removes correlation field from workflow node
     *
     * @param workflowNode workflow node.
     */
    protected void removeCorrelationFieldFromWorkflowContext(Node workflowNode) {
        LOGGER.debug("Removing correlation fields from workflow node");
        ((MWMapNodeImpl) workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode()).remove("CORRELATION");
    }

    /**
     * Store clientUnique info to workflow context
     *
     * @param clientUUID   client unique id
     * @param tokenId      token id
     * @param workflowNode workflow node
     */
    protected void storeClientUniqueInfoToWorkflowContext(String clientUUID, String tokenId, Node workflowNode) {
        Node workflowContext = workflowNode.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode();
        JsonObject clientInfoJson = new JsonObject();
        clientInfoJson.addProperty("clientUUID", clientUUID);
        clientInfoJson.addProperty("tokenId", tokenId);
        // Client UUID and token id are kept in the workflow context under THROW_SIGNAL_ELEMENTS;
        // null arguments are added as JSON nulls.
        workflowContext.setValue("THROW_SIGNAL_ELEMENTS", new JsonNode(clientInfoJson));
    }

    /**
     * sets random request id to workflow data if requestId is null
     *
     * @param workflowData workflow data
     */
    protected void setRandomRequestIdToWorkflowDataIfNull(AbstractWorkflowData workflowData) {
        // Only a null id is replaced; an empty string is kept as it is.
        if (workflowData.getRequestId() == null) {
            workflowData.setRequestId(UUID.randomUUID().toString());
        }
    }

    /**
     * Check the given {@link FlowElementMeta} instance and return {@link GenericExpression} instance
     * containing correlation expression
     * @param flowElementMeta flow element meta data
     * @return correlation expression, or null if the element type has none
     */
    protected GenericExpression getCorrelationExpressionForGivenElement(FlowElementMeta flowElementMeta) {
        // Only ExpressionMeta and SignalEventMeta carry a correlation expression; any other
        // element type yields null.
        ElementMeta elementMeta = flowElementMeta.getElementMeta();
        if (elementMeta instanceof ExpressionMeta) {
            return ((ExpressionMeta) elementMeta).getExpression("correlation");
        } else if (elementMeta instanceof SignalEventMeta) {
            return ((SignalEventMeta) elementMeta).getExpression("correlation");
        }
        return null;
    }

    /**
     * Returns output parameter expression for given workflow task
     *
     * @param elementMeta workflow task meta data
     *
     * @return output parameter expression
     */
    protected abstract GenericExpression getOutputParamExpression(FlowElementMeta elementMeta);

    /**
     * Creates workflow instance details in database.
     *
     * @param workflowId   workflow id
     * @param instanceGUID workflow instance guid.
     * @param linkedKey    linked key stored with the workflow instance
     *
     * @return {@link WorkflowInstanceInfo}
     *
     * @throws WorkflowException
     */
    protected abstract WorkflowInstanceInfo createWorkflowInstanceMapping(long workflowId, String instanceGUID, String linkedKey)
            throws WorkflowException;

    private static boolean isInteger(double val) {
        // True for values with no fractional part, e.g. 3.0 % 1 == 0.0 but 3.5 % 1 == 0.5.
        return val % 1 == 0.0d;
    }
}

/*
 * Supplies the static helpers that connect object-service requests to workflow execution.
 * isWorkflowEnabled decides whether a request triggers a workflow. getWorkflowInstance and
 * validateWorkflowInstanceState find and check an existing instance through an MD5 key built from
 * the workflow, app, version, object and primary-key values. prepareWorkflowNode builds the
 * workflow's input node from the device request, identity and session. getWorkflowOldState and
 * updateWorkflowNodeWithResponse add the backend record from before and after the operation. The
 * remaining helpers fill the logging diagnostic context and pull caller identifiers from the auth
 * token and reporting header.
 */
package com.solvavo.middleware.appservices.workflow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.email.engine.EmailConfigurationProvider;
import com.wellato.component.ConcurrentComponentMapNode;
import com.wellato.component.common.MWMapNodeImpl;
import com.wellato.component.service.common.ServiceInfo;
import com.wellato.component.service.common.ServiceInvocationUtil;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.email.engine.impl.EmailConfigProviderImpl;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.controller.LogData;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowInstanceStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.common.util.OnlineResponseFormatter;
import com.solvavo.middleware.appservices.common.util.ResponseFormatterPropertiesContainter;
import com.solvavo.middleware.appservices.common.util.SimpleResponseFormatter;
import com.solvavo.middleware.common.DiagnosticContextHelper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.mapper.IdentityNode;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.Enumerations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class WorkflowUtils {

    private static final Logger LOGGER = Logger.getLogger(WorkflowUtils.class);
    /**
     * Claims tokens whose puid equals this value are treated as anonymous by isAnonymousToken.
     */
    private static final long ANONYMOUS_PUID = 3L;
    
    /**
     * Returns false for read operations, missing metadata or payload, and bulk requests. Otherwise
     * it returns true for a delete on an object that has workflow fields, or when any workflow
     * field name is a top-level key of the payload.
     */
    public static boolean isWorkflowEnabled(ObjectMetadata objectMetadata, RequestContext requestContext) {
        boolean workflowEnabled = false;
        JsonElement payload = requestContext.getRawJson();
        String operation = requestContext.getDefaultOperation();
        if (isValidWorkflowOperation(operation) && objectMetadata != null && payload != null
                && !requestContext.isBulkRequest()) {
            JsonObject json = payload.getAsJsonObject();
            // Workflow is enabled  if object is associated with workflow and
            // 1. if operation is delete irrespective of workflow fields
            // 2. if defined workflow fields are available in the payload.
            List<FieldMetadata> workflowFields = objectMetadata.getWorkflowFields();
            // With no workflow fields this is false, and the anyMatch below is false too, so such
            // objects never enable a workflow.
            workflowEnabled = !workflowFields.isEmpty() && OperationEnum.delete.name().equals(operation);
            return workflowEnabled || workflowFields.stream().anyMatch(f -> json.has(f.getName()));
        }
        return false;
    }
    
    /**
     * Despite the name, no hashing happens: present primary-key values are joined in metadata
     * order with ":". Keys [id, region] and payload {id:7, region:"EU"} give "7:EU". Keys absent
     * from the payload are skipped.
     */
    public static String getPrimaryKeysHash(ObjectMetadata metadata, JsonObject payload) {
        return metadata.getPrimaryKeys().stream()
                  .filter(pk -> payload.has(pk))
                  .map(pk -> payload.get(pk).getAsString())
                  .collect(Collectors.joining(":"));
    }
    
    /**
     * Assembles the workflow's input under three keys: the raw request JSON, the identity built
     * from the gateway (empty when there is none), and the current session.
     */
    public static Node prepareWorkflowNode(HttpServletRequest request, RequestContext reqContext) {
        Node workflowNode = new ConcurrentComponentMapNode();
        Node requestNode = new JsonNode(reqContext.getRawJson().getAsJsonObject());
        // Initialize Identity node with nested claims token
        Node identityNode = reqContext.getGateWayWrapper() != null ? 
                new IdentityNode(reqContext.getGateWayWrapper().getGateway()) : new JsonNode();
        // Initialize Session node with nested session map
        
        workflowNode.setValue("DEVICE_REQUEST", requestNode );
        workflowNode.setValue("IDENTITY", identityNode);
        // getSession(false) does not create a session, so a request without one gets an empty
        // session node.
        workflowNode.setValue("SESSION", prepareSessionNode(request.getSession(false)));
        return workflowNode;
    }
    
    /**
     * Stores the backend result under BACKEND_RESPONSE. It does nothing when there is no request
     * or no "chunkedresults_json" attribute. The attribute's string form must parse as a JSON
     * object.
     */
    public static void updateWorkflowNodeWithResponse(DataControllerRequest dcRequest, Node workflowNode,
            RequestContext requestContext) throws WorkflowException {
        if (dcRequest == null) {
            return;
        }
        Object backendResponse = dcRequest.getAttribute("chunkedresults_json");
        if (backendResponse == null) {
            return;
        }
        JsonObject backendJsonResponse = JsonParser.parseString(backendResponse.toString()).getAsJsonObject();
        // For Start and Resume workflow the backend response must have only one record.
        if (doesResponseHasMultipleRecords(backendJsonResponse, requestContext.getObjectId())) {
            throw new WorkflowException(
                    String.format("For workflow to start or resume, associated object service : %s backend response should have a single record.",
                            requestContext.getServiceId()),
                    "700028");
        }
        // If it is standard CRUD operation we will get a single record in response
        if (isStandardCrudOperation(requestContext.getDefaultOperation())) {
            // The whole backend JSON goes through the online response formatter with the request's
            // properties, instead of being unwrapped by object id as in the branch below.
            workflowNode.setValue("BACKEND_RESPONSE",
                    new JsonNode(getJsonResponseFromBackendResponse(dcRequest, backendJsonResponse)));
        } else {
            // If it is non-crud operations extract the result from the backend response JSON object
            workflowNode.setValue("BACKEND_RESPONSE",
                    new JsonNode(extractResultFromResponse(backendJsonResponse, requestContext.getObjectId())));
        }
    }

    /**
     * Fetches the record as it stood before the operation. With any primary key missing it returns
     * an empty node and skips the backend call. getOperationName only yields getbypk or get, so
     * the exception at the end is reached only when more than one record comes back.
     */
    public static Node getWorkflowOldState(HttpServletRequest request, RequestContext requestContext,
            ServicesManager servicesManager) throws WorkflowException {
        ObjectMetadata objectMetadata = requestContext.getAppMetadata().getObjectMetadata(requestContext.getObjectId());
        boolean isPrimaryKeyAvailable = isPrimaryKeyAvailable(objectMetadata, requestContext.getRawJson().getAsJsonObject());
        if (!isPrimaryKeyAvailable) {
            LOGGER.D().debugLog(Logger.T, "Primary keys are not available in the payload. So skipping the get call to fetch backend state.");
            return new JsonNode();
        }
        JsonObject response = getOldState(request, requestContext, servicesManager);
        // For getbypk the result is unwrapped from the array or object stored under the object id.
        if (OperationEnum.getbypk.name().equals(getOperationName(requestContext.getObjectId(), requestContext.getAppMetadata())) 
                && !doesResponseHasMultipleRecords(response, requestContext.getObjectId())) {
            return new JsonNode(extractResultFromResponse(response, requestContext.getObjectId()));
        } else if (OperationEnum.get.name().equals(getOperationName(requestContext.getObjectId(), requestContext.getAppMetadata()))
                && !doesResponseHasMultipleRecords(response, "records")) {
            // With a get, exactly one record is returned bare; any other count that is not over
            // one, including zero, returns the whole response.
            if(response.get("records").getAsJsonArray().size() == 1) {
                return new JsonNode(response.get("records").getAsJsonArray().get(0).getAsJsonObject());
            } else {
                return new JsonNode(response);
            }
        } else {
            throw new WorkflowException("Found more than one backend records while fetching workflow old state",
                    "700008");
        }
    }
    
    /**
     * Builds the backend input: every payload entry plus an OData "$filter" matching the primary
     * keys. Keys id and code with payload {id:"O'Neil", code:5} give "id eq 'O''Neil' and code eq
     * '5'". Every value is quoted as a string.
     */
    public static Map<String, Object> getInputMapWithPkFilters(ObjectMetadata metadata, JsonObject payload){
        Map<String, Object> pimaryKeysMap = new HashMap<>();
        // Single quotes in key values are doubled as required by OData string literals
        String filterWithPrimaryKeys = metadata.getPrimaryKeys()
                .stream()
                .filter(pk -> payload.has(pk))
                .map(pk -> pk.concat(" eq '").concat(payload.get(pk).getAsString().replace("'", "''")).concat("'"))
                .collect(Collectors.joining(" and "));
        // Every payload entry goes into the input map, not only the primary keys. Nested objects
        // and arrays go in as JSON text, a null as null.
        payload.entrySet()
                .stream()
                .forEach(entry -> pimaryKeysMap.put(entry.getKey(), PayloadParserUtil.getEntryValueBasedOnType(entry.getValue())));
        LOGGER.D().debugLog(Logger.T, "Generated odata filter to fecth the workflow old state {}", filterWithPrimaryKeys);
        // Put after the payload entries, so this replaces any payload key named "$filter". With no
        // primary keys present the filter is an empty string.
        pimaryKeysMap.put("$filter", filterWithPrimaryKeys);
        return pimaryKeysMap;
    }

    /**
     * Returns null when any primary key is missing, so the caller starts a new workflow. Otherwise
     * it derives the instance guid and looks the instance up by the metadata's workflow id and
     * that guid.
     */
    public static WorkflowInstanceInfo getWorkflowInstance(RequestContext reqContext, ObjectMetadata objectMetadata, String workflowId, WorkFlowMetadata metadata) throws WorkflowException {
        JsonObject payload = reqContext.getRawJson().getAsJsonObject();
        boolean missingPrimaryKey = objectMetadata.getPrimaryKeys().stream().anyMatch(pk -> !payload.has(pk));
        // If primary keys missing, return null to start the new workflow.
        if (missingPrimaryKey) {
            LOGGER.D().debugLog(Logger.T, "Primary key is missing in the payload. So returing instance as null.");
            return null;
        }
        String primaryKeys = getPrimaryKeysHash(objectMetadata, payload);
        String instanceGuid = generateInstanceGuid(reqContext, workflowId, primaryKeys);
        LOGGER.D().debugLog(Logger.T, "Generated guid to check for an existing instance {}", instanceGuid);
        WorkflowInstanceDAO workflowDAO = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        return workflowDAO.getWorkflowInstance(metadata.getWorkflowId(), instanceGuid);
    }
    
    /**
     * The parts are concatenated with no separator and hashed to a 32-character MD5 hex string.
     * The same workflow, app, API version, object and key values always give the same guid, so
     * later requests on the same record find the same instance.
     */
    public static String generateInstanceGuid(RequestContext reqContext, String workflowId, String primaryKeys) {
        StringBuilder sb = new StringBuilder(workflowId);
        sb.append(reqContext.getAppId()).append(reqContext.getApiVersion()).append(reqContext.getObjectId());
        sb.append(primaryKeys);
        return DigestUtils.md5Hex(sb.toString());
    }
    
    
    /**
     * A new provider is built on each call from the tenant's server-to-server communicator.
     */
    public static EmailConfigurationProvider getEmailConfigProvider(TenantBean<AppCache> tenantBean) {
        return new EmailConfigProviderImpl(tenantBean.getEngagementServerToServerCommunicator());
    }
    
    /**
     * A null instance passes, which is the new-workflow case. An existing instance must be neither
     * COMPLETED nor FAILED and must have at least one paused task; otherwise error 700005 is
     * thrown.
     */
    public static void validateWorkflowInstanceState(WorkflowInstanceInfo instance) throws WorkflowException {
        // Check if existing workflow instance is in executable state. If not throw
        // the exception.
        if (instance != null) {
            if (isWorkflowInNonExecutableState(instance.getStatus())) {
                throw new WorkflowException(String.format(
                        "Updates to the workflow instance is not allowed after workflow is [%s]", instance.getStatus()),
                        "700005");
            }
         // This is additional validation to ensure that, workflow can resume from a state where at-least one user task is in paused state on object service updates.
         if (instance.getPausedTasks().isEmpty()) {
             throw new WorkflowException("Can't resume the workflow as no paused states found", "700005");
         }
        }
    }
    
    /**
     * The values are passed as suppliers to the diagnostic context helper. Service and operation
     * are added only when both are non-null, and the event name only when present.
     */
    public static void populateDiagnosticContext(LogData logData) {
        // Add request id to context
        DiagnosticContext.setRequestId(logData.getRequestId());
        // Tenantenv id context
        DiagnosticContextHelper.logCustomDiagnosticContext("TENANTENVID", logData::getTenantId);
        // Add service name and operation to context
        if (logData.getServiceName() != null && logData.getOperation() != null) {
            DiagnosticContextHelper.logCustomDiagnosticContext("svc", logData::getServiceName);
            DiagnosticContextHelper.logCustomDiagnosticContext("op", logData::getOperation);
        }
        // Add user task name to the context
        if (logData.getEventName() != null) {
            DiagnosticContextHelper.logCustomDiagnosticContext("eventName", logData::getEventName);
        }
        // Add workflow name to diagnostic context
        DiagnosticContextHelper.logCustomDiagnosticContext("wfName", logData::getWorkflowName);
        // Add instance guid to diagnostic context
        DiagnosticContextHelper.logCustomDiagnosticContext("wfInstID", logData::getInstanceGuid);
    }
    
    /**
     * Picks the caller's identifier from the claims token: the token id for anonymous callers, or
     * the user id otherwise. A null wrapper yields null.
     */
    public static String getUniqueIdFromAuthToken(MBAASGateWayWrapper mbaasGateWayWrapper) {
        if (mbaasGateWayWrapper == null) {
            return null;
        }
        // If user is anonymous, client will send the device id,
        // which will be extracted from claims token id attribute
        String uniqueIdFromAuthToken;
        if(isAnonymousToken(mbaasGateWayWrapper.getClaimsToken().getPuid())) {
            uniqueIdFromAuthToken = mbaasGateWayWrapper.getClaimsToken().getId();
        } else {
            uniqueIdFromAuthToken = mbaasGateWayWrapper.getClaimsToken().getUserId();
        }
        return uniqueIdFromAuthToken;
    }
    
    /**
     * Reads "clientUUID" from the reporting-parameters JSON header. A blank header or unparsable
     * JSON yields null; a parsable object without the key yields the empty string from optString.
     */
    public static String getClientUUID(String xKonyReportingParams) {
        String clientUUID = null;
        if(StringUtils.isNotBlank(xKonyReportingParams)) {
            try {
                clientUUID = new JSONObject(xKonyReportingParams).optString("clientUUID");
            } catch(Exception ex){
                LOGGER.E().errorLog(Logger.T, "Exception while parsing clientUUID", ex);
            }
        }
        return clientUUID;
    }
    
    private static boolean isAnonymousToken(long puid) {
        return puid == ANONYMOUS_PUID;
    }
    
    /**
     * Only COMPLETED and FAILED block further updates; any other status, including null, counts as
     * executable.
     */
    private static boolean isWorkflowInNonExecutableState(String status) {
        return WorkflowInstanceStatus.COMPLETED.name().equals(status)
                || WorkflowInstanceStatus.FAILED.name().equals(status);
    }
    
    /**
     * Wraps the backend JSON in a Row and runs it through the simple response formatter, using
     * properties prepared from the data controller request.
     */
    private static JsonObject getJsonResponseFromBackendResponse(DataControllerRequest dcRequest, JsonObject json) {
        Row result = new Row(json);
        ResponseFormatterPropertiesContainter propertyContainer = OnlineResponseFormatter.preparePropertyContainer(result, dcRequest);
        SimpleResponseFormatter formatter = new SimpleResponseFormatter();
        return OnlineResponseFormatter.processResponse(formatter, propertyContainer);
    }
    
    
    /**
     * Every read-style operation is excluded. Any other name, including null, counts as a valid
     * workflow operation.
     */
    private static boolean isValidWorkflowOperation(String operation) {
        return !(OperationEnum.get.name().equals(operation) || OperationEnum.getbypk.name().equals(operation)
                || OperationEnum.getBinary.name().equals(operation)
                || OperationEnum.getbatch.name().equals(operation)
                || OperationEnum.getupdated.name().equals(operation));
    }
    

    /**
     * A missing session gives an empty map node, so the workflow always receives a SESSION value.
     */
    private static Node prepareSessionNode(HttpSession session) {
        // Initialize nested Session node with session map 
        if (session != null) {
            Map<String, Object> sMap = Enumerations.toMap(session.getAttributeNames(), session::getAttribute);
            return new MWMapNodeImpl(sMap);
        }
        return new MWMapNodeImpl();
    }
    
    /**
     * Invokes the object's own getbypk or get operation with primary-key filters, the caller's
     * headers, session attributes and gateway wrapper, so the read runs with the same caller
     * context. Any failure is rethrown as WorkflowException 700008 with the cause attached.
     */
    private static JsonObject getOldState(HttpServletRequest request, RequestContext requestContext,
            ServicesManager servicesManager) throws WorkflowException {
        try {
            String objectId = requestContext.getObjectId();
            ObjectMetadata objectMetadata = requestContext.getAppMetadata().getObjectMetadata(objectId);
            // prepare service info object
            ServiceInfo serviceInfo = new ServiceInfo(servicesManager, requestContext.getAppId(), requestContext.getApiVersion(), 
                    getOperationName(objectId, requestContext.getAppMetadata()), objectId);
            // set input map
            Map<String, Object> inputMap = getInputMapWithPkFilters(objectMetadata, requestContext.getRawJson().getAsJsonObject());
            serviceInfo.setInputMap(inputMap);
            // set attribute map
            serviceInfo.setAttributeMap(createAttributeMap(requestContext));
            // set http headers map
            serviceInfo.setHeadersMap(Enumerations.toMap(request.getHeaderNames(), request::getHeader));
            // Adding session attributes to service info
            populateSessionValuesInServiceInfo(request, serviceInfo);
            return ServiceInvocationUtil.invokeService(serviceInfo);
        } catch (Exception e) {
            throw new WorkflowException("Failed to fetch current state of workflow for pre-validation of user task.",
                    "700008", e);
        }
    }
    
    /**
     * getbypk is chosen when the object has a mapping for it; otherwise get is used.
     */
    private static String getOperationName(String objectId, ApplicationMetadata applicationMetadata) {
        if (applicationMetadata.getOperatonMapingByObjectId(objectId).get(OperationEnum.getbypk.name()) != null) {
            return OperationEnum.getbypk.name();
        } else {
            return OperationEnum.get.name();
        }
    }
    
    /**
     * True when every primary key is a payload key; an object with no primary keys always passes.
     */
    private static boolean isPrimaryKeyAvailable(ObjectMetadata metadata, JsonObject payload) {
        return !metadata.getPrimaryKeys().stream().anyMatch(pk -> !payload.has(pk));
    }
    
    private static void populateSessionValuesInServiceInfo(HttpServletRequest request, ServiceInfo serviceInfo) {
        HttpSession session = request.getSession(false);
        // Unlike prepareSessionNode, a missing session leaves the service's session map null
        // rather than empty.
        Map<String, Object> sessionMap = session == null? null: Enumerations.toMap(session.getAttributeNames(), session::getAttribute);
        serviceInfo.setSessionMap(sessionMap);
    }

    private static Map<String,Object> createAttributeMap(RequestContext requestContext) {
        Map<String, Object> attributeMap = new HashMap<>();
        // The gateway wrapper may be null here; it is stored as is.
        attributeMap.put("gatewaywrapperobject", requestContext.getGateWayWrapper());
        return attributeMap;
    }
    
    /**
     * get counts as standard CRUD but getbypk does not, so a getbypk result is unwrapped by
     * extractResultFromResponse instead.
     */
    private static boolean isStandardCrudOperation(String operationId) {
        return (OperationEnum.create.name().equals(operationId) || OperationEnum.get.name().equals(operationId)
                || OperationEnum.update.name().equals(operationId) || OperationEnum.partialupdate.name().equals(operationId)
                || OperationEnum.delete.name().equals(operationId));
    }
    
    /**
     * True only when the value under the key is an array of at least two elements.
     */
    private static boolean doesResponseHasMultipleRecords(JsonObject actualResponse, String key) {
        JsonElement objectJsonElement = actualResponse.get(key);
        return objectJsonElement!=null && objectJsonElement instanceof JsonArray && objectJsonElement.getAsJsonArray().size() > 1;
    }
    
    /**
     * Returns the lone element of a one-element array or the object under the key. In any other
     * case it returns the whole response: with no key, with an array of zero or several elements,
     * or with a primitive. Middleware attributes from the response are copied onto the result only
     * when the key exists.
     */
    private static JsonObject extractResultFromResponse(JsonObject response, String key) {
        JsonElement extractedJson =response.get(key);
        JsonObject outputJson = response;
        if (extractedJson != null) {
            if (extractedJson instanceof JsonArray && extractedJson.getAsJsonArray().size() == 1) {
                outputJson = extractedJson.getAsJsonArray().get(0).getAsJsonObject();
            } else if (extractedJson instanceof JsonObject) {
                outputJson = extractedJson.getAsJsonObject();
            }
            ObjectServiceUtil.addMiddlewareAttributes(response, outputJson);
        }
        return outputJson;
    }
    
    /**
     * Prevents instantiation; all members are static.
     */
    private WorkflowUtils() {}    
}

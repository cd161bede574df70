/*
 * Decides whether a data request should run through a workflow and builds the data that workflow
 * needs. isWorkflowEnabled gates on operation, metadata, payload and bulk mode.
 * prepareWorkflowNode assembles a map node from the device request, identity and session, and
 * updateWorkflowNodeWithResponse later adds the formatted backend response to that node.
 * getWorkflowOldState reads the current backend record through a get or getbypk call filtered on
 * primary keys. getWorkflowInstance looks up an existing instance by an MD5 of workflow, app,
 * version, object and key values; the class shares no state beyond its logger.
 */
package com.solvavo.middleware.appservices.workflow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.email.engine.EmailConfigurationProvider;
import com.wellato.component.ComponentMapNode;
import com.wellato.component.common.MWMapNodeImpl;
import com.wellato.component.service.common.ServiceInfo;
import com.wellato.component.service.common.ServiceInvocationUtil;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.email.engine.impl.EmailConfigProviderImpl;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.OnlineResponseFormatter;
import com.solvavo.middleware.appservices.common.util.ResponseFormatterPropertiesContainter;
import com.solvavo.middleware.appservices.common.util.SimpleResponseFormatter;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.mapper.IdentityNode;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class WorkflowUtils {

    private static final Logger LOGGER = LogManager.getLogger(WorkflowUtils.class);
    
    /**
     * Returns false for the get operation, null metadata, a null payload or a bulk request.
     * Otherwise the payload must be a JSON object, or Gson throws. Delete is enabled whenever the
     * object has any workflow fields; other operations need at least one workflow field name in
     * the payload. Example: update with workflow field "status" and payload {"id":1,"status":"x"}
     * gives true, while {"id":1} gives false.
     */
    public static boolean isWorkflowEnabled(ObjectMetadata objectMetadata, RequestContext requestContext) {
        boolean workflowEnabled =false;

        JsonElement payload = requestContext.getRawJson();
        String operation = requestContext.getDefaultOperation();
        if (!isValidWorkflowOperation(operation) || objectMetadata == null || payload == null ||
                requestContext.isBulkRequest()) {
            return false;
        }
        JsonObject json = payload.getAsJsonObject();
        List<FieldMetadata> workflowFields = objectMetadata.getWorkflowFields();
        // For delete only the existence of workflow fields counts; the payload's contents are not
        // checked.
        workflowEnabled = !workflowFields.isEmpty() && OperationEnum.delete.name().equals(operation);
        return workflowEnabled || workflowFields.stream().anyMatch(f -> json.has(f.getName()));	
    }

    /**
     * Joins the values of the primary keys present in the payload with ":", in the order
     * getPrimaryKeys returns them. With keys [id, region], payload {"id":7,"region":"eu"} gives
     * "7:eu". A missing key is skipped, so {"id":7} gives just "7".
     */
    public static String getPrimaryKeysHash(ObjectMetadata metadata, JsonObject payload) {
        return metadata.getPrimaryKeys().stream()
                .filter(pk -> payload.has(pk))
                .map(pk -> payload.get(pk).getAsString())
                .collect(Collectors.joining(":"));
    }
    
    /**
     * The raw JSON becomes DEVICE_REQUEST. IDENTITY comes from the gateway wrapper when one
     * exists, else it is an empty JsonNode. SESSION holds the attributes of the current session.
     */
    public static Node prepareWorkflowNode(HttpServletRequest request, RequestContext reqContext) {
        ComponentMapNode node = new ComponentMapNode();
        Node requestNode = new JsonNode(reqContext.getRawJson().getAsJsonObject());
        Node identityNode = reqContext.getGateWayWrapper() != null ? new IdentityNode(
                reqContext.getGateWayWrapper().getGateway()) :
                new JsonNode();
        node.setValue("DEVICE_REQUEST", requestNode);
        node.setValue("IDENTITY", identityNode);
        // getSession(false) does not create a session; without one the SESSION node is an empty
        // map node.
        node.setValue("SESSION", prepareSessionNode(request.getSession(false)));
        return node;
    }
    
    /**
     * Must run after the backend call has stored "chunkedresults_json" on the request; if
     * dcRequest is null or the attribute is absent, the node is left unchanged.
     */
    public static void updateWorkflowNodeWithResponse(DataControllerRequest dcRequest, Node workflowNode) {
        if (dcRequest != null) {
            Object backendResponse = dcRequest.getAttribute("chunkedresults_json");
            if (backendResponse != null) {
                workflowNode.setValue("BACKEND_RESPONSE", new JsonNode(getJsonResponseFromBackendResponse(dcRequest, backendResponse)));
            }
        }
    }

    /**
     * Makes no backend call and returns an empty node when any primary key is missing. One
     * returned record becomes the node; zero records or no "records" member give an empty node.
     * More than one record throws WorkflowException with code 700008.
     */
    public static Node getWorkflowOldState(HttpServletRequest request, RequestContext requestContext, ServicesManager servicesManager) throws WorkflowException {
        ObjectMetadata objectMetadata = requestContext.getAppMetadata().getObjectMetadata(requestContext.getObjectId());
        boolean isPrimaryKeyAvailable = isPrimaryKeyAvailable(objectMetadata, requestContext.getRawJson().getAsJsonObject());
        if (!isPrimaryKeyAvailable) {
            LOGGER.debug("Primary keys are not available in the payload. So skipping the get call to fetch backend state.");
            return new JsonNode();
        }
        JsonObject response = getOldState(request, requestContext, servicesManager);
        if (response.has("records")) {
            JsonArray asJsonArray = response.get("records").getAsJsonArray();
            if (asJsonArray.size() == 0) {
                return new JsonNode();
            }
            if (asJsonArray.size() > 1) {
                throw new WorkflowException("Found more than one backend records while fetching workflow old state", "700008");
            }
            return new JsonNode(asJsonArray.get(0).getAsJsonObject());
        }
        return new JsonNode();
    }
    
    /**
     * Copies every payload entry as a string: JSON null becomes null, primitives use getAsString,
     * and arrays or objects become their JSON text. It then adds an OData "$filter" over the keys
     * present. With keys [id, name] and payload {"id":5,"name":"O'Neil"}, the filter is "id eq '5'
     * and name eq 'O''Neil'", because a single quote is doubled inside an OData string literal.
     */
    public static Map<String, Object> getInputMapWithPkFilters(ObjectMetadata metadata, JsonObject payload) {
        Map<String, Object> pimaryKeysMap = new HashMap<>();
        String filterWithPrimaryKeys = metadata.getPrimaryKeys().stream()
                .filter(pk -> payload.has(pk))
                .map(pk -> pk.concat(" eq '").concat(payload.get(pk).getAsString().replace("'", "''")).concat("'"))
                .collect(Collectors.joining(" and "));

        payload.entrySet().stream()
        .forEach(entry -> pimaryKeysMap.put(entry.getKey(), entry.getValue().isJsonNull() ? null
                : entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString()));

        LOGGER.debug("Generated odata filter to fecth the workflow old state {}", filterWithPrimaryKeys);
        // Put after the payload entries, so it replaces any payload field named "$filter".
        pimaryKeysMap.put("$filter", filterWithPrimaryKeys);

        return pimaryKeysMap;
    }
    
    /**
     * Returns null when any primary key is missing from the payload. Otherwise it looks up the
     * instance by a GUID derived from the key values. The GUID uses the workflowId argument, while
     * the DAO lookup uses metadata.getWorkflowId().
     */
    public static WorkflowInstanceInfo getWorkflowInstance(RequestContext reqContext, ObjectMetadata objectMetadata, String workflowId, WorkFlowMetadata metadata) throws WorkflowException {
        JsonObject payload = reqContext.getRawJson().getAsJsonObject();

        boolean missingPrimaryKey = objectMetadata.getPrimaryKeys().stream().anyMatch(pk -> !payload.has(pk));
        if (missingPrimaryKey) {
            LOGGER.debug("Primary key is missing in the payload. So returing instance as null.");
            return null;
        }

        String primaryKeys = getPrimaryKeysHash(objectMetadata, payload);
        String instanceGuid = generateInstanceGuid(reqContext, workflowId, primaryKeys);
        LOGGER.debug("Generated guid to check for an existing instance {}", instanceGuid);
        
        WorkflowInstanceDAO workflowDAO = (WorkflowInstanceDAO) DAOFactory.getDAO(WorkflowInstanceDAO.class);
        WorkflowInstanceInfo instance = workflowDAO.getWorkflowInstance(metadata.getWorkflowId(), instanceGuid);
        return instance;
    }
    
    /**
     * Concatenates workflow id, app id, API version, object id and the joined key values without
     * separators, then returns the 32-character hex MD5. The same inputs always yield the same
     * GUID, so repeated requests for one record map to one instance.
     */
    public static String generateInstanceGuid(RequestContext reqContext, String workflowId, String primaryKeys) {
        StringBuilder sb = new StringBuilder(workflowId);
        sb.append(reqContext.getAppId())
        .append(reqContext.getApiVersion())
        .append(reqContext.getObjectId());
        sb.append(primaryKeys);
        return DigestUtils.md5Hex(sb.toString());
    }
    
    /**
     * Builds a new provider on each call from the tenant's server-to-server communication
     * settings.
     */
    public static EmailConfigurationProvider getEmailConfigProvider(TenantBean<AppCache> tenantBean) {
    	return new EmailConfigProviderImpl(tenantBean.getServerToServerCommunication());
    }
    
    /**
     * Parses the attribute's string form as a JSON object, wraps it in a Row and formats it with
     * the properties OnlineResponseFormatter derives from dcRequest.
     */
    private static JsonObject getJsonResponseFromBackendResponse(DataControllerRequest dcRequest, Object response) {
        JsonObject json = new JsonParser().parse(response.toString()).getAsJsonObject();
        Row result = new Row(json);
        ResponseFormatterPropertiesContainter propertyContainer = OnlineResponseFormatter.preparePropertyContainer(result, dcRequest);
        SimpleResponseFormatter formatter = new SimpleResponseFormatter();
        return OnlineResponseFormatter.processResponse(formatter, propertyContainer);
    }
    
    /**
     * Only the plain get operation is rejected; getbypk and every other name pass.
     */
    private static boolean isValidWorkflowOperation(String operation) {
        return !OperationEnum.get.name().equals(operation);
    }

    private static Node prepareSessionNode(HttpSession session) {
        if (session != null) {
            Map<String, Object> sMap = Enumerations.toMap(session.getAttributeNames(), session::getAttribute);
            return new MWMapNodeImpl(sMap);
        }
        return new MWMapNodeImpl();
    }
    
    /**
     * Calls the same app, version and object, passing the primary-key filter input, the gateway
     * wrapper attribute, all request headers and the session attributes. Any failure is rethrown
     * as WorkflowException with code 700008, the same code used for multiple records.
     */
    private static JsonObject getOldState(HttpServletRequest request, RequestContext requestContext, ServicesManager servicesManager) throws WorkflowException {
        try {
            String objectId = requestContext.getObjectId();
            ObjectMetadata objectMetadata = requestContext.getAppMetadata().getObjectMetadata(objectId);
            ServiceInfo serviceInfo = new ServiceInfo(servicesManager, requestContext.getAppId(),
                    requestContext.getApiVersion(), getOperationName(objectId, requestContext.getAppMetadata()),
                    objectId);
            Map<String, Object> inputMap = getInputMapWithPkFilters(objectMetadata,requestContext.getRawJson().getAsJsonObject());
            serviceInfo.setInputMap(inputMap);
            serviceInfo.setAttributeMap(createAttributeMap(requestContext));
            serviceInfo.setHeadersMap(Enumerations.toMap(request.getHeaderNames(), request::getHeader));
            populateSessionValuesInServiceInfo(request, serviceInfo);

            return ServiceInvocationUtil.invokeService(serviceInfo);

        } catch (Exception e) {
            throw new WorkflowException("Failed to fetch current state of workflow for pre-validation of user task.",
                    "700008", e);
        }
    }

    private static String getOperationName(String objectId, ApplicationMetadata applicationMetadata) {
        // Prefers getbypk when the object maps that operation; otherwise it falls back to get.
        if (applicationMetadata.getOperatonMapingByObjectId(objectId).get(OperationEnum.getbypk.name()) != null) {
            return OperationEnum.getbypk.name();
        }
        return OperationEnum.get.name();
    }
    
    private static boolean isPrimaryKeyAvailable(ObjectMetadata metadata, JsonObject payload) {
        // True only when every primary key is present in the payload; an object with no primary
        // keys yields true.
        return !metadata.getPrimaryKeys().stream().anyMatch(pk -> !payload.has(pk));
    }

    private static void populateSessionValuesInServiceInfo(HttpServletRequest request, ServiceInfo serviceInfo) {
        HttpSession session = request.getSession(false);
        // Unlike prepareSessionNode, a missing session leaves the session map null instead of
        // empty.
        Map<String, Object> sessionMap = session == null ? null : Enumerations.toMap(session.getAttributeNames(), session::getAttribute);
        serviceInfo.setSessionMap(sessionMap);
    }

    private static Map<String, Object> createAttributeMap(RequestContext requestContext) {
        Map<String, Object> attributeMap = new HashMap<>();
        // Holds null when the request has no gateway wrapper.
        attributeMap.put("gatewaywrapperobject", requestContext.getGateWayWrapper());
        return attributeMap;
    }
    
    /**
     * Private constructor; only the static methods are used.
     */
    private WorkflowUtils() {}
}

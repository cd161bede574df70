/*
 * Manages the client identity of events WebSocket sessions and finds out which user sends each
 * subscribe or unsubscribe message. On open, the client UUID from the handshake query is stored in
 * the session's user properties under "clientId". That id is then used to take the tenant bean out
 * of TenantBeanCache and store it under "tenantBean". For each later message, the payload's
 * clientUUID is checked against the stored id. The payload's authorization token and the stored
 * tenant bean then go through a per-message gateway wrapper to resolve the user id.
 */
package com.solvavo.middleware.api.events;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.exceptions.MiddlewareEventsException;
import com.solvavo.middleware.api.events.impl.EventUtils;
import com.solvavo.middleware.api.events.impl.WebsocketsMessageDataHolder;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;

public class ClientEventsHelper {

    private static final Logger LOGGER = Logger.getLogger(ClientEventsHelper.class);

    /**
     * Adds client uuid and tenant bean in session. If either cannot be added, throws MiddlewareEventsException.
     * 
     * @param session
     * @throws MiddlewareEventsException : throws if client uuid or tenant bean is absent
     */
    public void updateSessionOnOpen(Session session) throws MiddlewareEventsException {
        // The client id must be stored first, because the tenant bean lookup reads "clientId" back
        // from the session's user properties.
        updateSessionWithClientId(session);
        updateSessionWithTenantBean(session);
    }

    /**
     * 1. Acknowledgement messages are returned unchanged.
     * 2. Validate if message is a subscribe or unsubscribe message.
     * 3. Validate that the clientUUID in the message payload is same as the one available in the session.
     * 4. Resolves the user id from the auth token in the message payload, using the tenant bean of the session.
     * If the gateway cannot be created, the message is returned unchanged.
     * 5. Returns a WebsocketsMessageDataHolder object with the user id set.
     * 
     * @param sessionData
     * @return WebsocketsMessageDataHolder
     */
    public WebsocketsMessageDataHolder authenticateOnMessage(WebsocketsMessageDataHolder sessionData) {
        // The original holder, with no user id, comes back for acknowledgements, messages that are
        // neither subscribe nor unsubscribe, a clientUUID that doesn't match, and gateway
        // failures. A new holder is built only when validation gets as far as token resolution,
        // and its user id may still be null.
        Session session = sessionData.getSession();
        String userId = null;
        try {
            if(EventUtils.isAcknowledgementMessage(sessionData.getMessage())) {
                return sessionData;
            }
            JsonObject jsonObject = getSubscribeOrUnsubscribeMessage(sessionData);
            if(jsonObject == null || !isValidClientUUID(session, jsonObject)) {
                return sessionData;
            }
            userId = validateAuthTokenAndGetUserId(session, jsonObject);
        } catch (GatewayException ge) {
            LOGGER.E().errorLog(Logger.T, "Unable to create gateway for session {}", session.getId());
            LOGGER.E().errorLog(Logger.T, "{}", ge);
            return sessionData;
        }
        // userId is null here when the session has no tenant bean or the payload has no string
        // X-Kony-Authorization.
        return new WebsocketsMessageDataHolder(sessionData.getSession(), sessionData.getMessage(), userId);
    }

    /**
     * A new wrapper and a new random UUID are made on every call, so no gateway state is shared
     * between messages. The method is protected so subclasses can supply a different wrapper.
     */
    protected MBAASGateWayWrapper getGatewayWrapper(TenantBean<AppCache> tenantBean, String claimsToken) throws GatewayException{
        return new MBAASGateWayWrapper(claimsToken,UUID.randomUUID().toString(), createGatewayConfig(tenantBean));
    }
    
    protected GatewayConfig createGatewayConfig(TenantBean<AppCache> tenantBean) throws GatewayException {
       // The config is always built for ServiceType.INTEGRATION, using the tenant's id and its
       // gateway parameters.
       return GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, tenantBean.getTenantId(),
               tenantBean.getGatewayConfigParams());
    }

    private void updateSessionWithClientId(Session session) throws MiddlewareEventsException {
        // getFirstElement gives null unless the parameter has exactly one value. For example,
        // clientUUID=a&clientUUID=b yields null, which addClientIdInSession rejects as blank.
        String clientId = getFirstElement(session.getRequestParameterMap().get("clientUUID"));
        try {
            addClientIdInSession(session, clientId);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Failed getting client for session {}", session.getId());
            LOGGER.E().errorLog(Logger.T, "{}", e);
            // Any failure, including the IllegalArgumentException for a blank id, is turned into a
            // session update error.
            throw new MiddlewareEventsException(Opstatus.CLIENT_EVENTS_WEBSOCKET_SESSION_UPDATE_ERROR);
        }
    }

    private void updateSessionWithTenantBean(Session session) throws MiddlewareEventsException {
        String clientId = null;
        try {
            // Reads the id stored by updateSessionWithClientId. If that step did not run, this is
            // null.
            clientId = (String) (session.getUserProperties().get("clientId"));
            @SuppressWarnings("unchecked")
            TenantBean<AppCache> tenantBean = TenantBeanCache.get(clientId);
            if(Optional.ofNullable(tenantBean).isPresent()) {
                session.getUserProperties().put("tenantBean", tenantBean);
            } else {
                LOGGER.E().errorLog(Logger.T, "Tenant bean not found");
                // The exception is thrown only to reach the shared catch below, which turns it
                // into a MiddlewareEventsException.
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Failed updating session for session {}", session.getId());
            LOGGER.E().errorLog(Logger.T, "{}", e);
            throw new MiddlewareEventsException(Opstatus.CLIENT_EVENTS_WEBSOCKET_SESSION_UPDATE_ERROR);
        }finally {
           // The cache entry for this client id is removed whether or not the lookup found a bean,
           // so a second open with the same id finds nothing.
           TenantBeanCache.remove(clientId);
        }
    }

    private String extractedUserId(TenantBean<AppCache> tenantBean,  String claimsToken) throws GatewayException {
        MBAASGateWayWrapper gatewayWrapper = getGatewayWrapper(tenantBean, claimsToken);
        // The unique id is taken from the auth token carried by the wrapper built from the
        // client's claims token.
        return WorkflowUtils.getUniqueIdFromAuthToken(gatewayWrapper);
    }

    private boolean isValidClientUUID(Session session, JsonObject jsonObject) {
        if(isPropertyInvalid(jsonObject, "clientUUID")) {
            LOGGER.D().debugLog(Logger.T, "Invalid JSON property");
            return false;
        }
        String clientId = jsonObject.get("clientUUID").getAsString();

        String sessionClientId = (String) session.getUserProperties().get("clientId");
        // StringUtils.equals is null-safe. A session without a stored clientId never matches a
        // non-null payload id.
        return StringUtils.equals(clientId, sessionClientId);
    }

    private String validateAuthTokenAndGetUserId(Session session, JsonObject jsonObject) throws GatewayException {
        @SuppressWarnings("unchecked")
        TenantBean<AppCache> tenantBean = (TenantBean<AppCache>) session.getUserProperties().get("tenantBean");
        // A missing tenant bean gives null rather than an error, so the message still moves on
        // without a user id.
        if (!Optional.ofNullable(tenantBean).isPresent() || isPropertyInvalid(jsonObject, "X-Kony-Authorization")) {
            LOGGER.D().debugLog(Logger.T, "Invalid JSON or session property");
            return null;
        }
        String jwtToken = jsonObject.get("X-Kony-Authorization").getAsString();
        return extractedUserId(tenantBean, jwtToken);
    }

    private void addClientIdInSession(Session session, String clientId) {
        // Null, empty and whitespace-only ids are all rejected.
        if (StringUtils.isBlank(clientId)) {
            LOGGER.E().errorLog(Logger.T, "ClientId not found");
            throw new IllegalArgumentException();
        }
        session.getUserProperties().put("clientId", clientId);
    }

    private JsonObject getSubscribeOrUnsubscribeMessage(WebsocketsMessageDataHolder sessionData) {
        JsonObject message = null;
        // If a message has both keys, "subscribe" wins. Each value must be a JSON object, or
        // Gson's getAsJsonObject throws, and this method does not catch that.
        if(sessionData.getMessage().has("subscribe")) {
            message =  sessionData.getMessage().get("subscribe").getAsJsonObject();
        } else if(sessionData.getMessage().has("unsubscribe")) {
            message = sessionData.getMessage().get("unsubscribe").getAsJsonObject();
        } 
        return message;
    }

    private static String getFirstElement(List<String> list) {
        return ((list != null) && (!list.isEmpty()) && (list.size() == 1)) ? list.get(0) : null;
    }

    private static boolean isPropertyInvalid(JsonObject jsonObject, String property) {
        // A property counts as valid only if it is a JSON string primitive. For example,
        // {"clientUUID": 5} is invalid because 5 is a number primitive, and {"clientUUID": null}
        // is invalid because it is JSON null.
        return !jsonObject.has(property) || jsonObject.get(property).isJsonNull() || !jsonObject.get(property).isJsonPrimitive() || !((JsonPrimitive) jsonObject.get(property)).isString();
    }
    
    /**
     * The constructor is protected, so instances come from this package, as in EventsEndpoint, or
     * from subclasses.
     */
    protected ClientEventsHelper() {
    }
}

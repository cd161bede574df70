package com.solvavo.middleware.api.workflow;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The values every workflow run needs: the workflow name, the request payload, the session, the
 * caller's auth token and the ids of the request, the client and the token.
 */
public abstract class AbstractWorkflowData implements WorkflowData {

    private String workflowName;
    private String authToken;
    private String requestId;
    private JsonObject requestJson;
    private Map<String, Object> sessionMap;
    private String clientUUID;
    private String tokenId;

    @Override
    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public JsonObject getRequestJson() {
        return requestJson;
    }

    public void setRequestJson(JsonObject requestJson) {
        this.requestJson = requestJson;
    }

    public Map<String, Object> getSessionMap() {
        return sessionMap;
    }

    public void setSessionMap(Map<String, Object> sessionMap) {
        this.sessionMap = sessionMap;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    public void setClientUUID(String clientUUID) {
        this.clientUUID = clientUUID;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * The auth token and the session are left out, they must not reach the logs.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[workflowName=" + workflowName + ", requestId=" + requestId
                + ", clientUUID=" + clientUUID + ", requestJson=" + requestJson + "]";
    }
}

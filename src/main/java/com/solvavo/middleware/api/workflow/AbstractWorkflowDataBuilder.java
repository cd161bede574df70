/*
 * Holds the workflow values common to every builder. Each with method stores one value and returns
 * the builder typed as the concrete subclass through self(). That lets a chain such as
 * withWorkflowName(...).withTopicName(...) keep the subclass methods in reach. Subclass build
 * methods read the values back through the getters.
 */
package com.solvavo.middleware.api.workflow;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Collects the common workflow values; the with methods return the concrete builder so calls can
 * be chained.
 *
 * @param <T> the concrete builder
 */
public abstract class AbstractWorkflowDataBuilder<T extends AbstractWorkflowDataBuilder<T>> {

    /**
     * Every field starts null, and a value that is never set stays null in the built data.
     */
    private String workflowName;
    private String authToken;
    private String requestId;
    private JsonObject requestJson;
    private Map<String, Object> sessionMap;
    private String clientUUID;
    private String tokenId;

    public T withWorkflowName(String workflowName) {
        this.workflowName = workflowName;
        return self();
    }

    public T withAuthToken(String authToken) {
        this.authToken = authToken;
        return self();
    }

    public T withRequestId(String requestId) {
        this.requestId = requestId;
        return self();
    }

    /**
     * The payload the workflow gets as its request.
     */
    public T withInputData(JsonObject inputData) {
        // The value is stored as requestJson, the name the getter and the built data use, even
        // though the method calls it input data.
        this.requestJson = inputData;
        return self();
    }

    public T withSessionMap(Map<String, Object> sessionMap) {
        this.sessionMap = sessionMap;
        return self();
    }

    public T withClientUUID(String clientUUID) {
        this.clientUUID = clientUUID;
        return self();
    }

    public T withTokenId(String tokenId) {
        this.tokenId = tokenId;
        return self();
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRequestId() {
        return requestId;
    }

    public JsonObject getRequestJson() {
        return requestJson;
    }

    public Map<String, Object> getSessionMap() {
        return sessionMap;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    public String getTokenId() {
        return tokenId;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // The unchecked cast holds as long as each subclass names itself as T, as
        // EventWorkflowDataBuilder does.
        return (T) this;
    }
}

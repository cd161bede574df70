/*
 * Turns each received event into input for a named workflow and invokes that workflow. onEvent
 * copies the topic, payload, auth token, session map and two metadata values into event workflow
 * data. It then asks a new workflow manager for an executor over that data and invokes it,
 * rethrowing any workflow failure as an unchecked exception. toJsonObject brings any payload into
 * the shape of a JSON object, wrapping values that are not objects under one key. Equality and
 * hash code depend only on the workflow name.
 */
package com.solvavo.middleware.api.events;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solvavo.middleware.api.workflow.EventWorkflowData;
import com.solvavo.middleware.api.workflow.WorkflowExecutorService;
import com.solvavo.middleware.api.workflow.WorkflowManagerImpl;
import com.solvavo.middleware.exceptions.WorkflowServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subscriber that starts or resumes a signal event workflow for every event it receives. Two
 * subscribers for the same workflow are equal, so a workflow can be unbound with a new instance.
 */
public class WorkflowServiceEvent implements EventSubscriber {

    private static final Logger LOGGER = LogManager.getLogger(WorkflowServiceEvent.class);
    /**
     * Key under which toJsonObject wraps a payload that is not itself a JSON object.
     */
    private static final String DATA_KEY = "data";

    /**
     * Sole identity of the subscriber: equals and hashCode compare only this name, which may be
     * null.
     */
    private final String workflowName;

    public WorkflowServiceEvent(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    @Override
    public void onEvent(EventData eventData) {
        // The session map is copied into a new HashMap, so the workflow gets its own map rather
        // than the event's. A missing session stays null, and each metadata value is turned into a
        // string only when it is present.
        EventWorkflowData workflowData = new WorkflowManagerImpl().getWorkflowDataBuilderFactory()
                .getEventWorkflowDataBuilder()
                .withWorkflowName(workflowName)
                .withTopicName(eventData.getTopic())
                .withInputData(toJsonObject(eventData.getData()))
                .withAuthToken(eventData.getAuthenticationToken())
                .withSessionMap(eventData.getSessionData() != null ? new HashMap<>(eventData.getSessionData()) : null)
                .withClientUUID(asString(eventData.getAdditionalMetadata("clientUUID")))
                .withTokenId(asString(eventData.getAdditionalMetadata("tokenId")))
                .build();
        // The executor comes from a second manager instance and is built from the finished
        // workflow data, so the builder chain must complete first.
        WorkflowExecutorService executorService = new WorkflowManagerImpl().getWorkflowExecutorService(workflowData);
        try {
            LOGGER.debug("Invoking workflow {} for event {}", workflowName, eventData.getTopic());
            executorService.invokeWorkflow();
        } catch (WorkflowServiceException e) {
            // onEvent declares no checked exception, so the failure is rethrown unchecked. The
            // message carries the workflow name, topic and error code, and the cause is kept.
            throw new IllegalStateException("Workflow " + workflowName + " failed for event " + eventData.getTopic()
                    + " with error code " + e.getErrorCode() + ": " + e.getMessage(), e);
        }
    }

    /**
     * A JSON object passes through untouched. A string is parsed, a JsonElement is used directly
     * and any other non-null value is serialised with Gson. A resulting object is returned as is,
     * and anything else goes into a new wrapper object.
     */
    static JsonObject toJsonObject(Object data) {
        if (data instanceof JsonObject) {
            return (JsonObject) data;
        }
        JsonElement json = null;
        if (data instanceof String) {
            try {
                json = new JsonParser().parse((String) data);
            } catch (JsonSyntaxException e) {
                LOGGER.debug("Event data is not JSON, passing it as text.");
            }
        } else if (data instanceof JsonElement) {
            json = (JsonElement) data;
        } else if (data != null) {
            json = new Gson().toJsonTree(data);
        }
        if (json != null && json.isJsonObject()) {
            return json.getAsJsonObject();
        }
        JsonObject wrapper = new JsonObject();
        // A JSON null is dropped. If parsing failed, the raw string is stored as text instead, so
        // an unparseable string s gives {"data":"s"}. Null data yields an empty object, and a
        // parsed array [1,2] gives {"data":[1,2]}.
        if (json != null && !json.isJsonNull()) {
            wrapper.add(DATA_KEY, json);
        } else if (data != null) {
            wrapper.addProperty(DATA_KEY, String.valueOf(data));
        }
        return wrapper;
    }

    private static String asString(Object value) {
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes keeps an instance of a subclass from ever equalling an instance
        // of this class.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return Objects.equals(workflowName, ((WorkflowServiceEvent) obj).workflowName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(workflowName);
    }
}

/*
 * Workflow event payload that adds an event id and the numeric code of an Opstatus to the topic
 * and data kept by EventData, serializes itself with Gson, and lets callers replace its topic.
 */
package com.solvavo.middleware.api.events;

import com.google.gson.Gson;
import com.solvavo.middleware.exceptions.Opstatus;

public final class WorkflowEventData extends EventData {
    private final String eventId;
    private final int code;

    public WorkflowEventData(String workflowId, Object data, String eventId, Opstatus opstatus) {
        super(workflowId, data);
        this.eventId = eventId;
        // Only the numeric code is kept, not the Opstatus itself, and a null opstatus fails here
        // with a NullPointerException.
        this.code = opstatus.getCode();
    }

    public String getEventId() {
        return eventId;
    }

    public int getCode() {
        return code;
    }

    public void replaceTopicName(String newTopicName){
        super.setTopic(newTopicName);
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this, WorkflowEventData.class);
    }

}

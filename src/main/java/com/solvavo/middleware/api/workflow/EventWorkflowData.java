package com.solvavo.middleware.api.workflow;

/**
 * Input of a workflow started or resumed by an event: the topic of the event besides the common
 * values.
 */
public class EventWorkflowData extends AbstractWorkflowData {

    private String topicName;

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @Override
    public String toString() {
        return super.toString() + "[topicName=" + topicName + "]";
    }
}

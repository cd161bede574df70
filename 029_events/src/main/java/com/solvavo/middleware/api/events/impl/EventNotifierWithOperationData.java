/*
 * Notifier bound to one operation. It stamps the operation id as the producer of any event that
 * has none, then hands the event to the singleton controller's notifier.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventNotifier;

import org.apache.commons.lang3.StringUtils;

public class EventNotifierWithOperationData implements EventNotifier {
    private final OperationData operationData;

    public EventNotifierWithOperationData(OperationData operationData) {
        this.operationData = operationData;
    }

    @Override
    public void notify(EventData eventData) {
        // A null operationData leaves the producer unchanged, and an existing producer is never
        // overwritten.
        if (operationData != null
            && StringUtils.isBlank(eventData.getProducer())) {
            eventData.setProducer(operationData.getOperationId());
        }
        getEventController().getEventNotifier().notify(eventData);
    }

    public void notify(String eventNameOrTopic, Object data) {
        notify(new EventData(eventNameOrTopic, data));
    }

    /**
     * Overridable, so a subclass can route events to a controller other than the singleton.
     */
    protected EventController getEventController() {
        return EventController.getInstance();
    }
}

/*
 * Keeps a list of event observers and delivers each event to all of them, with a log line per
 * observer. Subclasses build an input event from a request or an output event from a result and
 * fire it through notify unless the pass-through flag is set. An exception thrown by one observer
 * is logged and does not stop delivery to the others.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.event.DataAdapterEventType;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.mapper.DCRNodeFactory;
import com.solvavo.middleware.mapper.ResultNode;
import com.solvavo.middleware.utilities.MapperUtility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAdapterEventNotifier implements DataAdapterEventNotifier {
    private static final Logger LOGGER = LogManager.getLogger(AbstractAdapterEventNotifier.class);
    /**
     * CopyOnWriteArrayList lets notify iterate over a snapshot while observers are added or
     * removed from other threads, without a ConcurrentModificationException. Duplicates are kept,
     * so an observer registered twice is notified twice.
     */
    private List<DataAdapterEventObserver> observers = new CopyOnWriteArrayList<>();;
    
    /**
     * Returns the live list itself, so a caller that changes it changes who gets notified.
     */
    public List<DataAdapterEventObserver> getObservers() {
        return observers;
    }

    @Override
    public void register(DataAdapterEventObserver observer) {
        LOGGER.debug("Registering an observer");
        observers.add(observer);
    }

    @Override
    public void unregister(DataAdapterEventObserver observer) {
        LOGGER.debug("Unregistering observer");
        // List.remove drops only the first matching entry; a duplicate registration stays until
        // removed again.
        observers.remove(observer);
    }

    @Override
    public void notify(DataAdapterEvent event) {
        for(DataAdapterEventObserver anObserver : observers) {
            // Each observer gets its own try block so one failing observer cannot keep the event
            // from the rest.
            try {
                anObserver.onEvent(event);
                LOGGER.debug("Succesfully notified event");
            } catch(Exception e) {
                LOGGER.error("Exception thrown by observer in notify", e);
            }
        }
    }

    protected DataAdapterEvent createConnectorInputEvent(DataAdapterEventType eventType, 
            DataControllerRequest request, String observerID) {

        DataAdapterEvent requestEvent = new DataAdapterEvent(eventType, observerID);
        // The request is wrapped in a node and stored as a detail keyed by the event type's id.
        requestEvent.addEventDetails(eventType.getId(), MapperUtility.createNodeEventDetail(DCRNodeFactory.getNode(request)));
        return requestEvent;
    }

    protected DataAdapterEvent createConnectorOutputEvent(DataAdapterEventType eventType, 
            Result finalResult, String observerID) {

        DataAdapterEvent responseEvent = new DataAdapterEvent(eventType, observerID);
        //finalResult could be potentially modified at later point, hence sending a copy instead of reference
        responseEvent.addEventDetails(eventType.getId(), MapperUtility.createNodeEventDetail(new ResultNode(finalResult 
                != null ? finalResult.getCopy() : finalResult)));
        return responseEvent;
    }

    protected void notifyConnectorInputEvent(DataControllerRequest request,  boolean isReqPassThru, 
            DataAdapterEventType inputEvent, String observerID) {

        if (!isReqPassThru) {
            notify(createConnectorInputEvent(inputEvent, request, observerID));
        }
    }

    protected void notifyConnectorOutputEvent(String serviceID, boolean isResPassThru, Result result, 
            DataAdapterEventType outputEvent) {

        if (!isResPassThru) {
            // The service ID is passed through as the event's observer ID.
            notify(createConnectorOutputEvent(outputEvent, result, serviceID));
        }
    }
}

/*
 * Base for connectors that publish adapter events to a list of observers. Subclasses build input
 * events from requests and output events from results, and skip both for pass-through traffic or a
 * null event type. notify hands each event to every observer in turn and logs observer failures
 * instead of propagating them. The static helpers attach an observer to the connector behind
 * another service. They take a registration function from the request attribute
 * "ObserverRegistration" and store the consumer it returns under "EventPreparation", which
 * AbstractCompositeConnector later reads to pass collected events on.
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
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.RequestUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAdapterEventNotifier implements DataAdapterEventNotifier {
    
    private static final Logger LOGGER = LogManager.getLogger(AbstractAdapterEventNotifier.class);
    /**
     * A copy-on-write list lets observers register or unregister while notify is iterating; each
     * loop works on a snapshot of the list.
     */
    private final List<DataAdapterEventObserver> observers;

    public AbstractAdapterEventNotifier() {
        this.observers = new CopyOnWriteArrayList<>();
    }

    /**
     * @return the observers
     */
    public List<DataAdapterEventObserver> getObservers() {
        // Returns the live list, so changes made through it change who is notified.
        return observers;
    }


    @Override
    public void register(DataAdapterEventObserver aObserver) {
        LOGGER.debug("Registering an observer");
        observers.add(aObserver);
    }

    @Override
    public void unregister(DataAdapterEventObserver aObserver) {
        LOGGER.debug("Unregistering observer");
        observers.remove(aObserver);
    }

    @Override
    public void notify(DataAdapterEvent aEvent) {
        // An observer added during this loop is not called for the current event.
        for (DataAdapterEventObserver anObserver : observers) {
            try {
                anObserver.onEvent(aEvent);
                LOGGER.debug("Succesfully notified event");
            } catch (Exception e) {
                LOGGER.error("Exception thrown by observer in notify", e);
            }
        }
    }

    protected DataAdapterEvent createConnectorInputEvent(DataAdapterEventType eventType,
            DataControllerRequest aRequestInstance, String observerID) {
        DataAdapterEvent requestEvent = new DataAdapterEvent(eventType, observerID);
        // The detail is keyed by the event type's id and holds a node view of the request.
        requestEvent.addEventDetails(eventType.getId(),
                MapperUtility.createNodeEventDetail(DCRNodeFactory.getNode(aRequestInstance)));
        return requestEvent;
    }

    protected DataAdapterEvent createConnectorOutputEvent(DataAdapterEventType eventType, Result aResult,
            String observerID) {
        DataAdapterEvent responseEvent = new DataAdapterEvent(eventType, observerID);
        // A null result is wrapped as it is; a non-null result is wrapped via getCopy.
        responseEvent.addEventDetails(eventType.getId(), MapperUtility.createNodeEventDetail(
                new ResultNode(aResult != null ? aResult.getCopy() : aResult)));
        return responseEvent;
    }

    protected void notifyConnectorInputEvent(DataControllerRequest aRequestInstance, boolean isReqPassThru,
            DataAdapterEventType inputEvent, String observerID) {
        // Pass-through requests, or a subclass that gives no input event type, produce no event at
        // all.
        if (!isReqPassThru && inputEvent != null) {
            notify(createConnectorInputEvent(inputEvent, aRequestInstance, observerID));
        }
    }

    protected void notifyConnectorOutputEvent(String serviceID, boolean isResPassThru, Result result,
            DataAdapterEventType outputEvent) {
        if (!isResPassThru && outputEvent != null) {
            notify(createConnectorOutputEvent(outputEvent, result, serviceID));
        }
    }

    /**
     * Registers the observer with the connector of the given service, if that connector notifies adapter events,
     * and stores the resulting events preparation behaviour in the request.
     *
     * @param request
     * @param observer
     * @param serviceDelegate
     * @param service
     */
    protected static void registerObserver(DataControllerRequest request, DataAdapterEventObserver observer,
            ServiceDelegate serviceDelegate, Service service) {
        LOGGER.debug("Registering Observer from underlying service connector");
        try {
            Connector connector = serviceDelegate.getConnector(service);
            // Connectors that do not publish adapter events are skipped, and no "EventPreparation"
            // attribute is set.
            if (connector instanceof DataAdapterEventNotifier) {
                BiFunction<DataAdapterEventObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>> registerObserver = 
                        (BiFunction<DataAdapterEventObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>>) 
                                RequestUtils.getAttribute(request, "ObserverRegistration");
                Consumer<ServiceEventsMetadata> eventsPrepBehaviour = 
                        registerObserver.apply(observer, (DataAdapterEventNotifier)connector);
                RequestUtils.setAttribute(request, "EventPreparation", eventsPrepBehaviour);
            }
        } catch (Exception e) {
            // Registration failures are swallowed, so the service call still goes ahead, just
            // without collected events.
            LOGGER.error("Observer registration failed.", e);
        }
    }

    protected static void unregisterObserver(DataAdapterEventObserver observer, ServiceDelegate serviceDelegate,
            Service service) {
        LOGGER.debug("Unregistering Observer from underlying service connector");
        try {
            Connector connector = serviceDelegate.getConnector(service);
            // Mirrors registerObserver: only event-publishing connectors are touched, and failures
            // are only logged.
            if (connector instanceof DataAdapterEventNotifier) {
                ((DataAdapterEventNotifier) connector).unregister(observer);
            }
        } catch (Exception e) {
            LOGGER.error("Observer unregistration failed.", e);
        }
    }

}

/*
 * Base for connectors that publish adapter events to registered observers. Subclasses build input
 * and output events from a request or result and send them through notify, which calls every
 * observer in turn. The static helpers attach an observer to another service's connector by
 * looking up a registration function stored on the request, and they store the resulting
 * event-preparation callback back on the request for later use. Observer failures, and failures in
 * these helpers, are logged and never thrown to the caller.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.mobilefabric.temenos.Logger;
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

public abstract class AbstractAdapterEventNotifier  implements DataAdapterEventNotifier{
    
    private static final Logger LOGGER = Logger.getLogger(AbstractAdapterEventNotifier.class);
    /**
     * Copy-on-write list, so observers can register or unregister while notify is iterating
     * without a ConcurrentModificationException; each iteration sees a snapshot.
     */
    private final List<DataAdapterEventObserver> observers = new CopyOnWriteArrayList<>();

    public List<DataAdapterEventObserver> getObservers() {
        return observers;
    }
    
    /**
     * Registers an observer for this notifier to emit events to.
     * 
     * {@inheritDoc}
     */
    @Override
    public void register(final DataAdapterEventObserver observer){
	LOGGER.D().debugLog(Logger.T,"Registering an observer");
	observers.add(observer);
    }
    
    /**
     * Unregisters an observer for this notifier.
     * {@inheritDoc}
     * 
     */
    @Override
    public void unregister(final DataAdapterEventObserver observer){
	LOGGER.D().debugLog(Logger.T,"Unregistering observer");
	observers.remove(observer);
    }
    
    /**
     * Emits the given {@link DataAdapterEvent} to all the registered observers
     * 
     */
    @Override
    public void notify(final DataAdapterEvent event){
	// Each observer runs in its own try block, so an exception from one observer is logged and the
	// remaining observers are still notified.
	for (final DataAdapterEventObserver anObserver : observers){
		try{
		    anObserver.onEvent(event);
		    LOGGER.D().debugLog(Logger.T,"Succesfully notified event");
		} catch(final Exception e){
		    LOGGER.E().errorLog(Logger.T, "Exception thrown by observer in notify",e);
		}
	    
	}
    }
    
    protected DataAdapterEvent createConnectorInputEvent(final DataAdapterEventType eventType, 
	    final DataControllerRequest request,
	    final String observerID){
	final DataAdapterEvent requestEvent = new DataAdapterEvent(eventType, observerID);
	// The event detail is keyed by the event type's id and wraps a node view of the whole request.
	requestEvent.addEventDetails(eventType.getId(), MapperUtility.createNodeEventDetail(DCRNodeFactory.getNode(request)));
	return requestEvent;
    }
	
	protected DataAdapterEvent createConnectorOutputEvent(final DataAdapterEventType eventType, final Result finalResult, String observerID){
	final DataAdapterEvent responseEvent = new DataAdapterEvent(eventType, observerID);
	// The result is copied before wrapping, so observers work on a separate Result; a null result
	// is wrapped as null.
	responseEvent.addEventDetails(eventType.getId(),MapperUtility.createNodeEventDetail(new ResultNode(finalResult != null ? finalResult.getCopy() : finalResult)));
	return responseEvent;
    }

    protected void notifyConnectorInputEvent(final DataControllerRequest request, 
	    final boolean isReqPassThru,
	    final DataAdapterEventType inputEvent,
	    final String observerID) {
	// No event is sent for pass-through requests or when the subclass supplies no input event
	// type.
	if (!isReqPassThru) {
	    if(inputEvent!=null){
		notify(createConnectorInputEvent(inputEvent, request, observerID));
	    }
	}
    }
    
    protected void notifyConnectorOutputEvent(final String serviceID,
	    final boolean isResPassThru,
	    final Result result,  
	    final DataAdapterEventType outputEvent) {
	if(!isResPassThru && outputEvent!=null){
	    notify(createConnectorOutputEvent(outputEvent, result, serviceID));
	}
    }

    protected static void registerObserver( final DataControllerRequest request, 
	    final DataAdapterEventObserver observer,
	    final ServiceDelegate serviceDelegate,
	    final Service service) {
	LOGGER.D().debugLog(Logger.T,"Registering Observer from underlying service connector");
	try{
	    final Connector connector = serviceDelegate.getConnector(service);
	    if(connector instanceof DataAdapterEventNotifier){
		// The request must carry a registration function under "ObserverRegistration"; applying it
		// to the observer and the target connector yields the callback that later prepares that
		// service's events.
		final BiFunction<DataAdapterEventObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>> registerObserver = (BiFunction<DataAdapterEventObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>>)RequestUtils.getAttribute(request,"ObserverRegistration");
		final Consumer<ServiceEventsMetadata> eventsPrepBehaviour = registerObserver.apply(observer, (DataAdapterEventNotifier)connector);
		// Stored as "EventPreparation" so that updateEventsForAllObservers in the composite
		// connector can read it after the child service runs.
		RequestUtils.setAttribute(request, "EventPreparation", eventsPrepBehaviour);
	    }
	} catch (Exception e) {
	    LOGGER.E().errorLog(Logger.T, "Observer registration failed.",e);
	}
    }
    
    
    protected static void unregisterObserver( final DataAdapterEventObserver observer,
	    final ServiceDelegate serviceDelegate,
	    final Service service) {
	LOGGER.D().debugLog(Logger.T,"Unregistering Observer from underlying service connector");
	try{
	    final Connector connector = serviceDelegate.getConnector(service);
	    // Only connectors that are themselves notifiers had an observer attached, so only those
	    // are detached.
	    if(connector instanceof DataAdapterEventNotifier){
		((DataAdapterEventNotifier)connector).unregister(observer);
	    }
	} catch (Exception e) {
	     LOGGER.E().errorLog(Logger.T, "Observer unregistration failed.",e);
	}
    }
}

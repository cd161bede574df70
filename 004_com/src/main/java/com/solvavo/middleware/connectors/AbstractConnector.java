/*
 * Runs each connector call through one fixed sequence and leaves the service-specific work to
 * subclasses. The final execute method opens a trace span, runs the throttle check, notifies the
 * input event, builds the config map, then calls the subclass hooks prepareInputMap and
 * executeCore. On failure it calls the exception post-processor and rethrows. Any runtime error is
 * wrapped into a ConnectorException. The output event and span close sit in a finally block, so
 * they follow every run that reaches the try. setCallingProcessor keeps the calling processor only
 * when it is a ServiceDelegate, and subclasses read it through getServiceDelegate.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.ConfigMapUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.temenos.tracer.TemnSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public abstract class AbstractConnector extends AbstractAdapterEventNotifier implements Connector {
	
	private static final Logger LOGGER = Logger.getLogger(AbstractConnector.class);
	
    /**
     * Set only by setCallingProcessor; it stays null until a ServiceDelegate processor is passed
     * in.
     */
    private ServiceDelegate serviceDelegate;

    @Override
    public final void setCallingProcessor(Processor processor) {
	// Other processor types are ignored and leave any earlier delegate in place.
	if (processor instanceof ServiceDelegate) {
	    serviceDelegate = (ServiceDelegate) processor;
	}
    }

    @Override
    public final Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
	    throws ConnectorException {
    	Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "execute");
    	LOGGER.D().debugLog(Logger.T, "Start - {}.execute() method", new Object[] {this.getClass().getSimpleName()});
		
		ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
	    ThrottleUtil.checkThrottled(serviceMetadata, request);
	
		String eventsObserverID = MiddlewareUtils.getEventObserverID(request);
		notifyConnectorInputEvent(request, ServiceUtils.isRequestPassThrough(service), getInputEventType(),
				eventsObserverID);
	
		// Built before the try, so an exception thrown here propagates as-is. It skips the
		// exception post-processor and the output event.
		Map<String, Object> configMap = prepareConfigMap(service, serviceMetadata, request);
		// Both start as empty objects so the catch and finally blocks always have non-null values,
		// even when prepareInputMap fails.
		Map<String, Object> inputMap = new HashMap<>();
		Result result = new Result();
	
		try {
		    inputMap = prepareInputMap(service, serviceMetadata, configMap, request);
		    // The subclass may return a different Result than the one passed in; the returned one
		    // is what gets reported and returned.
		    result = executeCore(service, serviceMetadata, configMap, inputMap, request, response, result);
		} catch (ConnectorException ex) {
		    AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
		    // Checked connector errors are rethrown unchanged after the post-processor has seen
		    // them.
		    throw ex;
		} catch (RuntimeException ex) {
		    AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
				// Any other runtime error becomes CONNECTOR_UNKNOWN_ERROR, carrying the service
				// type, id and original message.
				throw new ConnectorException(service.getServiceType(), ex,
					Opstatus.CONNECTOR_UNKNOWN_ERROR, service.getId(), ex.getMessage());
		} finally {
		    
		    // On failure, result is whatever was last assigned: the initial empty Result if
		    // executeCore threw.
		    notifyConnectorOutputEvent(eventsObserverID,
				    ServiceUtils.isResponsePassThrough(service), result, getOutputEventType());
		    LOGGER.D().debugLog(Logger.T, "End - {}.execute() method", new Object[] {this.getClass().getSimpleName()});
			Tracer.stopSpan(span);
		    
		}
		return result;
    }

    protected abstract Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap,
			Map<String, Object> inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
			throws ConnectorException;
    
    /**
     * Null unless setCallingProcessor received a ServiceDelegate.
     */
    protected ServiceDelegate getServiceDelegate() {
	return serviceDelegate;
    }

    /**
     * Default event types; subclasses may override them to report different types.
     */
    protected DataAdapterEventType getInputEventType() {
	return DataAdapterEventType.IntegrationServiceInput;
    }

    protected DataAdapterEventType getOutputEventType() {
	return DataAdapterEventType.IntegrationServiceOutput;
    }

    protected Map<String, Object> prepareConfigMap(Service service, ServiceMetadata serviceMetadata, DataControllerRequest request) {
		return ConfigMapUtils.populateConfigMap(service, serviceMetadata);
    }
    
    protected abstract Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap,
			DataControllerRequest request) throws ConnectorException;
}

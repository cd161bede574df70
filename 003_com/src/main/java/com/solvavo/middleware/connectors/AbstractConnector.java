package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEventType;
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

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class does all the common work for connector. Subclasses of this class
 * should implement prepareInputMap and executeCore methods; the rest of the
 * control will be taken care of by this class.
 * 
 *
 */
public abstract class AbstractConnector extends AbstractAdapterEventNotifier implements Connector {
	private static final Logger LOGGER = LogManager.getLogger(AbstractConnector.class);

	private ServiceDelegate serviceDelegate;

	@Override
	public final void setCallingProcessor(Processor processor) {
		// Only a processor that is a ServiceDelegate is kept. Any other processor leaves the
		// previous delegate unchanged, so getServiceDelegate() may return null.
		if (processor instanceof ServiceDelegate) {
			serviceDelegate = (ServiceDelegate) processor;
		}
	}

	/**
	 * Fixed order: throttle check, input event, config map, input map, executeCore. The throttle
	 * check runs before any event is sent or any map is built. Subclasses cannot change this order
	 * because the method is final.
	 */
	@Override
	public final Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorException {
		LOGGER.debug("Start - {}.execute() method", getClass().getSimpleName());
		ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
		// Check whether the request is throttled.
		ThrottleUtil.checkThrottled(serviceMetadata, request);

		String eventsObserverID = MiddlewareUtils.getEventObserverID(request);
		notifyConnectorInputEvent(request, ServiceUtils.isRequestPassThrough(service), getInputEventType(),
				eventsObserverID);

		Map<String, Object> configMap = prepareConfigMap(service, serviceMetadata, request);
		// Starts empty so the exception post-processor always gets non-null maps, even when
		// prepareInputMap itself fails.
		Map<String, Object> inputMap = new HashMap<>();
		Result result = new Result();
		try {
			inputMap = prepareInputMap(service, serviceMetadata, configMap, request);
			result = executeCore(service, serviceMetadata, configMap, inputMap, request, response, result);
		} catch (ConnectorException ex) {
			// Exception post-processors run before the exception leaves this method.
			AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
			// Already instance of ConnectorException; simply rethrow it.
			throw ex;
		} catch (RuntimeException ex) {
			AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
			// Any unchecked failure is wrapped as CONNECTOR_UNKNOWN_ERROR, carrying the service id
			// and the original message.
			throw new ConnectorException(service.getServiceType(), ex, Opstatus.CONNECTOR_UNKNOWN_ERROR,
					new Object[] { service.getId(), ex.getMessage() });
		} finally {
			// Runs on both success and failure. When executeCore throws, the output event carries
			// the initial empty Result, not a partial one.
			notifyConnectorOutputEvent(eventsObserverID, ServiceUtils.isResponsePassThrough(service), result,
					getOutputEventType());
			LOGGER.debug("End - {}.execute() method", getClass().getSimpleName());
		}
		return result;
	}

	protected ServiceDelegate getServiceDelegate() {
		return serviceDelegate;
	}

	/**
	 * Subclasses should to override this method to provide corresponding
	 * input/inbound event type
	 * 
	 * @return event type
	 */
	protected DataAdapterEventType getInputEventType() {
		return DataAdapterEventType.IntegrationServiceInput;
	}

	/**
	 * Subclasses should to override this method to provide corresponding
	 * output/outbound event type
	 * 
	 * @return event type
	 */
	protected DataAdapterEventType getOutputEventType() {
		return DataAdapterEventType.IntegrationServiceOutput;
	}

	/**
	 * To prepare config map. Subclasses should override this method to alter
	 * configuration based on their custom behavior.
	 * 
	 * @param service
	 * @param request
	 */
	protected Map<String, Object> prepareConfigMap(Service service, ServiceMetadata serviceMetadata,
			DataControllerRequest request) {
		return ConfigMapUtils.populateConfigMap(service, serviceMetadata);
	}

	/**
	 * To prepare input map. Subclasses should prepare input map based on their
	 * custom behavior.
	 * 
	 * @param service
	 * @param request
	 */
	protected abstract Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata,
			Map<String, Object> configMap, DataControllerRequest request) throws ConnectorException;

	/**
	 * Subclasses implement the actual processing in this method.
	 * 
	 * @param service
	 * @param request
	 * @param response
	 */
	protected abstract Result executeCore(Service service, ServiceMetadata serviceMetadata,
			Map<String, Object> configMap, Map<String, Object> inputMap, DataControllerRequest request,
			DataControllerResponse response, Result result) throws ConnectorException;

}

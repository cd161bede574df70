/*
 * Synchronous connector that runs a wrapped async connector and blocks until it completes. execute
 * builds the config map and puts a latch-backed ConnectorAsyncHandler into a new context under
 * "handler". It then starts the async path and waits on the latch. After the wait, the result
 * comes either from the handler or, when the service's "jsonpath" config is true, from a JSON
 * output handler run over the raw backend response stored in the context. The service delegate and
 * all event notifier calls are forwarded to the wrapped connector.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorAsyncHandler;
import com.solvavo.middleware.connectors.dataadapter.async.LobAsyncConnector;
import com.solvavo.middleware.connectors.json.JSONOutputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.utilities.ConfigMapUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DataAdapterConnector implements Connector, DataAdapterEventNotifier{
    public static enum OPCODE {
    	login,
    	logout,
    	create,
    	update,
    	partialupdate,
    	delete,
    	get,
    	query,
    	bulkcreate,
    	bulkupdate,
    	bulkdelete,
    	service,
    	queryBinary,
    	createBinary,
    	updateBinary,
    	deleteBinary
	}

	private static final Logger LOGGER = Logger.getLogger(DataAdapterConnector.class);
	private static final String JSON_PATH_KEY = "jsonpath";
	/**
	 * Fixed at construction; event observers and the service delegate live on this instance, not
	 * on the wrapper.
	 */
	private final DataAdapterAsyncConnector asyncConnector;

	public DataAdapterConnector() {
		// The public constructor always wraps a LobAsyncConnector; subclasses can supply another
		// connector through the protected constructor.
		this(new LobAsyncConnector());
	}

	protected DataAdapterConnector(DataAdapterAsyncConnector asyncConnector) {
		this.asyncConnector = asyncConnector;
	}

	public DataAdapterAsyncConnector getAsyncConnector() {
		return asyncConnector;
	}

	@Override
	public void setCallingProcessor(Processor processor) {
		// Processors that are not a ServiceDelegate are ignored, leaving the async connector's
		// delegate as it was.
		if (processor instanceof ServiceDelegate) {
			asyncConnector.setServiceDelegate((ServiceDelegate) processor);
		}
	}

	@Override
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorException {
		final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "execute");

		// Count one, so a single countdown by the handler releases waitForResults.
		CountDownLatch latch = new CountDownLatch(1);

		ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
		Map<String, Object> configMap = getConfigMap(serviceMetadata, request);
		// The extra config is added to the same map in place before it is handed to the async
		// connector.
		ConfigMapUtils.populateAdditionalConfig(serviceMetadata, request, configMap);

		ConnectorAsyncHandler handler = new ConnectorAsyncHandler(latch);

		Context context = new Context();
		// The async path reports success or failure through this handler, which holds the latch.
		context.put("handler", handler);
		asyncConnector.executeAsync(serviceMetadata, request, response, context, configMap);
		// The wait is bounded; on timeout or interrupt waitForResults throws instead of continuing.
		waitForResults(latch);

		try {
			Result result = new Result();
			String isJsonPathConfig = service.getServiceConfig().getConfigParamValue(JSON_PATH_KEY);
			// Boolean.valueOf is true only for "true" in any letter case, so a missing or other
			// value takes the handler's result path.
			if (Boolean.valueOf(isJsonPathConfig)) {
				LOGGER.D().debugLog(Logger.T, "Applying json path on top of backend response");
				// The raw backend text is read from this same context under
				// "BACK_END_RAW_RESPONSE" and set on the response before the JSON handler fills
				// the empty result.
				response.setResponse((String) context.get("BACK_END_RAW_RESPONSE"));
				JSONOutputHandler jsonPathHandler = new JSONOutputHandler();
				jsonPathHandler.processOutput(service, request, response, result);
			} else {
				LOGGER.D().debugLog(Logger.T, "Constructing result from the backend response");
				result = handler.getFinalResult();
			}
			return result;
		} catch (DataAdapterException e) {
			// Adapter failures are rethrown as ConnectorException with the error code, message and
			// HTTP status kept.
			throw new ConnectorException("DataAdapterConnector", e.getErrorCode(), e.getMessage(),
					e.getHttpStatusCode(), e);
		} finally {
			Tracer.stopSpan(span);
		}
	}

	protected Map<String, Object> getConfigMap(ServiceMetadata serviceMetadata, DataControllerRequest request) {
		// Overridable hook; the default builds the map from the service and its metadata.
		return ConfigMapUtils.populateConfigMap(serviceMetadata.getService(), serviceMetadata);
	}

	protected void waitForResults(CountDownLatch latch) {
		LOGGER.D().debugLog(Logger.T, "Submitted the operation to dataAdapter and waiting for results.");
		try {
			// A fixed five-minute limit applies to every call.
			int waitTimeInMinutes = 5;
			// A timeout is reported as an error.
			if (!latch.await(waitTimeInMinutes, TimeUnit.MINUTES)) {
				throw new IllegalStateException("Adapter did not return results within " + waitTimeInMinutes + " minutes");
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the wait is reported as failed.
			Thread.currentThread().interrupt();
			LOGGER.E().errorLog(Logger.T, "Adapter failed executing the operation", e);
			throw new IllegalStateException("Interrupted while waiting for adapter results", e);
		}
	}


	@Override
	public void notify(DataAdapterEvent eventMessage) {
		// Events go to the wrapped async connector, so its registered observers receive them.
		asyncConnector.notify(eventMessage);
	}

	@Override
	public void register(DataAdapterEventObserver observer) {
		asyncConnector.register(observer);
	}

	@Override
	public void unregister(DataAdapterEventObserver observer) {
		asyncConnector.unregister(observer);
	}
}

/*
 * Turns a synchronous connector call into a wait on an asynchronous data adapter. execute builds a
 * config map, hands the request and a context holding a latch-backed handler to the async
 * connector, and then blocks until the latch is released. It then builds the Result in one of two
 * ways: from the raw backend response through a JSON path handler, or from the handler's final
 * result. Event registration and notification go straight to the same async connector.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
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

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataAdapterConnector implements Connector, DataAdapterEventNotifier {

  private static final Logger LOGGER = LogManager.getLogger(DataAdapterConnector.class);
  private static final String JSON_PATH_KEY = "jsonpath";

  /**
   * Shared by every call on this instance; execute, the delegate setter and the event methods all
   * forward to it.
   */
  private final DataAdapterAsyncConnector asyncConnector;

  public DataAdapterConnector() {
    this(new LobAsyncConnector());
  }

  /**
   * Protected so subclasses can inject another async implementation; the public constructor uses
   * LobAsyncConnector.
   */
  protected DataAdapterConnector(DataAdapterAsyncConnector asyncConnector) {
    this.asyncConnector = asyncConnector;
  }

  public DataAdapterAsyncConnector getAsyncConnector() {
    return asyncConnector;
  }

  @Override
  public void setCallingProcessor(Processor processor) {
    // The delegate is passed on only when the processor is a ServiceDelegate; any other processor
    // is ignored.
    if (processor instanceof ServiceDelegate) {
      asyncConnector.setServiceDelegate((ServiceDelegate) processor);
    }
  }

  @Override
  public Result execute(Service service, DataControllerRequest request, DataControllerResponse response) throws ConnectorException {
      // A count of one means a single countDown by the handler releases the wait below.
      CountDownLatch latch = new CountDownLatch(1);
      ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
      Map<String, Object> configMap = getConfigMap(serviceMetadata, request);
      // Runs after the base map is built, so it adds to or overrides entries from getConfigMap.
      ConfigMapUtils.populateAdditionalConfig(serviceMetadata, request, configMap);
      ConnectorAsyncHandler handler = new ConnectorAsyncHandler(latch);
      Context context = new Context();
      // The handler is reached through the context under this key, and it shares the latch with
      // waitForResults.
      context.put("handler", handler);
      asyncConnector.executeAsync(serviceMetadata, request, response, context, configMap);
      // The wait is bounded; on timeout or interrupt waitForResults throws instead of continuing.
      waitForResults(latch);
      try {
        Result result = new Result();
        String isJsonPathConfig = service.getServiceConfig().getConfigParamValue(JSON_PATH_KEY);
        // Boolean.valueOf is case-insensitive and null-tolerant, so "TRUE" selects the JSON path
        // branch, while "yes" or an absent parameter falls to the handler result.
        if (Boolean.valueOf(isJsonPathConfig)) {
          LOGGER.debug("Applying json path on top of backend response");
          // Reads back the raw response from the same context given to executeAsync; the cast
          // expects a String.
          response.setResponse((String) context.get("BACK_END_RAW_RESPONSE"));
          new JSONOutputHandler().processOutput(service, request, response, result);
        } else {
          LOGGER.debug("Constructing result from the backend response");
          result = handler.getFinalResult();
        }
        return result;
      } catch (DataAdapterException e) {
        // Keeps the adapter's error code, message, HTTP status and cause in the ConnectorException
        // thrown to the caller.
        throw new ConnectorException("DataAdapterConnector", e.getErrorCode(), e.getMessage(), e.getHttpStatusCode(),
                e);
      }
  }

  /**
   * Protected hook for subclasses; the default builds the map only from the service metadata.
   */
  protected Map<String, Object> getConfigMap(ServiceMetadata serviceMetadata, DataControllerRequest request) {
    return ConfigMapUtils.populateConfigMap(serviceMetadata.getService(), serviceMetadata);
  }

  protected void waitForResults(CountDownLatch latch) {
    LOGGER.debug("Submitted the operation to dataAdapter and waiting for results.");
    try {
      // Waits at most 5 minutes; a timeout is reported as an error.
      int waitTimeInMinutes = 5;
      // await returns false when the time runs out before the count reaches zero.
      if (!latch.await(waitTimeInMinutes, TimeUnit.MINUTES)) {
        throw new IllegalStateException("Adapter did not return results within " + waitTimeInMinutes + " minutes");
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored and the wait is reported as failed.
      Thread.currentThread().interrupt();
      LOGGER.error("Adapter failed executing the operation", e);
      throw new IllegalStateException("Interrupted while waiting for adapter results", e);
    }
  }

  @Override
  public void notify(DataAdapterEvent event) {
    // Registration and notification are all handled by the async connector, so observers
    // registered here see its events.
    asyncConnector.notify(event);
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

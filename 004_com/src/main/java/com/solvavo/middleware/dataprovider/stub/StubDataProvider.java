/*
 * Answers a backend call with text generated from a stub template instead of calling a live
 * backend. execute takes the template from the config map key "stub.input.template" and puts the
 * header map and the input params into StubRequestContextHolder. It passes the template to
 * StubGenerator and returns the result as a 200 response tagged with a stub header. Request and
 * response events share one observer ID. The holder is cleared and the trace span stopped in a
 * finally block, even when generation throws.
 */
package com.solvavo.middleware.dataprovider.stub;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataprovider.SimpleEventDetail;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.temenos.tracer.TemnSpan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;

public class StubDataProvider implements DataProvider {
  private static final Logger LOGGER = Logger.getLogger(StubDataProvider.class);

  private final DataAdapterEventNotifier eventNotifier;
  private final Map<String, Object> inputMap;
  private final Service service;

  static {
    // Runs once when the class loads, so custom data types are registered before any instance
    // generates a stub.
    RegisterCustomDataTypeStub.registerCustomDataTypeStub();
  }

  public StubDataProvider(DataAdapterEventNotifier eventNotifier, Map<String, Object> inputMap, Service service) {
    this.eventNotifier = eventNotifier;
    this.inputMap = inputMap;
    this.service = service;
  }

  @Override
  public void execute(String url, DataControllerRequest request, DataControllerResponse response,
                      String template, Map<String, String> headerMap, List<File> filesToUpload,
                      Map<String, Object> configMap) throws ConnectorException {
    Optional<TemnSpan> temnspan = Tracer.createSpan(getClass(), "execute");
    String stubInputTemplate = (String) configMap.get("stub.input.template");
    String requestUUID = MiddlewareUtils.getEventObserverID(request);
    DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.BackendRequest, requestUUID);
    requestEvent.addEventDetails("Request", new SimpleEventDetail("Payload", stubInputTemplate));
    // The request event is sent before the try block, so it goes out even if generation later
    // fails.
    eventNotifier.notify(requestEvent);

    try {
      LOGGER.W().warnLog(Logger.T, "INFO - Generating stub reponse for service: {}", new Object[]{this.service.getId()});
      // These values are set before generateStubData is called and are removed in the finally
      // block, so a later call never sees this request's headers or inputs.
      StubRequestContextHolder.setHeaders(headerMap);
      StubRequestContextHolder.setInputParams(inputMap);
      String stubbedResponse = StubGenerator.generateStubData(stubInputTemplate);
      response.setResponse(stubbedResponse);
      response.setStatusCode(200);
      response.getDeviceHeaders().put("X-Kony-Stub-Response", String.valueOf(true));
      // The pass-through attribute is added after the plain response body, so both carry the same
      // generated text.
      setStubResponseForPassThrough(configMap, response, stubbedResponse);
      DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.BackendResponse, requestUUID);
      responseEvent.addEventDetails("Response", new SimpleEventDetail("ResponseBody", stubbedResponse));
      eventNotifier.notify(responseEvent);
    } finally {
      StubRequestContextHolder.removeAll();
      Tracer.stopSpan(temnspan);
    }
  }

  private void setStubResponseForPassThrough(Map<String, Object> configMap, DataControllerResponse response,
                                             String stubbedResponse) throws ConnectorException {

    // getOrDefault plus toString accepts either a Boolean or a String value. For example, "TRUE"
    // gives true, while "yes" or a missing key gives false.
    boolean isResPassThru = Boolean.parseBoolean(configMap.getOrDefault("isResPassThru", "false").toString());
    if (isResPassThru) {
      try {
        response.setAttribute("chunkedresults_json",
            new BufferedHttpEntity(new StringEntity(stubbedResponse, StandardCharsets.UTF_8)));
      } catch (IOException e) {
        // A failure while buffering the entity is rethrown with the stub-template-invalid opstatus
        // and the cause's message.
        throw new ConnectorException("stubConnector", e, Opstatus.CONNECTOR_STUB_TEMPLATE_INVALID,
            new Object[]{e.getMessage()});
      }
    }
  }

}

/*
 * Produces a generated stub response in place of a real backend call and reports it as backend
 * request and response events. execute reads the input template from the config map, sends the
 * request event, then puts the headers and input map into StubRequestContextHolder so
 * StubGenerator can read them on this thread while it fills the template. The result becomes an
 * HTTP 200 body with a marker header, may be copied as a pass-through entity, and is sent as the
 * response event. The thread context is cleared afterwards whatever happens.
 */
package com.solvavo.middleware.dataprovider.stub;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataprovider.SimpleEventDetail;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StubDataProvider implements DataProvider {

    private static final Logger LOGGER = LogManager.getLogger(StubDataProvider.class);

    static {
        // Registering StubCustomDataType to process custom data types(s) input stub template.
        RegisterCustomDataTypeStub.registerCustomDataTypeStub();
    }

    private final DataAdapterEventNotifier eventNotifier;
    private final Map<String, Object> inputMap;
    private final Service service;

    public StubDataProvider(DataAdapterEventNotifier eventNotifier, Map<String, Object> inputMap, 
            Service service) {
        this.eventNotifier = eventNotifier;
        this.inputMap = inputMap;
        this.service = service;
    }

    @Override
    public void execute(String url, DataControllerRequest request, DataControllerResponse response,
            String template, Map<String, String> headerMap, List<File> filesToUpload, 
            Map<String, Object> configMap) throws ConnectorException {

        // A missing key gives null, which is still sent as the request payload and passed to
        // StubGenerator.
        String stubInputTemplate = (String) configMap.get(StubConfigProperties.STUB_INPUT_TEMPLATE);

        String eventObserverID = MiddlewareUtils.getEventObserverID(request);
        DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.BackendRequest, eventObserverID);
        requestEvent.addEventDetails("Request", new SimpleEventDetail("Payload", stubInputTemplate));
        // The request event goes out before generation, so it is sent even when generation throws;
        // the response event only follows a successful generation.
        eventNotifier.notify(requestEvent);

        try {
            LOGGER.warn("INFO - Generating stub reponse for service: {}", service.getId());
            // These thread-bound values must be in place before generateStubData runs, and the
            // finally block removes them so later work on this thread does not see this request's
            // headers or inputs.
            StubRequestContextHolder.setHeaders(headerMap);
            StubRequestContextHolder.setInputParams(inputMap);

            String stubbedResponse = StubGenerator.generateStubData(stubInputTemplate);
            // set Response
            response.setResponse(stubbedResponse);
            response.setStatusCode(HttpStatus.SC_OK);
            // Marks the device response as stubbed, with the header value "true".
            response.getDeviceHeaders().put(StubConfigProperties.X_KONY_STUB_RESPONSE_HEADER_NAME, String.valueOf(true));

            setStubResponseForPassThrough(configMap, response, stubbedResponse);

            DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.BackendResponse, eventObserverID);
            responseEvent.addEventDetails("Response", new SimpleEventDetail("ResponseBody", stubbedResponse));
            eventNotifier.notify(responseEvent);
        } finally {
            StubRequestContextHolder.removeAll();
        }
    }

    private void setStubResponseForPassThrough(Map<String, Object> configurations, DataControllerResponse response,
            String stubbedResponse) throws ConnectorException {
        // The setting may be a Boolean or a String, since toString is applied; absent means false,
        // and parseBoolean accepts "true" in any letter case, so any other value, such as "yes",
        // leaves pass-through off.
        boolean isResPassThru = Boolean.parseBoolean(configurations.getOrDefault("isResPassThru", "false").toString());

        if (isResPassThru) {
            try {
                // The stub body is wrapped in a buffered entity under the attribute
                // chunkedresults_json; an IOException from buffering is rethrown as a
                // ConnectorException carrying the stub template opstatus and the cause's message.
                response.setAttribute("chunkedresults_json", new BufferedHttpEntity(new StringEntity(stubbedResponse)));
            } catch (IOException e) {
                throw new ConnectorException("stubConnector", e, Opstatus.CONNECTOR_STUB_TEMPLATE_INVALID,
                        new Object[] {e.getMessage()});
            }
        }
    }
}

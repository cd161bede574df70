/*
 * Runs a service's rules template in place of a backend call. execute reads the template from the
 * config map under the rules input template key and sends a BackendRequest event carrying the
 * template text. It then fires the rules through RulesUtils against the input map and result
 * captured at construction, with headers taken from the headerMap argument. Finally it sends a
 * BackendResponse event with the response body and the result.
 */
package com.solvavo.middleware.connectors.rules;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataprovider.SimpleEventDetail;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.mapper.ResultNode;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RulesDataProvider implements DataProvider {

    private final Service service;
    private final DataAdapterEventNotifier eventNotifier;
    private final Map<String, Object> inputMap;
    private final Result result;

    public RulesDataProvider(Service service, DataAdapterEventNotifier eventNotifier,
        Map<String, Object> inputMap, Result result) {

        this.service = service;
        this.eventNotifier = eventNotifier;
        this.inputMap = inputMap;
        this.result = result;
    }

    @Override
    public void execute(String url, DataControllerRequest request, DataControllerResponse response, String template,
        Map<String, String> headerMap, List<File> filesToUpload, Map<String, Object> configMap)
        throws ConnectorException {

        String rulesInputTemplate = (String) configMap.get(RulesConstants.RULES_INPUT_TEMPLATE);
        // The request and response events both carry this same observer id.
        String eventObserverID = MiddlewareUtils.getEventObserverID(request);
        DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.BackendRequest, eventObserverID);
        requestEvent.addEventDetails("Request", new SimpleEventDetail("Payload", rulesInputTemplate));
        eventNotifier.notify(requestEvent);

        // The boolean from executeRule is not used here; rules write their output into the
        // response and result, which the response event then reads.
        RulesUtils.executeRule(service, rulesInputTemplate, headerMap, inputMap, request, response, result);

        DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.BackendResponse, eventObserverID);
        responseEvent.addEventDetails("Response", new SimpleEventDetail("ResponseBody", response.getResponse()));
        // A null result is passed on to the ResultNode as null.
        responseEvent.addEventDetails("Result", MapperUtility.createNodeEventDetail(
            new ResultNode(result != null ? result.getCopy() : result)));
        eventNotifier.notify(responseEvent);
    }
}

package com.solvavo.middleware.connectors.rules;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.mobilefabric.temenos.Tracer;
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
import com.temenos.tracer.TemnSpan;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This class acts as a RulesDataProvider that is responsible for executing the rules.
 * 
 * <b>Config Parameters</b>:
 * <ul>
 * <li><b>rules.input.template</b>: rules definition that is written in YAML format</li>
 * </ul>
 * 
 * <b>Available Facts</b>:
 * <ul>
 * <li><b>response</b>: DataControllerResponse#getResponse</li>
 * <li><b>statusCode</b>: DataControllerResponse#getStatusCode</li>
 * <li><b>deviceHeadersMap</b>: DataControllerResponse#getDeviceHeaders</li>
 * <li><b>results</b>: Integration Service Result</li>
 * <li><b>logger</b>: Log4j API Logger</li>
 * <li><b>ua</b>: Device User-Agent String</li>
 * <li><b>continueExecution</b>: should we continue service execution?</li>
 * </ul>
 * 
 * <b>Available Facts (non-deterministic)</b>:
 * <ul>
 * <li><b>session</b>: Current Session Instance, available only if a session already exists</li>
 * </ul>
 * 
 * <b>Available Facts (input service specific)</b>:
 * <ul>
 * <li><b>headerMap</b>: headers of Integration Service</li>
 * <li><b>inputMap</b>: inputMap of Integration Service</li>
 * </ul>
 * 
 * It also provides access to default and extended APIs from within the Rules. The following is list of supported objects
 * in the context container.
 * <ul>
 * <li>Result</li>
 * <li>ResultCache</li>
 * <li>ServicesManager</li>
 * <li>Session</li>
 * </ul>
 */
public class RulesDataProvider implements DataProvider {

    private final Service service;
    private final DataAdapterEventNotifier eventNotifier;
    private final Map<String, Object> inputMap;
    private final Result result;

    /**
     * Creates an instance
     * 
     * @param service Integration Service to be executed
     * @param eventNotifier DataAdapterEventNotifier instance
     * @param inputMap Input Map of Integration Service
     * @param result Result instance to be modified by the rule's execution
     */
    public RulesDataProvider(Service service, DataAdapterEventNotifier eventNotifier,
        Map<String, Object> inputMap, Result result) {

        this.service = service;
        this.eventNotifier = eventNotifier;
        this.inputMap = inputMap;
        this.result = result;
    }

    @Override
    public void execute(String url, DataControllerRequest request, DataControllerResponse response,
        String template, Map<String, String> headerMap, List<File> filesToUpload, Map<String, Object> configMap)
        throws ConnectorException {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "execute");

        // The template comes straight from the config map with no null check; a missing key passes
        // null on to the rule parser, which then fails inside executeRule.
        String rulesInputTemplate = (String) configMap.get("rules.input.template");

        String eventObserverID = MiddlewareUtils.getEventObserverID(request);

        DataAdapterEvent event = new DataAdapterEvent(DataAdapterEventType.BackendRequest, eventObserverID);
        event.addEventDetails("Request",
            new SimpleEventDetail("Payload", rulesInputTemplate));

        // The request event is sent before the rules run, so observers see the raw template even
        // when rule execution fails.
        this.eventNotifier.notify(event);

        // The boolean returned by executeRule is dropped here, so a rule setting continueExecution
        // to false does not stop anything in this provider.
        RulesUtils.executeRule(rulesInputTemplate, headerMap, this.inputMap, request, response,
            this.result);

        event = new DataAdapterEvent(DataAdapterEventType.BackendResponse, eventObserverID);
        event.addEventDetails("Response",
            new SimpleEventDetail("ResponseBody", response.getResponse()));

        // The event gets a copy of the result rather than the live object, so later changes to the
        // result do not alter what observers received; a null result is passed through as is.
        ResultNode node = new ResultNode(result != null ? result.getCopy() : result);
        event.addEventDetails("Result", MapperUtility.createNodeEventDetail(node));

        this.eventNotifier.notify(event);

        // The span is stopped only on this path; if notify or the result copy throws, it is never
        // stopped.
        Tracer.stopSpan(span);
    }

}

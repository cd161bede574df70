/*
 * Runs the configured rule template for one request and reports the run as a pair of backend
 * events. execute reads the rule text from the config map and emits a BackendRequest event with
 * that text as its payload. It then hands the text, headers, stored inputs and the shared Result
 * to RulesUtils.executeRule. Last, it emits a BackendResponse event carrying the response body.
 * Both events use the same observer ID, taken from the request.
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
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RulesDataProvider implements DataProvider {

	private final DataAdapterEventNotifier eventNotifier;

	private final Map<String, Object> inputMap;

	private final Result result;

	public RulesDataProvider(DataAdapterEventNotifier eventNotifier, Map<String, Object> inputMap, Result result) {
		this.eventNotifier = eventNotifier;
		this.inputMap = inputMap;
		this.result = result;
	}

	@Override
	public void execute(String URL, DataControllerRequest request, DataControllerResponse response, String postData,
			Map<String, String> httpHeaders, List<File> filesToUpload, HashMap configMap) throws ConnectorException {
		// If the key is absent this is null; executeRule then fails while reading it and records
		// the error in the result instead of throwing.
		String rulesInputTemplate = (String) configMap.get(RulesUtils.RULES_INPUT_TEMPLATE);
		String eventObserverID = MiddlewareUtils.getEventObserverID(request);
		DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.BackendRequest, eventObserverID);
		requestEvent.addEventDetails("Request", new SimpleEventDetail("Payload", rulesInputTemplate));
		eventNotifier.notify(requestEvent);

		// Failures do not throw here; they land in result as errmsg and httpStatusCode 400, and
		// the response event below is still sent.
		RulesUtils.executeRule(rulesInputTemplate, httpHeaders, inputMap, request, response, result);

		DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.BackendResponse, eventObserverID);
		// Read after the rules ran, so it shows whatever the rules wrote through the response
		// fact.
		responseEvent.addEventDetails("Response", new SimpleEventDetail("ResponseBody", response.getResponse()));
		eventNotifier.notify(responseEvent);
	}

}

/*
 * Holds the code shared by subscribers that turn each event into one service call. onEvent picks a
 * services manager, builds OperationData for the fixed service, operation and version, and lets
 * the subclass add its target through addTarget. It then builds the request from the event:
 * toInputs supplies the inputs, toHeaders the headers, and buildAttributeMap the attributes, with
 * the token and session added when present. The service response is only logged, and a failure
 * leaves onEvent as a RuntimeException.
 */
package com.solvavo.middleware.api.events;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.ServiceRequestBuilder;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.ServicesManagerHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared part of the subscribers that call a service for each event: the event data becomes the
 * service input, the "headers" metadata the request headers, and the token and session of the
 * event are passed on.
 */
abstract class AbstractServiceEvent implements EventSubscriber {

    private static final Logger LOGGER = LogManager.getLogger(AbstractServiceEvent.class);
    /**
     * Input key used by toInputs for data that is neither a Map nor JSON object text.
     */
    private static final String DATA_INPUT_KEY = "data";
    /**
     * Metadata key whose value, if it is a Map, becomes the request headers.
     */
    private static final String HEADERS_METADATA_KEY = "headers";

    /**
     * These are fixed at construction, so every event this subscriber receives calls the same
     * operation.
     */
    private final String serviceId;
    private final String operationId;
    private final String version;

    AbstractServiceEvent(String serviceId, String operationId, String version) {
        this.serviceId = serviceId;
        this.operationId = operationId;
        this.version = version;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Adds the target of the call (e.g. the object id) to the operation.
     */
    protected abstract void addTarget(OperationDataBuilder operationDataBuilder);

    /**
     * Request attributes for the call; subclasses add more.
     */
    protected Map<String, Object> buildAttributeMap(EventData eventData) {
        // Returns a fresh mutable map on each call, so overriding subclasses can add to it.
        return new HashMap<>();
    }

    @Override
    public void onEvent(EventData eventData) {
        try {
            // Prefers the services manager carried by the event, which comes from the request that
            // raised it, and falls back to the global helper.
            ServicesManager servicesManager = eventData.getServicesManager() != null
                    ? eventData.getServicesManager() : ServicesManagerHelper.getServicesManager();
            // Fails with a clear message instead of a NullPointerException on the next line.
            if (servicesManager == null) {
                throw new IllegalStateException("No services manager is available to invoke service " + serviceId);
            }
            OperationDataBuilder operationDataBuilder = servicesManager.getOperationDataBuilder()
                    .withServiceId(serviceId).withOperationId(operationId).withVersion(version);
            // Must run before build(), or the subclass target (such as the object id) would be
            // missing from the OperationData.
            addTarget(operationDataBuilder);
            OperationData operationData = operationDataBuilder.build();
            ServiceRequestBuilder requestBuilder = servicesManager.getRequestBuilder(operationData)
                    .withInputs(toInputs(eventData.getData()))
                    .withHeaders(toHeaders(eventData.getAdditionalMetadata(HEADERS_METADATA_KEY)))
                    .withAttributes(buildAttributeMap(eventData));
            // Only set when present, so a missing token or session adds nothing to the request.
            if (eventData.getAuthenticationToken() != null) {
                requestBuilder.withAuthorizationToken(eventData.getAuthenticationToken());
            }
            if (eventData.getSessionData() != null) {
                // The call gets its own shallow copy, so entries added or removed during the call
                // do not change the event's map.
                requestBuilder.withSessionMap(new HashMap<>(eventData.getSessionData()));
            }
            // The response is only logged; success or failure is signalled by whether this line
            // throws.
            String response = requestBuilder.build().invokeServiceAndGetJson();
            LOGGER.debug("Service {} operation {} invoked for event {}; response: {}", serviceId, operationId,
                    eventData.getTopic(), response);
        } catch (RuntimeException e) {
            // RuntimeExceptions pass through unchanged, which keeps the default batch onEvent able
            // to catch them and mark this event for retry.
            throw e;
        } catch (Exception e) {
            // Checked exceptions are wrapped in an unchecked one so onEvent, which declares none,
            // can still report the failure. The wrapped exception names the service, operation and
            // topic.
            throw new IllegalStateException("Invoking service " + serviceId + " operation " + operationId
                    + " for event " + eventData.getTopic() + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * A map is used as it is, JSON object text is read into a map, anything else is passed under
     * the key "data".
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toInputs(Object data) {
        // For example, a Map {1:"x"} gives {"1":"x"}, text "{\"a\":1}" gives {"a":1.0} because
        // Gson reads numbers into Object as Double, text "[1,2]" gives {"data":"[1,2]"}, and null
        // gives an empty map.
        Map<String, Object> inputs = new HashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) data).entrySet()) {
                inputs.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return inputs;
        }
        if (data instanceof String) {
            try {
                JsonElement json = new JsonParser().parse((String) data);
                if (json.isJsonObject()) {
                    Map<String, Object> parsed = new Gson().fromJson(json,
                            new TypeToken<Map<String, Object>>() { }.getType());
                    // Falls back to the empty map so callers never receive null.
                    return parsed != null ? parsed : inputs;
                }
            } catch (JsonSyntaxException e) {
                // Malformed text is not an error; it falls through and is passed under "data".
                LOGGER.debug("Event data is not JSON, passing it as text.");
            }
        }
        if (data != null) {
            inputs.put(DATA_INPUT_KEY, data);
        }
        return inputs;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toHeaders(Object headers) {
        Map<String, Object> result = new HashMap<>();
        // An absent or non-Map headers entry yields no headers, and every key is turned into a
        // String.
        if (headers instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) headers).entrySet()) {
                result.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return result;
    }
}

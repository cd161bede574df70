package com.wellato.component.service.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.OperationsEnum;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.wellato.mobilefabric.temenos.Logger;

/**
 * Calls a service of the application through the services manager of the request.
 */
public final class ServiceInvocationUtil {

    private static final Logger LOGGER = Logger.getLogger(ServiceInvocationUtil.class);

    private ServiceInvocationUtil() {
    }

    /**
     * Calls the service and gives its JSON result (an empty object when the service answers nothing or
     * something that is not a JSON object).
     *
     * @throws MiddlewareException when the operation cannot be found or the call fails
     * @throws IllegalArgumentException when the operation is not an operation name
     */
    public static JsonObject invokeService(final ServiceInfo serviceInfo) throws MiddlewareException {
        final OperationDataBuilder operationDataBuilder = serviceInfo.getServicesManager().getOperationDataBuilder()
                .withServiceId(serviceInfo.getServiceId()).withObjectId(serviceInfo.getObjectId())
                .withVersion(serviceInfo.getVersion());
        if (StringUtils.isNotBlank(serviceInfo.getOperation())) {
            operationDataBuilder.withOperation(OperationsEnum.valueOf(serviceInfo.getOperation()));
        }
        final Map<String, Object> headers = new HashMap<>();
        if (serviceInfo.getHeadersMap() != null) {
            headers.putAll(serviceInfo.getHeadersMap());
        }
        LOGGER.D().debugLog(Logger.T, "Invoking service {} version {} object {} operation {}",
                serviceInfo.getServiceId(), serviceInfo.getVersion(), serviceInfo.getObjectId(),
                serviceInfo.getOperation());
        final String json = serviceInfo.getServicesManager().getRequestBuilder(operationDataBuilder.build())
                .withInputs(serviceInfo.getInputMap()).withHeaders(headers)
                .withAttributes(serviceInfo.getAttributeMap()).withSessionMap(serviceInfo.getSessionMap()).build()
                .invokeServiceAndGetJson();
        if (StringUtils.isBlank(json)) {
            return new JsonObject();
        }
        final JsonElement element = JsonParser.parseString(json);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }
}

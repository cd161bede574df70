/*
 * Fluent builder contract: each with-method returns the builder for chaining, and
 * buildObjectService then produces an ObjectServiceInvoker from the collected inputs.
 */
package com.solvavo.middleware.api;

import com.google.gson.JsonObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ObjectServiceInvokerBuilder extends ServiceRequestBuilder {

    ObjectServiceInvokerBuilder withHttpRequest(HttpServletRequest httpRequest);

    ObjectServiceInvokerBuilder withHttpResponse(HttpServletResponse httpResponse);

    ObjectServiceInvokerBuilder withPayload(JsonObject payload);
    
    /**
     * Despite its parameter name, this map carries the OData parameters as strings.
     */
    ObjectServiceInvokerBuilder withODataParam(Map<String, String> payload);

    ObjectServiceInvoker buildObjectService();

}

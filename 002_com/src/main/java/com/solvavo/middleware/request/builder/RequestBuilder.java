/*
 * Each with call supplies one input to the builder and returns it for chaining, and build then
 * produces the RequestData from those inputs.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.common.XSSValidator;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.parser.UriContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestBuilder {

    public RequestBuilder with(HttpServletRequest request);

    public RequestBuilder with(HttpServletResponse response);
    
    public RequestBuilder with(UriContext context);

    public RequestBuilder with(XSSValidator xssValidator);

    /**
     * Called after the with calls, as getRequestDataByParsingPayload does.
     */
    public RequestData build() throws MiddlewareException, GatewayException, Exception;


}

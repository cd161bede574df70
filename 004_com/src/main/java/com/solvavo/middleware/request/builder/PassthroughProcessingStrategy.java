/*
 * Starts asynchronous processing of a pass-through request. process() takes the prepared request
 * from the input metadata and builds a fresh Context. That context holds the servlet request and
 * response, the parent context, an empty response-data holder and the shared async handler. It
 * then passes the request and context to the data controller, whose callbacks reach
 * PassthroughProcessingAsyncHandler through that context.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.servlet.AppServicesServlet;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PassthroughProcessingStrategy implements RequestProcessingStrategy {

    private static final Logger LOGGER = Logger.getLogger(PassthroughProcessingStrategy.class);

    /**
     * A single stateless handler shared by all requests; per-request data travels in each Context
     * instead.
     */
    private static final PassthroughProcessingAsyncHandler HANDLER = new PassthroughProcessingAsyncHandler();

    @Override
    @SuppressWarnings("static-access")
    public void process(InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
        LOGGER.D().debugLog(Logger.T, " Inside process()");
        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "process");
        HttpServletResponse response = inputPayloadMetadata.getHttpServletResponse();
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        DataControllerRequest dcr = inputPayloadMetadata.getDcr();
        // Starts empty; the async handler fills in its response stream on success.
        ObjectServiceResponseData objectServiceResponseData = new ObjectServiceResponseData();
        DataController dc = AppServicesServlet.getDataController();

        // The keys put here must match the keys that PassthroughProcessingAsyncHandler reads back.
        Context context = new Context();
        context.put("httpServletRequest", httpServletRequest);
        context.put("response", response);
        context.put("parentContext", parentContext);
        context.put("objectServiceResponseData", objectServiceResponseData);
        context.put("handler", HANDLER);

        // The span is stopped as soon as this call returns.
        dc.processDataRequest(dcr, context);
        Tracer.stopSpan(span);
    }

}

/*
 * Starts execution of a single-record request. It copies the parsed query parameters into the
 * controller request and builds a Context holding the parent context, the servlet request and
 * response, an empty ObjectServiceResponseData and the shared SingleRecordProcessAsyncHandler.
 * That context is passed to DataFoundationWSHelper.executeRequest, and the handler later reads the
 * same keys to finish the response. A tracing span is opened around the call.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SingleRecordProcessingStrategy implements RequestProcessingStrategy {

    private static final Logger LOGGER = Logger.getLogger(SingleRecordProcessingStrategy.class);
    /**
     * One handler instance serves every request; it holds no per-request fields, and per-request
     * values travel in the Context instead.
     */
    private static final SingleRecordProcessAsyncHandler HANDLER=new SingleRecordProcessAsyncHandler();

    @Override
    public void process(InputPayloadMetadata inputPayloadMetadata, Context parentContext)  {
        LOGGER.D().debugLog(Logger.T, " Inside process()");
        Optional<TemnSpan> span=Tracer.createSpan(getClass(), "process");
        DataControllerRequest dcr = inputPayloadMetadata.getDcr();
        HttpServletRequest httpServletRequest=inputPayloadMetadata.getHttpServletRequest();
        HttpServletResponse httpServletResponse=inputPayloadMetadata.getHttpServletResponse();
        ObjectServiceResponseData objectServiceResponseData = new ObjectServiceResponseData();
        // Done before executeRequest so the query parameters are present as request params when
        // the request runs.
        updateDcrWithQueryParams(dcr, inputPayloadMetadata.getQueryParamMap());
        Context context=new Context();
        context.put("parentContext", parentContext);
        context.put("httpServletRequest", httpServletRequest);
        context.put("httpServletResponse", httpServletResponse);
        context.put("objectServiceResponseData", objectServiceResponseData);
        context.put("handler", HANDLER);
        DataFoundationWSHelper.executeRequest(dcr, httpServletResponse,context);
        Tracer.stopSpan(span);
    }

    private void updateDcrWithQueryParams(DataControllerRequest dcr, Map<String, String> queryParams) {
        // A null map adds nothing; otherwise each entry becomes a request param, e.g. {top=10}
        // adds top=10.
        if(queryParams == null) {
            return;
        }
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            dcr.addRequestParam_(entry.getKey(), entry.getValue());
        }
    }
}

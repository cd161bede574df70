/*
 * Builds DataControllerRequest objects from servlet requests or payload rows and runs them through
 * the servlet's shared DataController. Results come back through handlers named in contexts rather
 * than as return values. Each execute method wraps the caller's context as "parentContext" in a
 * new Context naming one of three shared handlers. Downloads and uploads nest two levels: an outer
 * context with the download handler and the servlet request and response, then executeRequest adds
 * one with the execute-request handler, so a result climbs from DFWSExecuteRequestAsyncHandler to
 * the download handler to the caller's handler. Both createDcr variants attach tenant, cache,
 * metrics, gateway and app-registry attributes, default the channel to "rc", set the API-version
 * header and install a RowNodeCreator.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.google.gson.JsonObject;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.appservices.servlet.AppServicesServlet;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestRowImpl;
import com.solvavo.middleware.mapper.RowNodeCreator;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.builder.AbstractRowProcessingStratergy;
import com.solvavo.middleware.request.builder.CUDRowProcessingStratergy;
import com.solvavo.middleware.request.builder.GetRowProcessingStratergy;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowMetadata;
import com.solvavo.middleware.request.builder.RowProcessingStrategy;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class DataFoundationWSHelper {

    private static final Logger LOGGER = com.wellato.mobilefabric.temenos.Logger.getLogger(DataFoundationWSHelper.class);

    /**
     * One instance of each handler serves every request; per-request data travels in the contexts.
     */
    private static final DFWSAsyncHandler ASYNC_HANDLER = new DFWSAsyncHandler();
    private static final DFWSExecuteRequestAsyncHandler EXECUTE_REQ_ASYNC_HANDLER = new DFWSExecuteRequestAsyncHandler();
    private static final DFWSDownloadAsyncHandler DOWNLOAD_ASYNC_HANDLER = new DFWSDownloadAsyncHandler();

    public static void setMapperCallbackHandler(RowProcessingStrategy rowProcessingStrategy,
            ObjectMetadata objectMetaData, DataControllerRequest dcr) {
        // The creator is stored under the attribute name "RowNodeCreator" and gets row metadata
        // named after the object.
        dcr.setAttribute("RowNodeCreator",
                new RowNodeCreator(new RowMetadata(objectMetaData, objectMetaData.getName()), rowProcessingStrategy));
    }

    public static void executeDownload(HttpServletRequest request, RequestData requestData, HttpServletResponse response,
            ObjectMetadata objectMetaData, Map<String, String[]> urlParams, Context parentContext) {
        // Failures from building or starting the request go to the caller's handler, which must be
        // an AppServicesAsyncHandler, with the servlet request and response.
        try {
            DataControllerRequest jsonDcr = createDcr(request, urlParams, requestData);
            if (objectMetaData.isOffline()) {
                // createDcr already set a creator with AbstractRowProcessingStratergy; offline
                // objects get it set again here with GetRowProcessingStratergy.
                setMapperCallbackHandler(new GetRowProcessingStratergy(), objectMetaData, jsonDcr);
            }
            Context context = new Context();
            context.put("parentContext", parentContext);
            context.put("request", request);
            // DFWSExecuteRequestAsyncHandler reads "httpServletRequest" from this context when it
            // adds non-pass-through headers.
            context.put("httpServletRequest", request);
            context.put("response", response);
            context.put("handler", DOWNLOAD_ASYNC_HANDLER);
            // Passing this context as the parent makes the download handler the next step after
            // DFWSExecuteRequestAsyncHandler.
            executeRequest(jsonDcr, response, requestData, context);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while invoking get request", e);
            @SuppressWarnings("unchecked")
            AppServicesAsyncHandler<Object> handler = (AppServicesAsyncHandler<Object>) parentContext.getHandler();
            handler.onError(request, response, e, parentContext);
        }
    }

    public static void executeRequest(DataControllerRequest dataControllerRequest, HttpServletResponse response,
            RequestData requestData, Context parentContext) {
        DataController controller = AppServicesServlet.getDataController();
        Context context = new Context();
        context.put("parentContext", parentContext);
        context.put("requestData", requestData);
        context.put("response", response);
        context.put("dataControllerRequest", dataControllerRequest);
        context.put("handler", EXECUTE_REQ_ASYNC_HANDLER);
        // The outcome is reported to EXECUTE_REQ_ASYNC_HANDLER, which reads requestData, response
        // and dataControllerRequest from this context.
        controller.processDataRequest(dataControllerRequest, context);
    }

    @SuppressWarnings("unchecked")
    public static DataControllerRequest createDcr(HttpServletRequest request, Map<String, String[]> urlParams,
            RequestData requestData) throws IOException {
        String objectServiceName = requestData.getAppId();
        String objectId = requestData.getObjectId();
        String serviceId = requestData.getServiceId();
        boolean requestPassThrough = requestData.getRequestPassThrough();
        String channel = request.getParameter("channel");

        DataControllerRequest dcr;

        // Pass-through wraps the servlet request as is and hands its raw input stream on as
        // "passThruHttpEntity"; no JSON payload, query map or URL parameters are copied.
        if (requestPassThrough) {
            dcr = new DataControllerRequestHttpImpl(request, null);
            dcr.setAttribute("passThruHttpEntity", request.getInputStream());
        } else {
            // The "jsondata" parameter must hold a JsonObject or the cast fails.
            JsonObject payload = (JsonObject) requestData.getParam("jsondata");
            dcr = new DataControllerRequestJSONImpl(payload, request);
            dcr.setAttribute("appregistry_Cache", requestData.getAppMetadata().getAppCache());
            Map<String, String> queryParamMap = requestData.getQueryParamMap();
            // The same query map is stored under two attribute names.
            dcr.setAttribute("queryparams", queryParamMap);
            dcr.setAttribute("kqueryparams", queryParamMap);
            Set<String> keys = urlParams.keySet();
            for (String key : keys) {
                // Only the first value of each parameter is kept: a=1&a=2 gives a=1.
                dcr.addRequestParam_(key, urlParams.get(key)[0]);
            }
        }

        // The attributes below apply to both branches.
        dcr.setAttribute("tenantBean", request.getAttribute("tenantBean"));
        dcr.setAttribute("cacheDirector",
                RequestUtils.getAttribute(request, "cacheDirector"));
        dcr.setAttribute("metricsBean", request.getAttribute("metricsBean"));
        dcr.setAttribute("gatewaywrapperobject", requestData.getMbaasGateWayWrapper());
        // These three parameters are added after the URL parameters.
        dcr.addRequestParam_("objectID", objectId);
        dcr.addRequestParam_("appID", objectServiceName);
        dcr.addRequestParam_("serviceID", serviceId);

        // Uses the default strategy; executeDownload may set a creator again afterwards.
        setMapperCallbackHandler(new AbstractRowProcessingStratergy(), requestData.getObjectMetadata(), dcr);

        // A missing or whitespace-only channel becomes "rc": "  " yields "rc", "web" stays "web".
        dcr.addRequestParam_("channel",
                channel != null && !channel.trim().isEmpty() ? channel : "rc");
        dcr.getHeaderMap().put("X-Kony-API-Version", requestData.getAppVersion().getVersion());

        return dcr;
    }

    /**
     * Builds a request for one row of an input payload, taking the servlet request, query map and
     * request data from the payload metadata.
     */
    public static DataControllerRequest createDcr(InputPayloadMetadata payloadMetadata, Row row) {
        HttpServletRequest request = payloadMetadata.getHttpServletRequest();
        DataControllerRequestRowImpl dcr = new DataControllerRequestRowImpl(row, request);
        String channel = request.getParameter("channel");

        dcr.setAttribute("tenantBean", request.getAttribute("tenantBean"));
        dcr.setAttribute("cacheDirector",
                RequestUtils.getAttribute(request, "cacheDirector"));
        dcr.setAttribute("queryparams", payloadMetadata.getQueryParamMap());
        dcr.addRequestParam_("channel",
                channel != null && !channel.trim().isEmpty() ? channel : "rc");
        dcr.getHeaderMap().put("X-Kony-API-Version", row.getMetadata().getAppVersion().getVersion());

        RowProcessingStrategy rowProcessingStrategy;
        // Offline objects use the CUD strategy; all others use the default one.
        if (row.getMetadata().getObjectMetadata().isOffline()) {
            rowProcessingStrategy = new CUDRowProcessingStratergy();
        } else {
            rowProcessingStrategy = new AbstractRowProcessingStratergy();
        }
        setMapperCallbackHandler(rowProcessingStrategy, row.getMetadata().getObjectMetadata(), dcr);
        dcr.setAttribute("appregistry_Cache", payloadMetadata.getRequestData().getAppMetadata().getAppCache());
        dcr.setAttribute("gatewaywrapperobject", payloadMetadata.getRequestData().getMbaasGateWayWrapper());
        dcr.setAttribute("metricsBean", request.getAttribute("metricsBean"));

        return dcr;
    }

    /**
     * This variant has no RequestData and reports to DFWSAsyncHandler, so its context has no
     * "requestData" entry.
     */
    public static void executeRequest(DataControllerRequest dataControllerRequest, HttpServletResponse response,
            Context parentContext) {
        DataController dataController = AppServicesServlet.getDataController();
        Context context = new Context();
        context.put("parentContext", parentContext);
        context.put("dataControllerRequest", dataControllerRequest);
        context.put("response", response);
        context.put("handler", ASYNC_HANDLER);
        dataController.processDataRequest(dataControllerRequest, context);
    }

    /**
     * Runs the upload built from the request data; the chunked result, or the error, is passed to
     * the given handler with the servlet request and response.
     */
    public static void executeUpload(HttpServletRequest request, RequestData requestData, HttpServletResponse response,
            AppServicesAsyncHandler<Object> handler) {
        // The caller passes a handler, not a context, so a parent context holding only that
        // handler is built for it.
        Context parentContext = new Context();
        parentContext.put(Context.HANDLER, handler);
        Context context = new Context();
        context.put(Context.PARENT_CONTEXT, parentContext);
        context.put("request", request);
        context.put("httpServletRequest", request);
        context.put("response", response);
        // The download handler is reused as the middle level, giving the same three-level chain as
        // executeDownload.
        context.put(Context.HANDLER, DOWNLOAD_ASYNC_HANDLER);
        try {
            // The servlet request's full parameter map serves as the URL parameters.
            executeRequest(createDcr(request, request.getParameterMap(), requestData), response, requestData, context);
        } catch (IOException e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while invoking upload request", e);
            handler.onError(request, response, e, parentContext);
        }
    }

    /**
     * Private constructor; the class offers static methods only.
     */
    private DataFoundationWSHelper() {
    }
}

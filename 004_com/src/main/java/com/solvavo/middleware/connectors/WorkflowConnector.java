/*
 * Runs a middleware service by invoking a workflow instead of calling a backend. executeCore first
 * runs pre-processing, and only if that allows execution does it build an APIWorkflowData from the
 * input parameters (as a JSON object), the service id as operation, the app id as service name,
 * the version, the request id, the auth token, the client and token ids and the session
 * attributes. It then invokes the workflow through the WorkflowManager, stores the raw output
 * string on the response, lets the JSON output handler fill the Result and runs post-processing.
 * Subclasses can replace the input handler, output handler and workflow manager through the
 * protected factory methods.
 */
package com.solvavo.middleware.connectors;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.workflow.WorkflowManager;
import com.solvavo.middleware.api.workflow.integration.APIWorkflowData;
import com.solvavo.middleware.api.workflow.integration.APIWorkflowDataBuilder;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.json.JSONInputHandler;
import com.solvavo.middleware.connectors.json.JSONOutputHandler;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.WorkflowServiceException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.service.registry.ServiceRegistry;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * WorkflowConnector is responsible for executing the middleware service through a workflow
 */
public class WorkflowConnector extends AbstractConnector {

    private static final Logger LOGGER = Logger.getLogger(WorkflowConnector.class);

    public static final String NAME = "workflowConnector";

    /**
     * Key in the connector properties whose String value, when present, replaces the workflow name
     * on the built workflow data.
     */
    public static final String WORKFLOW_NAME = "workflowName";

    @Override
    protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata, Map<String, Object> properties, DataControllerRequest request) throws ConnectorException {
        return getInputHandler().getInputMap(request, properties, service, null);
    }

    @Override
    protected Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> properties, Map<String, Object> inputParams, DataControllerRequest request, DataControllerResponse response, Result ret) throws ConnectorException {
        // The span is stopped in the finally block when the workflow runs, or in the else branch
        // when pre-processing skips it.
        final Optional<TemnSpan> nestedSpan = Tracer.createSpan(this.getClass(), "executeCore");
        AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);
        String appId = appVersion.getAppId();
        String id = service.getId();
        String version = appVersion.getVersion();
        // A false result means pre-processing handled the request, so ret is returned as
        // pre-processing left it and no workflow is invoked.
        boolean executeService = PreProcessUtils.execute(service, properties, inputParams, request, response, ret, appVersion, this);
        if (executeService) {
            // The timer is closed by try-with-resources when the block ends, so
            // serviceTimeInMillis covers the workflow call plus output handling and
            // post-processing.
            try (MWMetricsTimer metricsTimer = MonitoringUtils.createMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
                WorkflowManager workflowManager = getWorkflowManager();
                APIWorkflowDataBuilder apiWorkflowDataBuilder = workflowManager.getWorkflowDataBuilderFactory().getAPIWorkflowDataBuilder();

                // This must run before the Gson conversion so that Dataset values reach the
                // workflow as the JSON produced by ResultToJSON, not as Gson's reflective view of
                // the object.
                convertDatasetToJsonArrayInInputParamsIfAny(inputParams);

                apiWorkflowDataBuilder.withInputData(new Gson().toJsonTree(inputParams).getAsJsonObject());
                apiWorkflowDataBuilder.withOperationName(id);
                apiWorkflowDataBuilder.withServiceName(appId);
                apiWorkflowDataBuilder.withVersion(version);

                // The request id, auth token and session map are each added only when present, so
                // the builder is left without them for requests that lack the attribute.
                RequestContext requestContext = (RequestContext) request.getAttribute("requestcontext");
                if (requestContext != null) {
                    apiWorkflowDataBuilder.withRequestId(requestContext.getRequestId());
                }

                MBAASGateWayWrapper gatewayWrapper = (MBAASGateWayWrapper)request.getAttribute("gatewaywrapperobject");
                if (gatewayWrapper != null) {
                    apiWorkflowDataBuilder.withAuthToken(gatewayWrapper.getAuthToken());
                }
                setClientAndTokenIdToWorkflowDataBuilder(request, apiWorkflowDataBuilder);

                Map<String, Object> sessionMap = getSessionMapFromSessionObject(request.getSession());
                if (sessionMap != null) {
                    apiWorkflowDataBuilder.withSessionMap(sessionMap);
                }
                APIWorkflowData apiWorkflowData = apiWorkflowDataBuilder.build();
                // A non-String value under workflowName fails the cast and is reported through the
                // generic catch below.
                if (properties != null && properties.containsKey(WORKFLOW_NAME)) {
                    apiWorkflowData.setWorkflowName((String) properties.get(WORKFLOW_NAME));
                }
                LOGGER.D().debugLog(Logger.T, "Invoking workflow with payload: {}." ,apiWorkflowData.toString());
                String output = workflowManager.getWorkflowExecutorService(apiWorkflowData).invokeWorkflow();
                // processOutput receives the response that now holds the workflow output and fills
                // ret from it.
                response.setResponse(output);

                getOutputHandler().processOutput(service, request, response, ret);

                // Post-processing may return a different Result, which replaces ret.
                ret = PostProcessUtils.execute(service, properties, inputParams, ret, request, response, appVersion, this);
            } catch (WorkflowServiceException ex) {
                LOGGER.E().errorLog(Logger.T, "Error occurred while invoking workflow for service: {} and operation:{}." ,appId, id, ex);
                // The workflow error code is parsed as an int; a non-numeric code makes parseInt
                // throw from inside this catch, so that exception propagates unwrapped, although
                // the finally still stops the span.
                throw new ConnectorException(NAME, Integer.parseInt(ex.getErrorCode()), ex.getMessage(), -1, ex);
            } catch (Exception ex) {
                LOGGER.E().errorLog(Logger.T, "Error occurred while invoking workflow for service: {} and operation:{}." ,appId, id, ex);
                throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_WORKFLOW_ERROR, appId, id);
            } finally {
                Tracer.stopSpan(nestedSpan);
            }
        } else {
            Tracer.stopSpan(nestedSpan);
        }
        return ret;
    }

    /**
     * A new handler is created on every call.
     */
    protected IServiceInputHandler getInputHandler() {
        return new JSONInputHandler();
    }

    protected IServiceOutputHandler getOutputHandler() {
        return new JSONOutputHandler();
    }

    /**
     * The manager is looked up from the ServiceRegistry on each execution rather than cached.
     */
    protected WorkflowManager getWorkflowManager() {
        return ServiceRegistry.getService(WorkflowManager.class);
    }

    /**
     * Request attributes take precedence: if clientUUID and tokenId are both non-blank there, both
     * are used. Otherwise both come from the RequestContext, but only if both are non-blank there.
     * For example, a blank tokenId attribute with a RequestContext holding both values uses the
     * context pair. Values are never mixed across the two sources, and neither is set if no source
     * has both.
     */
    private void setClientAndTokenIdToWorkflowDataBuilder(DataControllerRequest request, APIWorkflowDataBuilder apiWorkflowDataBuilder) {
        boolean isClientIdAndTokenIdSet = false;
        if (StringUtils.isNotBlank((CharSequence)request.getAttribute("clientUUID")) && StringUtils.isNotBlank((CharSequence)request.getAttribute("tokenId"))) {
            apiWorkflowDataBuilder.withClientUUID((String)request.getAttribute("clientUUID"));
            apiWorkflowDataBuilder.withTokenId((String)request.getAttribute("tokenId"));
            isClientIdAndTokenIdSet = true;
        }

        if (!isClientIdAndTokenIdSet) {
            RequestContext requestContext = (RequestContext)request.getAttribute("requestcontext");
            if (requestContext != null && StringUtils.isNotBlank(requestContext.getClientUUID()) && StringUtils.isNotBlank(requestContext.getTokenId())) {
                apiWorkflowDataBuilder.withClientUUID(requestContext.getClientUUID());
                apiWorkflowDataBuilder.withTokenId(requestContext.getTokenId());
            }
        }

    }

    /**
     * Datasets are replaced in place, so the caller's inputParams map is modified and later
     * post-processing sees the converted values.
     */
    private void convertDatasetToJsonArrayInInputParamsIfAny(Map<String, Object> inputParams) {
        inputParams.forEach((k, v) -> {
            if (v instanceof Dataset) {
                inputParams.put(k, JsonParser.parseString(ResultToJSON.convertDataset((Dataset) v).toString()));
            }
        });
    }

    /**
     * The session must be non-null. The attribute-name enumeration and session::getAttribute are
     * passed to Enumerations.toMap, and the caller adds the result only when it is non-null.
     */
    private Map<String, Object> getSessionMapFromSessionObject(Session session) {
        return Enumerations.toMap(session.getAttributeNames(), session::getAttribute);
    }
}

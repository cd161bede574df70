/*
 * Runs a single integration service call from start to finish. It checks throttling, builds the
 * config map with asset templates, then resolves and validates the endpoint URL. It builds the
 * input map, tries the cache, runs preprocessing, rewrites the URL, calls the backend through a
 * data provider, parses the output, runs postprocessing, stores the result in the cache and
 * applies the mapper. Subclasses supply the handlers used when the service is not pass-through;
 * the pass-through flags swap in the MW pass-through handlers instead. configMap, inputMap and
 * request/response attributes carry the shared state between steps, and input and output events
 * bracket the whole call.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetType;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.common.URLProvider;
import com.solvavo.middleware.common.URLProvider2;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.MWPassThroughInputHandler;
import com.solvavo.middleware.connectors.io.MWPassThroughOutputHandler;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.PassthroughResult;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataprovider.DefaultDataProvider;
import com.solvavo.middleware.dataprovider.stub.StubDataProvider;
import com.solvavo.middleware.dataprovider.stub.StubUtils;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseConnector extends AbstractAdapterEventNotifier implements Connector {

    private static final Logger LOGGER = LogManager.getLogger(BaseConnector.class);

    /**
     * Joins asset name parts. For example, app id "app", version "1.0" and service id "svc" become
     * "app_1_0_svc".
     */
    protected static final String NAME_SEPARATOR = "_";

    
    /**
     * The unchecked suppression covers the cast of configMap to HashMap when it is handed to the
     * data provider.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Result execute(Service service, final DataControllerRequest request, DataControllerResponse response)
            throws ConnectorInitializationException, ConnectorException {

        LOGGER.debug("BaseConnector - START TIME (ms): {}", System.currentTimeMillis());
        ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
        // Runs first, before any config, handler or backend work is done for this request.
        ThrottleUtil.checkThrottled(serviceMetadata, request);

        Result result = new Result();
        String serviceId = service.getId();
        // Built fresh on each call and changed later in the call (http.method, template entries),
        // then passed on to the handlers and the data provider.
        final Map<String, Object> configMap = MiddlewareUtils.populateConfigMap(service, serviceMetadata);

        boolean isReqPassThru = MiddlewareUtils.isRequestPassThrough(service);
        boolean isResPassThru = MiddlewareUtils.isResponsePassThrough(service);
        String eventsObserverID = MiddlewareUtils.getEventObserverID(request);
        // Fired before endpoint validation, so the input event is sent even for a request that
        // then fails on a blank URL.
        notifyConnectorInputEvent(request, isReqPassThru, DataAdapterEventType.IntegrationServiceInput, eventsObserverID);

        // Must run before the input handler reads configMap, because it adds the stub and rules
        // templates that the handler and processors look up.
        populateAssetInConfigMap(serviceMetadata, request, configMap);

        // A request attribute overrides the configured URL; the config value is used only when the
        // attribute is null, empty or whitespace.
        String endpointUrlStr = (String) request.getAttribute("endpointUrl");
        if (StringUtils.isBlank(endpointUrlStr)) {
            endpointUrlStr = (String)configMap.get("endpointUrl");
        }

        // Called outside the try block, so a blank URL throws ConnectorInitializationException
        // without triggering the exception post-processor hook.
        validateEndPointUrl(serviceId, endpointUrlStr);
       
        // Handler choice is fixed here from the pass-through flags; it is not re-evaluated later
        // in the call.
        IServiceInputHandler wsinput = getInputHandler(isReqPassThru);
        IServiceOutputHandler wsoutput = getOutputHandler(isResPassThru);
        // Starts empty, so the catch blocks receive a non-null map even if the failure happens
        // before the real input map is built.
        Map<String, Object> inputMap = new HashMap<String, Object>();
        try {
            // For Pass through SOAPServiceConnector , set http method to POST irrespective of what is configured
            String httpMethod = (String) configMap.get("http.method");
            // Writing the forced POST back into configMap lets the input handler and data
            // provider, which read "http.method" from configMap, pick up the override.
            if (MiddlewareUtils.isRequestPassThrough(service)) {
                if (MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.soapserviceConnector.toString()
                        .equalsIgnoreCase(service.getServiceType())) {
                    httpMethod = HttpMethods.POST.name();
                    configMap.put("http.method", httpMethod);
                }
            }
            // A mapper on the service input replaces the handler's input map building entirely.
            if (MapperUtility.isMapperInServiceInput(service)) {
                inputMap = MapperUtility.prepareInputMap(service, request, this);
            } else {
                inputMap = wsinput.getInputMap(request, configMap, service, endpointUrlStr);
            }

            boolean isCachable = service.isCachable();
            Object resultFromCache = null;
            // The cache is keyed by serviceMetadata and inputMap. A hit returns early and skips
            // preprocessing, the backend, postprocessing, the cache write and the output event.
            if (isCachable) {
                if ((resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputMap, response)) != null) {
                    if (MiddlewareUtils.isRequestPassThrough(service)) {
                        // For pass-through, the cached status, headers, charset and chunked body
                        // are put back onto the response. result stays the fresh empty Result, so
                        // only its copy goes through the mapper.
                        if (resultFromCache instanceof PassthroughResult) {
                            PassthroughResult passthroughResult = (PassthroughResult) resultFromCache;
                            response.setAttribute("chunkedresults_json",
                                    passthroughResult.getChunkResultObject());
                            response.setCharsetEncoding(passthroughResult.getCharsetEncoding());
                            response.setStatusCode(passthroughResult.getStatusCode());
                            response.setHeaders(passthroughResult.getHeadersMap());
                        }
                    } else {
                        result = (Result) resultFromCache;
                    }
                    LOGGER.debug("Fetched the result object from cache passing the cloned copy");
                    // Returns a copy, so the mapper never changes the cached object itself.
                    return MapperUtility.applyMapperOnResult(request, service, result.getCopy(), this);
                }
            }
            // The input dump masks the value of any key in the validation listener's key list and
            // prints all other values as they are.
            if (LOGGER.isDebugEnabled()) {
                StringBuilder buf = new StringBuilder();
                for (String key: inputMap.keySet()) {
                    if (MiddlewareValidationListener.getKeyList().contains(key)) {
                        buf.append(" " + key)
                                .append(" = ")
                                .append(MaskUtils.maskString(String.valueOf(inputMap.get(key))));
                    }
                    else {
                        buf.append(" " + key)
                                .append(" = ")
                                .append(inputMap.get(key));
                    }
                }
                LOGGER.debug("Inputmap:{}", buf.toString());
                buf.delete(0, buf.length());
            }
            AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
            // The return value decides whether the backend runs. When it is false, result is
            // returned without the backend call, output parsing, postprocessing, caching or
            // mapper, but the endpoint URL is still built.
            boolean executeService = PreProcessUtils.execute(service, configMap, inputMap, request, response, result,
                    appVersion, this);
            // Placeholders are resolved from inputMap and configMap first, so a custom URL
            // provider receives the already built URL.
            endpointUrlStr = ConnectorUtils.buildEndPointURL(endpointUrlStr, inputMap, configMap);
            LOGGER.debug("Endpoint URL :{}", endpointUrlStr);
            if (CloudUtils.isCustomCodeEnabled()) {
                endpointUrlStr = getEndPointURLFromCustomURLProvider(endpointUrlStr, service, configMap, request, inputMap);
                LOGGER.debug("Endpoint URL after URL Provider:{}", endpointUrlStr);
            }

            if (executeService) {
                // Identity headers are merged into the handler's headers before the map is stored
                // on the request, so later steps see the final header set.
                String message = wsinput.getMessage(request, inputMap, configMap, service);
                Map<String, String> headerMap = wsinput.getHeaders(request, configMap, service);
                MiddlewareMBaasUtils.populateIdentityHeaders(request, headerMap);
                request.setAttribute("REQUEST_HEADERS", headerMap);
                // Masking costs work, so it runs only when there is a message and debug or payload
                // logging is on. REQUEST_MSG also needs LOG_REQUEST, and it always stores the
                // masked text.
                if (message != null && (LOGGER.isDebugEnabled() || DatasourcePayloadLogger.isEnabled())) {
                    String debugValue = maskParam(wsinput, inputMap, message);
                    LOGGER.debug("Request Message is {}", debugValue);
                    DatasourcePayloadLogger.log("Datasource Payload request for Service : %s", service.getId());
                    DatasourcePayloadLogger.log("Datasource Payload request : %s", debugValue);
                    // Unboxing the Boolean from config requires LOG_REQUEST to be set to a
                    // boolean.
                    boolean logReq = (Boolean) ServerProperties.LOG_REQUEST.getFromConfig();
                    if (logReq) {
                        request.setAttribute("REQUEST_MSG", debugValue);
                    }
                }
                // Every File value in inputMap, under any key, is sent as an upload. Other values
                // reach the backend only through the message or the config.
                List<File> filesToUpload = new ArrayList<File>();
                for (String key: inputMap.keySet()) {
                    if (inputMap.get(key) instanceof File) {
                        filesToUpload.add((File) inputMap.get(key));
                    }
                }
                // The try-with-resources timer closes when the provider returns or throws, so
                // backend time is recorded either way.
                try (MWMetricsTimer mwBackendTimer = new MWMetricsTimer(request,
                    FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
                    // A provider is chosen anew for each call, from the current configMap and
                    // request.
                    DataProvider dataProvider = getDataProvider(service, configMap, request, inputMap, result);
                    dataProvider.execute(endpointUrlStr, request, response, message, headerMap, filesToUpload,
                        (HashMap<String, Object>) configMap);
                }
                
                
                // Times only output parsing, which fills result and the response from the backend
                // reply.
                try (MWMetricsTimer mwResponseProcessorTimer = new MWMetricsTimer(request,
                    FabricTimerCategory.PARSING, "prsdur")) {
                    wsoutput.processOutput(service, request, response, result);
                }

                if (result != null) {
                    result = PostProcessUtils.execute(service, configMap, inputMap, result, request, response, appVersion, this);
                    // A null or empty cache duration gives -1, and "300" gives 300. A non-numeric
                    // value throws NumberFormatException, which the generic catch wraps as
                    // CONNECTOR_UNKNOWN_ERROR.
                    int cacheduration = (service.getCacheduration() == null || service.getCacheduration().length() == 0) ?  -1 : Integer.parseInt(service.getCacheduration());
                    if (isCachable) {
                        if (MiddlewareUtils.isRequestPassThrough(service)) {
                            // Takes a snapshot of the response in the same four fields that a
                            // cache hit puts back, so later hits rebuild the same response.
                            PassthroughResult passthroughResult = new PassthroughResult();
                            Object chunkResultsObject = response.getAttribute("chunkedresults_json");

                            passthroughResult.setCharsetEncoding(response.getCharsetEncoding());
                            passthroughResult.setChunkResultObject(chunkResultsObject);
                            passthroughResult.setHeadersMap(response.getHeaders());
                            passthroughResult.setStatusCode(response.getStatusCode());

                            ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputMap, passthroughResult, cacheduration);

                        } else {
                            ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputMap, result, cacheduration);
                        }
                    }
                }
                // Runs after the cache write, so the cache holds the result before mapping. This
                // matches the hit path, which maps a copy of the cached result.
                result = MapperUtility.applyMapperOnResult(request, service, result, this);

            }

        } catch(ConnectorException ex) {
            // The hook receives the current result and inputMap before rethrowing, so partly built
            // state is visible to exception post-processors.
            AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
            throw ex;
        } catch (Exception ex) {
        	AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
            // Every non-connector exception, including runtime errors from handlers or providers,
            // is wrapped with the service type, the service id and the original message.
            throw new ConnectorException(service.getServiceType(), ex, Opstatus.CONNECTOR_UNKNOWN_ERROR, new Object[] {
                serviceId, ex.getMessage()
            });
        }
        LOGGER.debug("BaseConnector - END TIME before JSON Conversation(ms): {}", System.currentTimeMillis());
        // Reads the flag from configMap rather than the local isResPassThru. When it is true, the
        // whole response object is exposed to later steps as the passThruResults request
        // attribute.
        if(Boolean.parseBoolean(configMap.get("isResPassThru").toString())){
            request.setAttribute("passThruResults", response);
        }

        // Reached only on normal completion with no cache hit. Exceptions and cache hits send no
        // output event.
        notifyConnectorOutputEvent(eventsObserverID, isResPassThru, result, DataAdapterEventType.IntegrationServiceOutput);

        return result;
    }

    @Override
    public void setCallingProcessor(Processor processor) {
       //Implementation should be at inherited Classes of BaseConnector.
    }

    /**
     * Null, empty and whitespace-only URLs all fail, and the service id is carried into the error.
     */
    protected void validateEndPointUrl(String serviceId, String endpointUrlStr) throws ConnectorInitializationException {
        if(StringUtils.isBlank(endpointUrlStr)) {
            throw new ConnectorInitializationException(Opstatus.CONNECTOR_INITIALIZATION_ENDPOINT_URL_NULL, new Object[] {serviceId});
        }
    }

    /**
     * The order sets priority: a named custom class, only when custom code is enabled; then the
     * stub provider when it is enabled; otherwise the default provider.
     */
    protected DataProvider getDataProvider(Service service, Map<String, Object> configMap, DataControllerRequest request, Map<String, Object> inputMap, Result result) throws ConnectorException {
        String dataProviderClazz = (String) configMap.get("dataprovider");
        if (CloudUtils.isCustomCodeEnabled() && StringUtils.isNotBlank(dataProviderClazz)) {
            String jarModule = MiddlewareUtils.getJarModuleNameFromService(service);
            return (DataProvider) ClassLoaderUtils.getCustomClassInstance(service.getId(), jarModule,
                    dataProviderClazz);
        } else if (isStubDataProviderEnabled(request, configMap)) {
            LOGGER.warn("INFO - Creating stub data provider for service: {}", service.getId());
            return new StubDataProvider(this, inputMap, service);
        }
        return new DefaultDataProvider(this);
    }

	/**
	 * Used only when the request is not pass-through. Otherwise a pass-through handler is created
	 * instead.
	 */
	protected abstract IServiceInputHandler getInputHandler();

    /**
     * Used only when the response is not pass-through.
     */
    protected abstract IServiceOutputHandler getOutputHandler();

    private void populateAssetInConfigMap(ServiceMetadata serviceMetadata, DataControllerRequest request, Map<String, Object> configMap) {

        // Dots in the version become underscores. For app "app", version "1.0" and service "svc",
        // the rules asset is "app_1_0_svc.rules" and the pre-processor rules asset is
        // "app_1_0_svc_pre.rules".
        String baseAssetName = serviceMetadata.getAppId() + NAME_SEPARATOR + StringUtils.replace(serviceMetadata.getVersion(), ".", NAME_SEPARATOR) + NAME_SEPARATOR + serviceMetadata.getService().getId();
        // The stub template is looked up only for stub providers or the stub connector type. Rules
        // templates are always looked up.
        if (isStubDataProviderEnabled(request, configMap) || isStubConnectorEnabled(serviceMetadata.getService().getServiceType())) {
            populateAssetInConfigMap(serviceMetadata, configMap, ".stub", AssetType.STUB.getType(), "stub.input.template", baseAssetName);
        }
        populateAssetInConfigMap(serviceMetadata, configMap, ".rules", AssetType.RULES.getType(), "rules.input.template", baseAssetName);
        populateAssetInConfigMap(serviceMetadata, configMap, ".rules", AssetType.RULES.getType(), "rules.preprocessor.template", baseAssetName + NAME_SEPARATOR + "pre");
        populateAssetInConfigMap(serviceMetadata, configMap, ".rules", AssetType.RULES.getType(), "rules.postprocessor.template", baseAssetName + NAME_SEPARATOR + "post");

    }

    /**
     * Only a non-blank template is stored, so a missing asset leaves any existing configMap entry
     * for that key unchanged.
     */
    private void populateAssetInConfigMap(ServiceMetadata serviceMetadata, Map<String, Object> configMap, String assetExtension, String assetType, String assetInputTemplateName, String baseAssetName) {
        String assetName = baseAssetName + assetExtension;
        String inputTemplate = (String) serviceMetadata.getAppMetadata().getAssetByName(assetType, assetName);
        if (StringUtils.isNotBlank(inputTemplate)) {
            configMap.put(assetInputTemplateName, inputTemplate);
        }
    }

    private static boolean isStubDataProviderEnabled(DataControllerRequest request, Map<String, Object> config) {
        return StubUtils.isStubDataProviderEnabled(request, config);
    }

    private static boolean isStubConnectorEnabled(String serviceType) {
        // The service type is compared without regard to case.
        return MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.stubConnector.toString().equalsIgnoreCase(serviceType);
    }

    /**
     * Takes an Object and parses its string form, so only "true" in any case selects pass-through.
     * A new handler is created on every call.
     */
    private IServiceInputHandler getInputHandler(Object isRequestPassThrough) {

        return (Boolean.parseBoolean(isRequestPassThrough.toString()))  ? new MWPassThroughInputHandler() : getInputHandler();
    }

    private IServiceOutputHandler getOutputHandler(Object isResponsePassThrough) {

        return (Boolean.parseBoolean(isResponsePassThrough.toString())) ? new MWPassThroughOutputHandler() : getOutputHandler();
    }
    
    /**
     * A named class that implements neither provider interface leaves the URL unchanged. If it
     * implements both, URLProvider is checked first and URLProvider2 is never called.
     */
    private String getEndPointURLFromCustomURLProvider(String endPointURL, Service service, Map<String, Object> config, DataControllerRequest request, Map<String, Object> inputMap) throws ConnectorException {
        String urlProviderName = (String) config.get("urlprovider");
        if (StringUtils.isNotBlank(urlProviderName)) {
            String jarModule = MiddlewareUtils.getJarModuleNameFromService(service);
            Object object = ClassLoaderUtils.getCustomClassInstance(service.getId(), jarModule, urlProviderName);
            if (object instanceof URLProvider || object instanceof URLProvider2) {
                try (MWMetricsTimer mwUrlProvider = new MWMetricsTimer(request,
                    FabricTimerCategory.URL_PROVIDER_PROCESSING, "urlProviderDur")) {
                    if (object instanceof URLProvider) {
                        URLProvider urlProvider = (URLProvider) object;
                        endPointURL = urlProvider.execute(endPointURL, request);
                    } else if (object instanceof URLProvider2) {
                        URLProvider2 urlProvider2 = (URLProvider2) object;
                        endPointURL = urlProvider2.execute(endPointURL, service, config, request, inputMap);
                    }
                }
            }
        }
        return endPointURL;
    }

    /**
     * For each sensitive key with a non-blank value, all raw occurrences are replaced. If the raw
     * value does not appear, the handler's encoded form is replaced instead, which covers messages
     * where input values were encoded.
     */
    private String maskParam(IServiceInputHandler wsinput, Map<String, Object> inputMap, String debugValue) {
        for (String token : MiddlewareValidationListener.getKeyList()) {
            if(inputMap.get(token)!=null && StringUtils.isNotBlank(String.valueOf(inputMap.get(token)))) {
                String cseq = String.valueOf(inputMap.get(token));
                if (debugValue.contains(cseq)) {
                    debugValue = debugValue.replace(cseq, "*****");
                } else {
                    String cseqEncoded = (String) wsinput.getEncodeFunction().apply(cseq);
                    debugValue = debugValue.replace(cseqEncoded, "*****");
                }
            }
        }
        return debugValue;
    }
}

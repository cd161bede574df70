/*
 * Performs a single backend service call end to end, with concrete connectors supplying only their
 * default input and output handlers. execute checks throttling, resolves the endpoint URL, builds
 * the input map, returns a cached result on a hit, runs pre-processors, finalizes the URL
 * (optionally through a custom URL provider), sends the request through a DataProvider, parses the
 * reply into a Result, then post-processes, caches and maps it. Failures inside the main try block
 * reach exception post-processors and are rethrown as ConnectorException. One static
 * DefaultDataProvider is shared by every instance and also holds the observers for data adapter
 * events.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.common.DefaultDataProvider;
import com.solvavo.middleware.common.HttpMethods;
import com.solvavo.middleware.common.MiddlewareValidationListener;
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
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class BaseConnector implements Connector, DataAdapterEventNotifier {

    private static final Logger LOGGER = Logger.getLogger(BaseConnector.class);

    /**
     * Static, so this provider and the observers registered on it are shared by every subclass and
     * instance; register, notify and unregister all delegate here.
     */
    private static final DefaultDataProvider defaultDataProvider = new DefaultDataProvider();

    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ConnectorInitializationException, ConnectorException {
        LOGGER.debug("BaseConnector - START TIME (ms): " + System.currentTimeMillis());

        // Get ServiceMetadata from Service and check if service is throttled or not
        ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
        // The throttle check runs before any config or input is prepared, so a throttled call does
        // no further work.
        ThrottleUtil.checkThrottled(serviceMetadata, request);

        Result result = new Result();
        String serviceId = service.getId();

        Map<String, Object> configMap = MiddlewareUtils.populateConfigMap(service, serviceMetadata);

        // A request attribute "endpointUrl" takes precedence over the configured one; if both are
        // blank the 9106 error is thrown before the try block, so exception post-processors are
        // not called.
        String endpointUrlStr = (String) request.getAttribute("endpointUrl");
        if (StringUtils.isBlank(endpointUrlStr)) {
            endpointUrlStr = (String) configMap.get("endpointUrl");
        }
        if (StringUtils.isBlank(endpointUrlStr)) {
            LOGGER.error("Connector configuration problem. Mandatory parameters are missing");
            throw new ConnectorInitializationException("9106",
                "Connector Configuration Problem. endpointUrl is null for service " + serviceId);
        }

        // Both keys must be present in configMap because toString is called on their values; any
        // value other than case-insensitive "true" selects the connector's own handler.
        IServiceInputHandler wsinput = getInputHandler(configMap.get("isReqPassThru"));
        IServiceOutputHandler wsoutput = getOutputHandler(configMap.get("isResPassThru"));

        Map<String, Object> inputMap = new HashMap<String, Object>();
        try {
            String httpMethod = (String) configMap.get("http.method");
            // For pass-through SOAP requests the method is forced to POST and written back into
            // configMap, so every later reader of "http.method" sees POST.
            if (MiddlewareUtils.isRequestPassThrough(service)
                    && MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.soapserviceConnector.toString()
                            .equalsIgnoreCase(service.getServiceType())) {
                // Override http method to POST for Request PassThrough.
                httpMethod = HttpMethods.POST.name();
                configMap.put("http.method", httpMethod);
            }

            // When a mapper is configured on the service input, MapperUtility builds the map and
            // the input handler's getInputMap is not called.
            if (MapperUtility.isMapperInServiceInput(service)) {
                inputMap = MapperUtility.prepareInputMap(service, request, this);
            } else {
                inputMap = wsinput.getInputMap(request, configMap, service, endpointUrlStr);
            }

            boolean isCachable = service.isCachable();
            Object resultFromCache = null;
            // The cache is queried only for cachable services, because the assignment sits after
            // the && check. A hit skips pre-processing, the backend call, post-processing and
            // mapping.
            if (isCachable && (resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata,
                inputMap)) != null) {
                if (MiddlewareUtils.isRequestPassThrough(service)) {
                    // In pass-through mode a hit restores the cached body, encoding, status and
                    // headers onto the response, and the still-empty new Result is what gets
                    // copied and returned.
                    if (resultFromCache instanceof PassthroughResult) {
                        PassthroughResult passthroughResult = (PassthroughResult) resultFromCache;
                        response.setAttribute("chunkedresults_json", passthroughResult.getChunkResultObject());
                        response.setCharsetEncoding(passthroughResult.getCharsetEncoding());
                        response.setStatusCode(passthroughResult.getStatusCode());
                        response.setHeaders(passthroughResult.getHeadersMap());
                    }
                } else {
                    result = (Result) resultFromCache;
                }
                LOGGER.debug("Fetched the result object from cache passing the cloned copy");
                // The caller receives result.getCopy(), not the cached instance itself.
                return result.getCopy();
            }

            if (LOGGER.isDebugEnabled()) {
                StringBuilder buf = new StringBuilder();
                for (String key : inputMap.keySet()) {
                    // Values of keys in the validation listener's key list are masked in this
                    // debug dump; all others are printed as they are.
                    if (MiddlewareValidationListener.getKeyList().contains(key)) {
                        buf.append(" " + key).append(" = ")
                                .append(MiddlewareUtils.maskString(String.valueOf(inputMap.get(key))));
                    } else {
                        buf.append(" " + key).append(" = ").append(inputMap.get(key));
                    }
                }
                LOGGER.debug("Inputmap:" + buf.toString());
                buf.delete(0, buf.length());
            }

            AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
            // A false return skips the whole backend block below, and the method returns whatever
            // the pre-processors left in result; the endpoint URL is still built.
            boolean executeService = PreProcessUtils.execute(configMap, inputMap, request, response, result, appVersion);
            // The URL is built after pre-processing, so it sees the inputMap as the pre-processors
            // left it.
            endpointUrlStr = ConnectorUtils.buildEndPointURL(endpointUrlStr, inputMap, configMap);

            LOGGER.debug("Endpoint URL :" + endpointUrlStr);

            // A custom URL provider is consulted only when custom code is enabled.
            if (CloudUtils.isCustomCodeEnabled()) {
                endpointUrlStr = getEndPointURLFromCustomURLProvider(endpointUrlStr, service, configMap, request,
                    inputMap);

                LOGGER.debug("Endpoint URL after URL Provider:" + endpointUrlStr);
            }

            if (executeService) {

                String message = wsinput.getMessage(request, inputMap, configMap, service);
                Map<String, String> headerMap = wsinput.getHeaders(request, configMap, service);
                MiddlewareMBaasUtils.populateIdentityHeaders(request, headerMap);
                // The headers are stored on the request only after identity headers have been
                // added to them.
                request.setAttribute("REQUEST_HEADERS", headerMap);
                // The masked message is computed only when debug or payload logging is on, so
                // "logRequest" alone never stores REQUEST_MSG.
                if (message != null && (LOGGER.isDebugEnabled() || DatasourcePayloadLogger.isEnabled())) {
                    String debugValue = maskParam(wsinput, inputMap, message);
                    LOGGER.debug("Request Message is " + debugValue);
                    DatasourcePayloadLogger.log("Datasource Payload request for Service : %s", service.getId());
                    DatasourcePayloadLogger.log("Datasource Payload request : %s", debugValue);

                    String logReq = ConfigUtility.getProperty("logRequest");
                    // "logRequest" accepts "true" or "yes" in any letter case.
                    if (logReq != null && (logReq.equalsIgnoreCase("true") || logReq.equalsIgnoreCase("yes"))) {
                        request.setAttribute("REQUEST_MSG", debugValue);
                    }
                }

                // Every File value in inputMap is uploaded, whatever its key.
                List<File> filesToUpload = new ArrayList<File>();
                for (String key : inputMap.keySet()) {
                    if (inputMap.get(key) instanceof File) {
                        filesToUpload.add((File) inputMap.get(key));
                    }
                }

                // This timer covers only the data provider call; parsing is timed separately under
                // "prsdur".
                try (MWMetricsTimer timer = new MWMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST,
                    "serviceTimeInMillis");) {
                    // The provider writes the backend reply into response, which processOutput
                    // then reads into result.
                    DataProvider dataProvider = getDataProvider((String) configMap.get("dataprovider"));
                    dataProvider.execute(endpointUrlStr, request, response, message, headerMap, filesToUpload,
                        (HashMap) configMap);
                }

                try (MWMetricsTimer timer = new MWMetricsTimer(request, FabricTimerCategory.PARSING, "prsdur");) {
                    wsoutput.processOutput(service, request, response, result);
                }

                if (result != null) {
                    result = PostProcessUtils.execute(configMap, result, request, response, appVersion);
                    // Example: "300" gives 300, while null or "" gives -1; a non-numeric value
                    // throws NumberFormatException, which the generic handler below turns into a
                    // 9109 error.
                    int cacheduration = service.getCacheduration() != null
                            && service.getCacheduration().length() != 0
                                    ? Integer.parseInt(service.getCacheduration())
                                    : -1;

                    if (isCachable) {
                        if (MiddlewareUtils.isRequestPassThrough(service)) {
                            // The cached snapshot holds the same four response parts that the
                            // cache-hit branch restores.
                            PassthroughResult passthroughResult = new PassthroughResult();
                            Object chunkResultsObject = response.getAttribute("chunkedresults_json");
                            passthroughResult.setCharsetEncoding(response.getCharsetEncoding());
                            passthroughResult.setChunkResultObject(chunkResultsObject);
                            passthroughResult.setHeadersMap(response.getHeaders());
                            passthroughResult.setStatusCode(response.getStatusCode());
                            ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputMap, passthroughResult,
                                    cacheduration);
                        } else {
                            ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputMap, result,
                                    cacheduration);
                        }
                    }
                }

                // Mapping runs after caching, so the cache holds the post-processed result before
                // mapping.
                result = MapperUtility.applyMapperOnResult(request, service, result, this);

            }
        } catch (ConnectorException ex) {
            // The rethrown exception keeps the error code and HTTP status, and its message prefix
            // uses the original connector type, or "BaseConnector " when that is blank.
            AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            String connectorType = StringUtils.isBlank(ex.getConnectorType()) ? "BaseConnector " : ex.getConnectorType();
            throw new ConnectorException(
                connectorType + " for " + serviceId, ex.getErrorCode(), ex.getHttpStatusCode(), ex.getMessage(), ex);
        } catch (Exception ex) {
            AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
            MiddlewareUtils.maskTrace("MW9109: Unable to execute for the given service " + serviceId
                    + "while connecting to endpoint URL", ex);
            throw new ConnectorException("BaseConnector", "9109",
                "Unable to execute for the given service " + serviceId + "while connecting to endpoint URL", ex);
        }
        LOGGER.debug("BaseConnector - END TIME before JSON Conversation(ms): " + System.currentTimeMillis());
        // For response pass-through, the response object itself is placed on the request under
        // "passThruResults".
        if (Boolean.parseBoolean(configMap.get("isResPassThru").toString())) {

            request.setAttribute("passThruResults", response);
        }
        return result;
    }

    private String getEndPointURLFromCustomURLProvider(String endPointURL, Service service,
            Map<String, Object> config, DataControllerRequest request, Map<String, Object> inputMap)
            throws ConnectorException {

        String urlProviderName = (String) config.get("urlprovider");
        if (StringUtils.isNotBlank(urlProviderName)) {
            try {
                Object object = MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(urlProviderName);
                // A null instance, or one that implements neither interface, leaves the URL
                // unchanged without an error.
                if (object != null && (object instanceof URLProvider || object instanceof URLProvider2)) {
                    try (MWMetricsTimer timer = new MWMetricsTimer(request,
                        FabricTimerCategory.URL_PROVIDER_PROCESSING, "urlProviderDur");) {
                        // URLProvider is checked first, so a class implementing both interfaces is
                        // called through the two-argument form.
                        if (object instanceof URLProvider) {
                            URLProvider urlProvider = (URLProvider) object;
                            endPointURL = urlProvider.execute(endPointURL, request);
                        } else if (object instanceof URLProvider2) {
                            URLProvider2 urlProvider2 = (URLProvider2) object;
                            endPointURL = urlProvider2.execute(endPointURL, service, config, request, inputMap);
                        }
                    }
                }
            } catch (MiddlewareException e) {
                LOGGER.error("Exception while creating object for custom class " + urlProviderName, e);
                // Only a MiddlewareException is converted to 8018; it is logged, but not chained
                // as the cause.
                throw new ConnectorException("CustomProvider", "8018",
                    "Error while loading the given custom class " + urlProviderName);
            }
        }

        return endPointURL;
    }

    private DataProvider getDataProvider(String dataProviderClazz) throws ConnectorException {
        // A custom provider is used only when custom code is enabled and the class name is
        // non-blank; otherwise the shared default is returned.
        if (CloudUtils.isCustomCodeEnabled() && dataProviderClazz != null && dataProviderClazz.trim().length() > 0) {
            try {
                return (DataProvider) MiddlewareClassloaderFactory.getClassLoaderManager()
                        .getInstance(dataProviderClazz);
            } catch (Exception e) {
                LOGGER.error("Exception while creating object for custom class " + dataProviderClazz, e);
                throw new ConnectorException("CustomProvider", "8018",
                    "Error while loading the given custom class " + dataProviderClazz);
            }
        }
        return defaultDataProvider;
    }

    private IServiceInputHandler getInputHandler(Object object) {
        // A new pass-through handler is created on each call, while the default handler comes from
        // the subclass.
        boolean isReqThruProxy = Boolean.parseBoolean(object.toString());
        if (!isReqThruProxy) {
            return getInputHandler();
        } else {
            return new MWPassThroughInputHandler();
        }

    }

    private IServiceOutputHandler getOutputHandler(Object object) {
        boolean isResThruProxy = Boolean.parseBoolean(object.toString());
        if (!isResThruProxy) {
            return getOutputHandler();
        } else {
            return new MWPassThroughOutputHandler();
        }
    }

    /**
     * @return IServiceInputHandler implementation your connector wants
     */
    protected abstract IServiceInputHandler getInputHandler();

    /**
     * @return IServiceOutputHandler implementation your connector wants
     */
    protected abstract IServiceOutputHandler getOutputHandler();

    @Override
    public void setCallingProcessor(Processor processor) {
        // base connector wouldn't need caller
    }

    @Override
    public void register(DataAdapterEventObserver observer) {
        defaultDataProvider.register(observer);
    }

    @Override
    public void notify(DataAdapterEvent event) {
        defaultDataProvider.notify(event);
    }

    @Override
    public void unregister(DataAdapterEventObserver observer) {
        defaultDataProvider.unregister(observer);
    }

    private String maskParam(IServiceInputHandler wsinput, Map<String, Object> inputMap, String debugValue) {
        // For each sensitive key with a non-blank value, its raw occurrences are replaced with
        // "*****"; the handler-encoded form is replaced only when the raw value is absent.
        // Example: a value "p&q" missing from the message but present in encoded form is masked
        // through the encoded form.
        for (String token : MiddlewareValidationListener.getKeyList()) {
            Object tokenValue = inputMap.get(token);
            if (tokenValue != null && StringUtils.isNotBlank(String.valueOf(tokenValue))) {
                String cseq = String.valueOf(tokenValue);
                if (debugValue.contains(cseq)) {
                    debugValue = debugValue.replace(cseq, "*****");
                } else {
                    String cseqEncoded = wsinput.encodeParam(cseq);
                    debugValue = debugValue.replace(cseqEncoded, "*****");
                }
            }
        }
        return debugValue;
    }
}

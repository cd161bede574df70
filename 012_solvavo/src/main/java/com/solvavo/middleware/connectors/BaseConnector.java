/*
 * Runs one configured backend service call for the middleware and returns its Result. The endpoint
 * URL is resolved first, then the input map is built, the cache is checked, preprocessors run, the
 * URL is finalised, a data provider posts the message, and the output is parsed, post-processed,
 * cached and mapped. Subclasses supply the normal input and output handlers, and pass-through
 * flags in the service config swap in pass-through handlers instead. Observer registration goes to
 * one static DefaultDataProvider shared by every connector instance. Failures run the exception
 * post processor and are masked before being rethrown as ConnectorException.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.common.DefaultDataProvider;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.URLProvider;
import com.solvavo.middleware.common.URLProvider2;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.MWPassThroughInputHandler;
import com.solvavo.middleware.connectors.io.MWPassThroughOutputHandler;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.PassthroughResult;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.throttle.Throttle;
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

    // The Constant LOGGER used for logging BaseConnector related messages
    private static final Logger LOGGER = Logger.getLogger(BaseConnector.class);
    /**
     * A single instance shared across all connectors. It is the fallback data provider, and the
     * only target of register, notify and unregister, so observers added here never reach a custom
     * provider loaded by getDataProvider.
     */
    private static final DefaultDataProvider defaultDataProvider = new DefaultDataProvider();

    /**
     * The order matters: the throttle check and endpoint resolution happen before any input is
     * built, and the cache lookup needs the finished input map. Preprocessing, URL building and
     * the custom URL provider run on every cache miss, even when the preprocessor cancels the
     * backend call.
     */
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response) throws ConnectorInitializationException, ConnectorException {
        LOGGER.debug("BaseConnector - START TIME (ms): "+System.currentTimeMillis());
        Result result = new Result();
        ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
        Map<String, Object> configMap = MiddlewareUtils.populateConfigMap(service, serviceMetadata);

        //Throttle
        Throttle.checkThrottled(service, request, ThrottleUtil.getConfigParams(configMap));
        // service id is used in exception messages on the console
        String serviceId = service.getId();

        // A non-blank "endpointUrl" request attribute overrides the configured value; the config
        // entry is read only when the attribute is null, empty or whitespace.
        String endpointUrlStr = (String) request.getAttribute("endpointUrl");

        if (StringUtils.isBlank(endpointUrlStr)) {
            endpointUrlStr = (String) configMap.get("endpointUrl");
        }

        // If neither source gives a URL, error 9106 is thrown before handlers are chosen or input
        // is built, so no exception post processor runs for this case.
        if (StringUtils.isBlank(endpointUrlStr)) {
            LOGGER.error("Connector configuration problem. Mandatory parameters are missing");
            throw new ConnectorInitializationException("9106", "Connector Configuration Problem. endpointUrl is null for service " + serviceId);
        }

        // The flag values are parsed with Boolean.parseBoolean on toString(). A case-insensitive
        // "true" selects the pass-through handler; any other text selects the subclass handler.
        IServiceInputHandler wsinput = getInputHandler(configMap.get("isReqPassThru"));
        IServiceOutputHandler wsoutput = getOutputHandler(configMap.get("isResPassThru"));

        /*
        execution metrics
         */
        Long serviceTime = null;
        // Both timings are set only on the path that calls the data provider, so they stay null on
        // cache hits or when the preprocessor cancels the call.
        Long startTime = null;

        // Starts as an empty map so the exception handlers always pass a non-null input map to the
        // post processor, even if input building fails.
        Map<String, Object> inputMap = new HashMap<String, Object>();
        try {
            String httpMethod = (String) configMap.get("http.method");
            // A pass-through request to a SOAP service is always sent as POST. The method is
            // written back into configMap so the data provider, which receives configMap, sees the
            // override.
            if (MiddlewareUtils.isRequestPassThrough(service) && MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.soapserviceConnector.toString().equalsIgnoreCase(service.getServiceType())) {
                httpMethod = MWConstants.HTTP_METHODS.POST.name();
                configMap.put("http.method", httpMethod);
            }

            // When the service input has a mapper, the mapper builds the input map and the input
            // handler's getInputMap is not called; the handler is still used later for the message
            // and headers.
            if(MapperUtility.isMapperInServiceInput(service))
            {
                inputMap = MapperUtility.prepareInputMap(service,request,this);
            }
            else
            {
                inputMap = wsinput.getInputMap(request, configMap,service, endpointUrlStr);
            }
			
			/* Check if service is cachable */
            boolean cacheResults = service.isCachable();
            Object resultFromCache = null;
            // The lookup happens only for cachable services. The assignment inside the condition
            // keeps the hit for the branches below.
            if (cacheResults && (resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputMap)) != null) {
                // On a pass-through hit, the cached PassthroughResult is replayed onto the
                // response (chunked body, charset, status and headers), and the returned result
                // stays the empty Result created above.
                if (MiddlewareUtils.isRequestPassThrough(service)) {
                    if (resultFromCache instanceof PassthroughResult) {
                        PassthroughResult passthroughResult = (PassthroughResult) resultFromCache;
                        response.setAttribute("chunkedresults_json", passthroughResult.getChunkResultObject());
                        response.setCharsetEncoding(passthroughResult.getCharsetEncoding());
                        response.setStatusCode(passthroughResult.getStatusCode());
                        response.setHeaders(passthroughResult.getHeadersMap());
                    }
                } else {
                    // Cached entries hold the pre-mapper result, because insertion happens before
                    // the mapper is applied below. A hit therefore reapplies the mapper to the
                    // getCopy() of the cached Result.
                    result = MapperUtility.applyMapperOnResult(request, service, ((Result) resultFromCache).getCopy(), this);
                }
                LOGGER.debug("Fetched the result object from cache passing the cloned copy");
                return result.getCopy();
            }

            // This runs only at debug level. Values whose keys appear in the validation listener's
            // key list are masked.
            if (LOGGER.isDebugEnabled()) {
                StringBuilder buf = new StringBuilder();
                for (String key : inputMap.keySet()) {
                    if (MiddlewareValidationListener.getKeyList().contains(key)) {
                        buf.append(" " + key).append(" = ").append(MiddlewareUtils.maskString(String.valueOf(inputMap.get(key))));
                    } else {
                        buf.append(" " + key).append(" = ").append(inputMap.get(key));
                    }
                }
                LOGGER.debug("Inputmap:" + buf.toString());
                buf.delete(0, buf.length());
            }

            // Execute the Preprocessor and Check for the output returned
            boolean executeService = PreProcessUtils.execute(configMap, inputMap, request,
                    response, result);
			/* if executeService is returned as false, this indicates the preprocessor has already handled the events associated
			with the processor. So proceed to further execution */
            endpointUrlStr = ConnectorUtils.buildEndPointURL(endpointUrlStr, inputMap, configMap);
            // If the preprocessor returned false, execution still reaches this point and the URL
            // is built and logged, but the block below is skipped.
            LOGGER.debug("Endpoint URL :" + endpointUrlStr);
            // The custom URL provider runs only when cloud custom code is enabled, and after
            // buildEndPointURL, so it receives the URL already built from the input map.
            if (CloudUtils.isCustomCodeEnabled()) {
                endpointUrlStr = getEndPointURLFromCustomURLProvider(endpointUrlStr, service, configMap, request, inputMap);
                LOGGER.debug("Endpoint URL after URL Provider:" + endpointUrlStr);
            }
            // When false, there is no backend call, output parsing, post-processing, caching or
            // result mapping. The returned result is whatever the preprocessor wrote into it.
            if (executeService) {
                // Get the input message to be posted
                String message = wsinput.getMessage(request, inputMap, configMap, service);
                // The identity headers are added to the same map before it is stored as
                // REQUEST_HEADERS, so the attribute and the outgoing call share the headers.
                Map<String, String> headerMap = wsinput.getHeaders(request, configMap, service);
                // Add identity headers
                MiddlewareMBaasUtils.populateIdentityHeaders(request, headerMap);
                request.setAttribute("REQUEST_HEADERS", headerMap);
                // Only a copy is masked: each non-blank sensitive input value is replaced wherever
                // it occurs in the message text. For example, a sensitive value "abc" turns
                // "<p>abc</p>" into "<p>*****</p>". The unmasked message is still what gets
                // posted.
                if (null != message) {
                    String debugValue = message;
                    for (String token : MiddlewareValidationListener.getKeyList()) {
                        if (inputMap.get(token) != null && StringUtils.isNotBlank(String.valueOf(inputMap.get(token)))) {
                            String cseq = String.valueOf(inputMap.get(token));
                            debugValue = debugValue.replace(cseq, "*****");
                        }
                    }
                    LOGGER.debug("Request Message is " + debugValue);
                    DatasourcePayloadLogger.log("Datasource Payload request for Service : %s",service.getId());
                    DatasourcePayloadLogger.log("Datasource Payload request : %s",debugValue);
                    // The masked request is exposed as REQUEST_MSG only when the "logRequest"
                    // property is "true" or "yes", in any letter case.
                    String logReq = ConfigUtility.getProperty("logRequest");
                    if (logReq != null && (logReq.equalsIgnoreCase("true") || logReq.equalsIgnoreCase("yes"))) {
                        request.setAttribute("REQUEST_MSG", debugValue);
                    }
                }

                // Input values that are File objects are collected as uploads. They also stay in
                // inputMap, which later serves for caching and the exception handlers.
                List<File> filesToUpload = new ArrayList<>();
                for (String key : inputMap.keySet()) {
                    if (inputMap.get(key) instanceof File) {
                        filesToUpload.add((File) inputMap.get(key));
                    }
                }
                startTime = System.currentTimeMillis();
                // The provider is resolved just after startTime is taken, so loading a custom
                // provider counts toward the measured service time.
                DataProvider dataProvider = getDataProvider((String) configMap.get("dataprovider"));

                try
                {
                    // Post the Message to the Endpoint URL
                    dataProvider.execute(endpointUrlStr, request, response, message, headerMap, filesToUpload, (HashMap<String, Object>) configMap);
                }
                finally 
                {
                    // Because this is in a finally block, the service time is recorded and logged
                    // even when the data provider throws.
                    serviceTime = System.currentTimeMillis() - startTime;
                    LOGGER.debug("Setting the Service Time in milli sec");
                    MetricsUtils.updateServiceTimeToMetricsBean(request,serviceTime,"serviceTimeInMillis");
                    KonyAppFactory.getLogService().logService(request,"com.solvavo.middleware.connectors.BaseConnector", serviceTime + "");
                }
                // Parsing is timed separately from the backend call and stored under "prsdur".
                long parseStartTime = System.currentTimeMillis();
                wsoutput.processOutput(service, request, response, result);
                long parseTime = System.currentTimeMillis() - parseStartTime;
                MetricsUtils.updateServiceTimeToMetricsBean(request,parseTime,"prsdur");

                if (result != null) {
                    result = PostProcessUtils.execute(configMap, result, request,
                            response);
                    // A null or empty cache duration gives -1, and "300" gives 300. Non-numeric
                    // text throws NumberFormatException, which the generic handler below turns
                    // into error 9109.
                    int cacheduration = service.getCacheduration() != null && service.getCacheduration().length() != 0 ? Integer.parseInt(service.getCacheduration()) : -1;

                    if (cacheResults) {
                        // For pass-through services, the response state after post-processing
                        // (chunked body, charset, headers, status) is snapshotted into a
                        // PassthroughResult, matching what the cache-hit branch replays.
                        if (MiddlewareUtils.isRequestPassThrough(service)) {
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
                // The mapper runs after caching, so cached results stay unmapped, as the cache-hit
                // branch expects.
                result = MapperUtility.applyMapperOnResult(request,service,result,this);
            }
        } catch (ConnectorException e) {
            // calling post processor for the exception case
            AnnotationUtils.callPostProcessorOnException(request, response, configMap,result, inputMap, e);
            // mask the sensitive information and throw the exception
            MiddlewareUtils.maskTrace(e.getMessage(), e);
            // The error is rewrapped with a "<connector type> for <service id>" prefix. The
            // original error code, HTTP status and message are kept; a blank connector type falls
            // back to "BaseConnector ".
            String connectorType = StringUtils.isBlank(e.getConnectorType()) ? "BaseConnector " : e.getConnectorType();
            throw new ConnectorException(connectorType + " for " + serviceId, e.getErrorCode(), e.getHttpStatusCode(), e.getMessage(), e);
        } catch (Exception e) {
            // calling post processor for the exception case
            AnnotationUtils.callPostProcessorOnException(request, response, configMap, result,inputMap, e);
            // mask the sensitive information and throw the exception
            MiddlewareUtils.maskTrace("MW9109: Unable to execute for the given service " + serviceId + "while connecting to endpoint URL", e);
            // Any other exception becomes error 9109 naming the service, after the post processor
            // runs and the trace is masked.
            throw new ConnectorException("BaseConnector", "9109", "Unable to execute for the given service " + serviceId + "while connecting to endpoint URL", e);
        }
        LOGGER.debug("BaseConnector - END TIME before JSON Conversation(ms): "+System.currentTimeMillis());
        // Reached only on the non-cache path. With response pass-through on, the raw response
        // object is also exposed as the "passThruResults" request attribute.
        if (Boolean.parseBoolean(configMap.get("isResPassThru").toString())) {
            request.setAttribute("passThruResults", response);
        }

        return result;
    }

    /**
     * Loads the class named by the "urlprovider" config entry through the middleware class loader
     * manager. URLProvider is tested before URLProvider2, and only the URLProvider2 form also
     * receives the service, config and input map. A blank name or an object of neither type leaves
     * the URL unchanged.
     */
    private String getEndPointURLFromCustomURLProvider(String endPointURL, Service service, Map<String, Object> config, DataControllerRequest request, Map<String, Object> inputMap)
            throws ConnectorException {
        String urlProviderName = (String) config.get("urlprovider");
        long urlProStartTime = 0, urlProEndTime = 0;
        if (urlProviderName != null && urlProviderName.trim().length() > 0) {
            try {
                Object object = MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(urlProviderName);
                if (object != null && object instanceof URLProvider) {
                    urlProStartTime = System.currentTimeMillis();
                    URLProvider urlProvider = (URLProvider) object;
                    endPointURL = urlProvider.execute(endPointURL, request);
                    urlProEndTime = System.currentTimeMillis() - urlProStartTime;
                } else if (object != null && object instanceof URLProvider2) {
                    urlProStartTime = System.currentTimeMillis();
                    URLProvider2 urlProvider2 = (URLProvider2) object;
                    endPointURL = urlProvider2.execute(endPointURL, service, config, request, inputMap);
                    urlProEndTime = System.currentTimeMillis() - urlProStartTime;
                }
                // This is recorded whenever a name was configured, so an object of neither type
                // records a duration of 0.
                MetricsUtils.updateServiceTimeToMetricsBean(request, urlProEndTime, "urlProviderDur");
                LOGGER.debug("custom url provider process time " + urlProEndTime + " Millisecs");
            } catch (MiddlewareException e) {
                LOGGER.error("Exception while creating object for custom class " + urlProviderName, e);
                throw new ConnectorException("CustomProvider", "8018", "Error while loading the given custom class " + urlProviderName);
            }
        }

        return endPointURL;
    }

    /**
     * A custom provider is used only when custom code is enabled and the name is non-blank. Any
     * load or cast failure becomes error 8018; otherwise the shared default provider is returned.
     */
    private DataProvider getDataProvider(String dataProviderClazz) throws ConnectorException {
        if (CloudUtils.isCustomCodeEnabled() && dataProviderClazz != null && dataProviderClazz.trim().length() > 0) {
            try {
                Object object = MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(dataProviderClazz);
                return (DataProvider)object;
            } catch (Exception e) {
                LOGGER.error("Exception while creating object for custom class " + dataProviderClazz, e);
                throw new ConnectorException("CustomProvider", "8018", "Error while loading the given custom class " + dataProviderClazz);
            }
        }
        return defaultDataProvider;
    }

    /**
     * The argument is the raw "isReqPassThru" config value; the false case delegates to the
     * subclass's abstract handler factory.
     */
    private IServiceInputHandler getInputHandler(Object object) {

        boolean isReqThruProxy = Boolean.parseBoolean(object.toString());
        if (isReqThruProxy == false) {
            return getInputHandler();
        }
        return new MWPassThroughInputHandler();
    }

    private IServiceOutputHandler getOutputHandler(Object object) {

        boolean isResThruProxy = Boolean.parseBoolean(object.toString());
        if (isResThruProxy == false) {
            return getOutputHandler();
        }
        return new MWPassThroughOutputHandler();
    }

    /**
     * Subclasses supply the protocol-specific handlers used when pass-through is off. They are
     * called once per execute, so each call may return a new instance.
     */
    protected abstract IServiceInputHandler getInputHandler();

    protected abstract IServiceOutputHandler getOutputHandler();



    /**
     * Intentionally does nothing; this connector keeps no reference to a calling processor.
     */
    @Override
    public void setCallingProcessor(Processor processor) {

    }

    /**
     * Observers are attached to the static default provider, so a registration on any connector
     * instance applies to all of them.
     */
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

}

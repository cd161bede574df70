/*
 * Runs one service call for a connector: it reads the service configuration, checks throttling,
 * builds the input map, tries the result cache, runs pre-processors, resolves the endpoint URL,
 * calls a DataProvider, parses the response and then applies post-processors and the mapper.
 * Subclasses supply only the non-pass-through input and output handlers, while the pass-through
 * handlers are chosen here from configuration flags. Optional custom URL providers and data
 * providers are loaded by class name through the middleware class loader, and a failure in either
 * falls back to the built-in behaviour. Failures during the call are routed to the exception
 * post-processor and rethrown as ConnectorException. The class also keeps a list of observers that
 * are notified of adapter events.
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
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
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

/**
 * Holds no per-call state apart from the observer list, so a single connector instance can serve
 * many execute calls.
 */
public abstract class BaseConnector implements Connector, DataAdapterEventNotifier {
    
	 private static final Logger LOGGER = Logger.getLogger(BaseConnector.class);
	 /**
	  * One shared instance is used by every connector and every call whenever no custom data
	  * provider applies.
	  */
	 private static final DefaultDataProvider defaultDataProvider = new DefaultDataProvider();
	 /**
	  * This configuration key is the one setting every connector needs; if it is blank, execute
	  * fails before any input is built.
	  */
	 protected final static String ENDPOINTURL = "endpointUrl";
	 protected final static String REQUEST_CONST = "request";
	 /**
	  * Filled by register and read by notify, in the order the observers were added.
	  */
	 private final List<DataAdapterEventObserver> observers = new ArrayList<DataAdapterEventObserver>();

    /**
     * Works on a single configMap throughout the call, so values written into it part-way, such as
     * the forced POST method, are seen by every later step that receives the map.
     */
    @Override
    public Result execute(Service service, DataControllerRequest request,
            DataControllerResponse response)
        throws ConnectorInitializationException, ConnectorException {
    	
    	LOGGER.debug("BaseConnector - START TIME (ms): "+System.currentTimeMillis());

        Result result = new Result();

        HashMap<String, String> configMap = MiddlewareUtils.populateConfigMap(service);
        Map<String, String> config = ThrottleUtil.getConfigParams(configMap);
        // Runs before the try block, so an exception thrown here reaches the caller without being
        // rewrapped and without the exception post-processor being called.
        Throttle.checkThrottled(service, request, config);
        String serviceId = service.getId();
        String endpointUrlStr = configMap.get(ENDPOINTURL);
        // Mandatory parameters for all connectors, check for non-existence.
        if (StringUtils.isBlank(endpointUrlStr)) {
            LOGGER.error("Connector configuration problem. Mandatory parameters are missing");
            // Thrown outside the try block, so the caller receives code 9106 rather than the
            // generic 9109 wrapper.
            throw new ConnectorInitializationException("9106",
                    "Connector Configuration Problem. " + ENDPOINTURL + " is null for service "
                            + serviceId);
        }
        // Both flags must be present in configMap, because the helpers call toString on them; only
        // a value equal to true, ignoring case, selects a pass-through handler.
        IServiceInputHandler wsinput = getInputHandler(configMap.get("isReqPassThru"));
        IServiceOutputHandler wsoutput = getOutputHandler(configMap.get("isResPassThru"));

        // These stay null unless the data provider is actually called.
        Long serviceTime = null;// time taken by the service to process
        Long startTime = null;
        // Declared before the try block so that both catch blocks can pass it to the exception
        // post-processor; it is still empty if the failure happens before it is built.
        Map<String, Object> inputMap = new HashMap<String, Object>();
        try {
            boolean executeService = false;

            String httpMethod = configMap.get("http.method");
            // A pass-through request to a SOAP service type is always sent as POST, and the method
            // is written back into configMap so the input handler and data provider see POST
            // whatever was configured.
            if (MiddlewareUtils.isRequestPassThrough(service) && MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.soapserviceConnector.toString()
                    .equalsIgnoreCase(service.getServiceType())) {

                httpMethod = MWConstants.HTTP_METHODS.POST.name();
                configMap.put("http.method", httpMethod);
            }
            //Appending file message for put
            if (MWConstants.HTTP_METHODS.PUT.equals(httpMethod)) {
                String fileMessage = "";
                ArrayList<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
                if (tempParams.size() > 0) {
                    TemplateParam param = tempParams.get(0);
                    fileMessage = param.getValue();
                }
                if (StringUtils.isNotBlank(fileMessage)) {
                    endpointUrlStr = endpointUrlStr+"?"+fileMessage;
                }
            }
            //Prepare the inputMap using custom Mapper
            if (MapperUtility.isMapperInServiceInput(service)) {
                inputMap = MapperUtility.prepareInputMap(service, request, this);
            } else { //Prepare the inputMap as usual
                inputMap = wsinput.getInputMap(request, configMap, service, endpointUrlStr);
            }
            ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
            boolean cacheResults = service.isCachable();
            ResultCache rcache = null;

            // Check if the result is present in cache
            if (cacheResults) {
                rcache = ResultCacheImpl.getInstance();
                if (rcache != null) {
                    // The key joins the app id, the service id and the hash code of the input map
                    // with hyphens; for example, app a1, service getUser and hash 12345 give
                    // "a1-getUser-12345".
                    Object cachedObject = rcache.retrieveFromCache(prepareResultCacheKey(serviceMetadata.getAppId(), serviceId, inputMap.hashCode()));
                    if (cachedObject != null) {
                        // cached result found, hand out a copy of it
                        result = (Result)cachedObject;
                        LOGGER.debug("Fetched the result object from cache passing the cloned copy");
                        // A cache hit returns straight away, so pre-processors, URL building, the
                        // data provider, post-processors, the mapper and the passThruResults
                        // attribute are all skipped.
                        return result.getCopy();
                    }
                }
            }
            // Values whose keys appear in the validation listener's key list are masked before
            // logging; other values are logged as they are.
            if (LOGGER.isDebugEnabled()) {
                StringBuilder buf = new StringBuilder();
                for (String key : inputMap.keySet()) {
                    if (MiddlewareValidationListener.getKeyList()
                            .contains(key)) {
                        buf.append(" " + key)
                                .append(" = ")
                                .append(
                                        MiddlewareUtils
                                                .maskString(String
                                                        .valueOf(inputMap
                                                                .get(key))));

                    } else {
                        buf.append(" " + key)
                                .append(" = ")
                                .append(inputMap.get(key));
                    }
                }
                LOGGER.debug("Inputmap:" + buf.toString());
                buf.delete(0, buf.length());
            }

            // Now comes pre process job
            executeService = PreProcessUtils.execute(configMap, inputMap, request, response,
                result);

            // Called after pre-processing, so it sees the input map and config as the
            // pre-processors left them.
            endpointUrlStr = ConnectorUtils.buildEndPointURL(endpointUrlStr, request, inputMap, configMap);

            LOGGER.debug("Endpoint URL :" + endpointUrlStr);

            // The URL provider named in the config is consulted only when custom code is enabled;
            // otherwise the URL built above is used.
            if (CloudUtils.isCustomeCodeEnabled()) {
                endpointUrlStr = getURL(endpointUrlStr, service, configMap, request, inputMap);
                LOGGER.debug("Endpoint URL after URL Provider:" + endpointUrlStr);
            }
            // When pre-processing returns false, no request is sent and execute returns the result
            // the pre-processors filled in, without output parsing, post-processing, caching or
            // the mapper.
            if (executeService) {
                String message = wsinput.getMessage(request, inputMap, configMap, service);
                Map<String, String> headerMap = wsinput.getHeaders(request, configMap, service);
                // The headers are kept on the request so that later steps can read them.
                request.setAttribute("REQUEST_HEADERS", headerMap);
                if (message != null) {
                    String debugValue = message;
                    // Each sensitive input value is replaced with asterisks wherever it occurs in
                    // the message; for example, a password value abc inside a message such as
                    // pwd=abc is logged as pwd=*****.
                    for (String token : MiddlewareValidationListener.getKeyList()) {
                        if (inputMap.get(token) != null) {
                            String cseq = String.valueOf(inputMap.get(token));
                            debugValue = debugValue.replace(cseq, "*****");
                        }
                    }
                    LOGGER.debug("Request Message is " + debugValue);
                    // datasource payload logging
                    DatasourcePayloadLogger.log("Datasource Payload request for Service : %s", service.getId());
                    DatasourcePayloadLogger.log("Datasource Payload request : %s", debugValue);

                    String logReq = ConfigUtility.getProperty("logRequest");
                    // Only the masked text is stored, and only when the logRequest property is
                    // true or yes, ignoring case.
                    if (logReq != null && (logReq.equalsIgnoreCase("true") || logReq.equalsIgnoreCase("yes"))) {
                        request.setAttribute("REQUEST_MSG", debugValue);
                    }
                }
                List<File> filesToUpload = new ArrayList<File>();
                // Any input value that is a File is sent as an upload, whatever its key.
                for (String key : inputMap.keySet()) {
                    if (inputMap.get(key) instanceof File) {
                        filesToUpload.add((File)inputMap.get(key));
                    }
                }
                startTime = System.currentTimeMillis();
                DataProvider dataProvider = getDataProvider(configMap);
                try {
                    dataProvider.execute(endpointUrlStr, request, response, message, headerMap,
                        filesToUpload, configMap);
                } finally {
                    // Placed in a finally block, so the service time is recorded and logged even
                    // when the data provider throws; the exception then goes on to the catch
                    // blocks below.
                    serviceTime = System.currentTimeMillis() - startTime;
                    LOGGER.debug("Setting the Service Time in milli sec");
                    MiddlewareUtils.updateServiceTimeToRequest(request, serviceTime,
                        service.getId());
                    KonyAppFactory.getLogService().logService(request, BaseConnector.class.getName(), serviceTime + "");
                }

                long parseStartTime = System.currentTimeMillis();
                // The output handler fills the result in place from the response, and the time
                // spent is stored under the prsdur key.
                wsoutput.processOutput(service, request,
                    response, result);
                long parseTime = System.currentTimeMillis() - parseStartTime;
                MiddlewareUtils.setDuration(request, parseTime, "prsdur");

                if (result != null) {
                    // Post-processors may return a different Result object, and it is that object
                    // which gets cached and passed to the mapper.
                    result = PostProcessUtils.execute(configMap, result, request, response);
                    // Update the result in the cache
                    int cacheduration =
                            service.getCacheduration() != null
                                    && service.getCacheduration().length() != 0
                                            ? Integer.parseInt(service.getCacheduration())
                                            : -1;
                    // A blank or missing cache duration becomes -1 and a value such as 300 becomes
                    // 300; text that is not a number throws NumberFormatException, which the
                    // generic catch below turns into error 9109.
                    if (cacheResults && rcache != null) {
                        rcache.insertIntoCache(prepareResultCacheKey(serviceMetadata.getAppId(),
                            serviceId, inputMap.hashCode()), result, cacheduration);
                    }
                }
                // Runs after the cache insert, so the cached entry holds the post-processed result
                // from before mapping.
                result = MapperUtility.applyMapperOnResult(request, service, result, this);
            }

        } catch (ConnectorException ex) {
            // The exception post-processor receives the result and input map as they stood when
            // the failure occurred.
            AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            // When the exception carries no connector type, the new message starts with
            // "BaseConnector " followed by " for " and the id, so service s1 gives "BaseConnector
            // for s1"; the code, HTTP status and root cause are kept.
            String connectorType = StringUtils.isBlank(ex.getConnectorType()) ? "BaseConnector " : ex.getConnectorType();
            throw new ConnectorException(connectorType + " for " + serviceId,
                ex.getErrorCode(), ex.getHttpStatusCode(), ex.getMessage(), ex.getRootException());
        } catch (Exception ex) {
            AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputMap, ex);
            MiddlewareUtils.maskTrace("MW9109: Unable to execute for the given service " + serviceId
                + "while connecting to endpoint URL", ex);
            // Every other exception, including ones thrown by the data provider or by the cache
            // duration parse, is wrapped with code 9109 and the service id.
            throw new ConnectorException("BaseConnector", "9109",
                "Unable to execute for the given service " + serviceId
                        + "while connecting to endpoint URL", ex);
        }

        LOGGER.debug("BaseConnector - END TIME before JSON Conversation(ms): "+System.currentTimeMillis());
        
        // Reached only on the normal path, including the path where pre-processing skipped the
        // call; the flag is read again with toString, so it must be present.
        if (Boolean.parseBoolean(configMap.get("isResPassThru").toString())) {
            request.setAttribute("passThruResults", response);
        }
        return result;
    }

    /**
     * Builds the same hyphen-joined key for the cache lookup and the cache insert; equal inputs
     * give equal keys only when their input maps have the same hash code.
     */
    private String prepareResultCacheKey(String appId, String serviceId, int inputMapHashCode) {

        return new StringBuffer(appId).append("-").append(serviceId).append("-")
                .append(inputMapHashCode).toString();
    }

    /**
     * Returns the URL unchanged when no provider is named, when the named class is neither
     * provider type, or when loading or running the provider throws, because the exception is
     * logged and swallowed.
     */
    @SuppressWarnings("rawtypes")
    private String getURL(String url, Service service, Map config, DataControllerRequest request, Map inputMap) {
        String urlProviderName = (String)config.get("urlprovider");
        long urlProStartTime = 0;
        long urlProEndTime = 0;

        try {
            if (urlProviderName != null && urlProviderName.trim().length() > 0) {
                Object object = getInstance(urlProviderName);
                // URLProvider is checked first, so a class that implements both interfaces is
                // called through the two-argument form.
                if (object != null && object instanceof URLProvider) {
                    urlProStartTime = System.currentTimeMillis();
                    URLProvider urlProvider = (URLProvider)object;
                    url = urlProvider.execute(url, request);
                    urlProEndTime = System.currentTimeMillis() - urlProStartTime;
                } else if (object != null && object instanceof URLProvider2) {
                    urlProStartTime = System.currentTimeMillis();
                    URLProvider2 urlProvider2 = (URLProvider2)object;
                    url = urlProvider2.execute(url, service, config, request, inputMap);
                    urlProEndTime = System.currentTimeMillis() - urlProStartTime;
                }
                // Records zero when the object matched neither provider type, and is skipped
                // entirely when the provider throws.
                MiddlewareUtils.setDuration(request, urlProEndTime, "urlProviderDur");
                LOGGER.debug("custom url provider process time " + urlProEndTime + " Millisecs");
            }
        } catch (Exception ex) {
            //custom URLProvider may throw exception
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
        }
        return url;
    }

    /**
     * Falls back to the shared default when custom code is disabled, no class is named, the class
     * cannot be created, or the created object is not a DataProvider, since the ClassCastException
     * from the cast is caught below.
     */
    @SuppressWarnings("rawtypes")
    private DataProvider getDataProvider(Map config) {
        if (CloudUtils.isCustomeCodeEnabled()) {
            String dataProviderClazz = (String)config.get("dataprovider");
            try {
                if (dataProviderClazz != null && dataProviderClazz.trim().length() > 0) {
                    Object object = getInstance(dataProviderClazz);
                    if (object != null) {
                        return (DataProvider)object;
                    }
                }
            } catch (Exception ex) {
                // custom DataProvider may throw exception
                MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            }
        }
        return defaultDataProvider;
    }

    /**
     * Returns null after logging when the class loader throws MiddlewareException or
     * ClassCastException; any other exception propagates to the caller, and both callers catch it.
     */
    private static Object getInstance(String className) {
        Object object = null;
        try {
            object = MiddlewareClassloaderFactory.getClassLoader().getInstance(className);
        } catch (ClassCastException ex) {
            LOGGER.error("Cannot cast instance of" + className + " to URLProvider", ex);
        } catch (MiddlewareException e) {
            LOGGER.error("Exception while creating object for custom class " + className, e);
        }
        return object;
    }

    /**
     * Parses the flag with Boolean.parseBoolean, so only a value equal to true, ignoring case,
     * selects the pass-through handler, while false, yes or any other text uses the subclass
     * handler.
     */
    private IServiceInputHandler getInputHandler(Object object) {
        boolean isReqThruProxy = Boolean.parseBoolean(object.toString());
        if (!isReqThruProxy) {
            return getInputHandler();
        } else {
            return new MWPassThroughInputHandler();
        }
    }

    /**
     * Uses the same rule as the input flag: true, ignoring case, selects the pass-through output
     * handler, and any other value uses the subclass handler.
     */
    private IServiceOutputHandler getOutputHandler(Object object) {
        boolean isResThruProxy = Boolean.parseBoolean(object.toString());
        if (!isResThruProxy) {
            return getOutputHandler();
        } else {
            return new MWPassThroughOutputHandler();
        }
    }

    /**
     * Called on every execute whose request pass-through flag is not true, so an implementation
     * may return a new handler or a shared one.
     */
    protected abstract IServiceInputHandler getInputHandler();

    protected abstract IServiceOutputHandler getOutputHandler();

    /**
     * Ignores the processor; subclasses can override this to keep it.
     */
    @Override
    public void setCallingProcessor(Processor processor) {
    }
    
    /**
     * Appends without checking for duplicates, so an observer registered twice is notified twice
     * for each event.
     */
    @Override
	public void register(DataAdapterEventObserver observer) {
		observers.add(observer);

	}
    
	/**
	 * Catches and logs each observer's exception, so one failing observer does not stop the others
	 * from receiving the event.
	 */
	@Override
	public void notify(DataAdapterEvent event) {
		for (DataAdapterEventObserver observer: observers) {
			try {
				observer.onEvent(event);
			} catch (Exception e) {
				LOGGER.error("Exception thrown by observer in notify", e);
			}
		}
	}

}

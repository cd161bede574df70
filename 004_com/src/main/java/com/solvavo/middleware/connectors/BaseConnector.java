/*
 * Abstract connector base that runs one backend service call and leaves two handler factories to
 * subclasses. executeCore takes the endpoint URL from a request attribute or the config, builds
 * the input map with the mapper or the input handler, and returns a mapped copy of a cached result
 * when there is one. Otherwise it logs masked input and runs pre-processors, which decide whether
 * the call happens. It then expands the URL, lets an optional custom URL provider rewrite it, has
 * a data provider execute the call and has the output handler parse the response. Post-processors,
 * caching and the output mapper follow, in that order. prepareConfigMap adds stub and rules
 * templates found by an asset name built from app id, version and service id.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mapper.exception.MapperException;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetType;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.common.URLProvider2;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.MWPassThroughInputHandler;
import com.solvavo.middleware.connectors.io.MWPassThroughOutputHandler;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.PassthroughResult;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataprovider.DefaultDataProvider;
import com.solvavo.middleware.dataprovider.stub.StubDataProvider;
import com.solvavo.middleware.dataprovider.stub.StubUtils;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.common.HttpMethods;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.temenos.tracer.TemnSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseConnector extends AbstractConnector {
	private static final Logger LOGGER = Logger.getLogger(BaseConnector.class);
    /**
     * Joins the asset name parts and replaces the dots of the version, so app id app, version 1.0
     * and service svc give app_1_0_svc.
     */
    private static final String NAME_SEPARATOR = "_";

    @Override
    protected Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap,
			Map<String, Object> inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
			throws ConnectorException {
    	
    	// The span is stopped by hand before the normal return and before the mapper-error throws;
    	// other exceptions leave this method without reaching those stops.
    	Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeCore");

		// endpoint url will be read from request ..
		// if present and no empty
		// else use configMap for endpoint url
		String endpointUrlStr = (String) request.getAttribute("endpointUrl");
		// A blank request attribute (null, empty or whitespace) falls back to the configured
		// endpointUrl.
		if (StringUtils.isBlank(endpointUrlStr)) {
		    endpointUrlStr = (String) configMap.get("endpointUrl");
		}

		// This check runs before placeholder expansion and the URL provider, so neither of them
		// ever receives a blank URL.
		validateEndPointUrl(service, endpointUrlStr);

		// Request and response pass-through are decided separately, so a service can use a
		// pass-through handler on one side and the subclass handler on the other.
		IServiceInputHandler wsinput = getInputHandler(ServiceUtils.isRequestPassThrough(service));
		IServiceOutputHandler wsoutput = getOutputHandler(ServiceUtils.isResponsePassThrough(service));

		// When the service input defines a mapper, the mapper builds the input map and the input
		// handler is not asked for one; a MapperException is rethrown as CONNECTOR_MAPPER_ERROR.
		if (MapperUtility.isMapperInServiceInput(service)) {
			try {
			inputMap.putAll(MapperUtility.prepareInputMap(service, request, this));
			} catch (MapperException ex) {
				Tracer.stopSpan(span);
					throw new ConnectorException(service.getServiceType(), ex,
					Opstatus.CONNECTOR_MAPPER_ERROR, service.getId(), ex.getMessage());
			}
		} else {
			// putAll adds to the map the caller passed in, overwriting any keys it already held.
			inputMap.putAll(wsinput.getInputMap(request, configMap, service, endpointUrlStr));
		}

		// The cache key depends on the input map, so this lookup must come after the input map is
		// fully built.
		Object resultFromCache = CacheUtils.getResultFromCache(request, response, serviceMetadata, inputMap, null);
		if (resultFromCache != null) {
	
			// The branch follows request pass-through, the same test addResultToCache uses when
			// storing, so the cached object has the type this read expects.
			if (ServiceUtils.isRequestPassThrough(service)) {
			if (resultFromCache instanceof PassthroughResult) {
				PassthroughResult passthroughResult = (PassthroughResult) resultFromCache;
				response.setAttribute("chunkedresults_json", passthroughResult.getChunkResultObject());
				response.setCharsetEncoding(passthroughResult.getCharsetEncoding());
				response.setStatusCode(passthroughResult.getStatusCode());
				response.setHeaders(passthroughResult.getHeadersMap());
			}
			} else {
			// On the non pass-through path the cached object replaces the result passed in; an
			// object that is not a Result would fail this cast.
			result = (Result) resultFromCache;
			}
	
			LOGGER.D().debugLog(Logger.T, "Fetched the result object from cache passing the cloned copy");
			Tracer.stopSpan(span);
			// A copy is returned so callers cannot alter the cached instance. The cache holds the
			// unmapped result, so the mapper is applied to the copy as on a backend call.
			try {
			return MapperUtility.applyMapperOnResult(request, service, result.getCopy(), this);
			} catch (MapperException ex) {
					throw new ConnectorException(service.getServiceType(), ex,
					Opstatus.CONNECTOR_MAPPER_ERROR, service.getId(), ex.getMessage());
			}
		}

		// Debug-only dump of the input map; values whose keys are in the validation listener key
		// list are masked, and all others are printed as they are.
		if (LOGGER.D().isDebugEnabled()) {
		    StringBuilder buf = new StringBuilder();
	
		    for (String key : inputMap.keySet()) {
				if (MiddlewareValidationListener.getKeyList().contains(key)) {
					buf.append(" " + key).append(" = ").append(
								MaskUtils.maskString(new String[] { String.valueOf(inputMap.get(key)) }));
				} else {
					buf.append(" " + key).append(" = ").append(inputMap.get(key));
				}
		    }
		    LOGGER.D().debugLog(Logger.T, "Inputmap:{}" , new Object[] { buf.toString() });
			buf.delete(0, buf.length());
		}
	
		// run pre-processors; they decide whether the backend call happens
		AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);
		// A false return from the pre-processors skips the backend call, post-processing, caching
		// and the output mapper; the URL is still built below and the result goes back as it is.
		boolean executeService = PreProcessUtils.execute(service, configMap, inputMap, request, response, result,
			appVersion, this);
	
		// build endpoint URL using its placeholders and the input map
		endpointUrlStr = ConnectorUtils.buildEndPointURL(endpointUrlStr, inputMap, configMap);
		LOGGER.D().debugLog(Logger.T, "Endpoint URL :{}", new Object[] { endpointUrlStr });

		// Custom URL Provider 
		endpointUrlStr = getEndPointURLFromCustomURLProvider(endpointUrlStr, service, configMap, request, inputMap);
		LOGGER.D().debugLog(Logger.T,"Endpoint URL after URL Provider:{}", new Object[] { endpointUrlStr });
			    
		// Everything in this block depends on the pre-processor decision above.
		if (executeService) {
			
		    // The message may be null, which the logging condition below allows for.
		    String message = wsinput.getMessage(request, inputMap, configMap, service);
		    // This same header map receives the identity headers and is then both exposed as
		    // REQUEST_HEADERS and passed to the data provider.
		    Map<String, String> headerMap = wsinput.getHeaders(request, configMap, service);

		    //<START> add identity context specific data to headers.
		    IdentityUtils.populateIdentityHeaders(request, headerMap);
		    //<END> add identity context specific data to headers.
	
		    request.setAttribute("REQUEST_HEADERS", headerMap);
	
		    // The masked copy is built only when debug or payload logging is on, so REQUEST_MSG is
		    // set only in that case and only when LOG_REQUEST is also enabled.
		    if (message != null && (LOGGER.D().isDebugEnabled() || DatasourcePayloadLogger.isEnabled())) {
	
		    	String debugValue = maskParam(wsinput, inputMap, message);
	    
		    	LOGGER.D().debugLog(Logger.T, "Request Message is {}", new Object[] {debugValue});
				DatasourcePayloadLogger.log("Datasource Payload request for Service : %s", service.getId());
				DatasourcePayloadLogger.log("Datasource Payload request : %s", debugValue);
				boolean logReq = ServerProperties.LOG_REQUEST.getFromConfig();
				if (logReq) {
		    		request.setAttribute("REQUEST_MSG", debugValue);
				}
		    }
	
		    // Any File value in the input map is uploaded whatever its key; the order follows the
		    // input map's key iteration.
		    List<File> filesToUpload = new ArrayList<>();
	
		    // collect every File value of the input map for upload
		    for (String key : inputMap.keySet()) {
				if (inputMap.get(key) instanceof File) {
					filesToUpload.add((File) inputMap.get(key));
				}
		    }
	
		    //Create a timer context for measuring the time taken to execute the service (DS latency)
			try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
				// The data provider is created inside the timer, so loading a custom provider
				// class counts toward the backend request time.
				DataProvider dataProvider = getDataProvider(service, configMap, request, inputMap, result);
				dataProvider.execute(endpointUrlStr, request, response, message, headerMap, filesToUpload, configMap);
		    }
		    // MEASURE PARSING DUR
			try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(request, FabricTimerCategory.PARSING, "prsdur")) {
		    	// Parsing is timed on its own; the output handler fills the response and the
		    	// result object given here.
		    	wsoutput.processOutput(service , request, response, result);
			}
		    // Post-processors may return a different result, and that result is what gets cached.
		    if (result != null) {
			result = PostProcessUtils.execute(service, configMap, inputMap, result, request, response, appVersion,
				this);
	
			// Caching happens before the output mapper, so the cache holds the unmapped result and
			// the cache-hit path above maps its copy again.
			if (service.isCachable()) {
			    addResultToCache(service, serviceMetadata, inputMap, request, response, result);
			}
		    }
			try {
			// The output mapper runs last; a MapperException stops the span and is rethrown as
			// CONNECTOR_MAPPER_ERROR.
			result = MapperUtility.applyMapperOnResult(request, service, result, this);
			} catch (MapperException ex) {
				Tracer.stopSpan(span);
					throw new ConnectorException(service.getServiceType(), ex,
					Opstatus.CONNECTOR_MAPPER_ERROR, service.getId(), ex.getMessage());
			}
		}

		// The config map must hold isResPassThru; when its string form is true in any letter case,
		// the response is stored under passThruResults. This also happens when pre-processors
		// skipped the call, but not on a cache hit.
		if (Boolean.parseBoolean(configMap.get("isResPassThru").toString())) {
		    request.setAttribute("passThruResults", response);
		}
		
		Tracer.stopSpan(span);

		return result;
    }

    /**
     * For request pass-through the cache stores a PassthroughResult with the response body
     * attribute, charset, headers and status, because the body lives on the response rather than
     * in the result.
     */
    protected void addResultToCache(Service service, ServiceMetadata serviceMetadata, Map<String, Object> inputMap,
	    DataControllerRequest request, DataControllerResponse response, Result result) {
	if (ServiceUtils.isRequestPassThrough(service)) {
	    PassthroughResult passthroughResult = new PassthroughResult();
	    Object chunkResultsObject = response.getAttribute("chunkedresults_json");
	    passthroughResult.setCharsetEncoding(response.getCharsetEncoding());
	    passthroughResult.setChunkResultObject(chunkResultsObject);
	    passthroughResult.setHeadersMap(response.getHeaders());
	    passthroughResult.setStatusCode(response.getStatusCode());
	    CacheUtils.insertResultsIntoCache(request, response, serviceMetadata, inputMap, passthroughResult, null);
	} else {
	    CacheUtils.insertResultsIntoCache(request, response, serviceMetadata, inputMap, result, null);
	}
    }

    /**
     * Fails with CONNECTOR_INITIALIZATION_ENDPOINT_URL_NULL for null, empty or whitespace-only
     * URLs.
     */
    protected void validateEndPointUrl(Service service, final String endpointUrlStr) throws ConnectorException {
	if (StringUtils.isBlank(endpointUrlStr)) {
	    throw new ConnectorException(service.getServiceType(),
		    Opstatus.CONNECTOR_INITIALIZATION_ENDPOINT_URL_NULL, service.getId());
	}
    }

    protected DataProvider getDataProvider(Service service, Map<String, Object> configMap,
	    DataControllerRequest request, Map<String, Object> inputMap, Result result) throws ConnectorException {
	String dataProviderClazz = (String) configMap.get("dataprovider");
	/* in configMap there will be data provider class name...
	 * If present in configMap and not null or empty 
	 *   create the object for the data provider class name
	 * else if stub data provider is enabled
	 *   return a stub data provider
	 * else 
	 *   return the Default Data Provider object
	 * */
	if (StringUtils.isNotBlank(dataProviderClazz)) {
	    // A custom provider class is loaded from the service's own jar module; an instance that is
	    // not a DataProvider fails at the cast.
	    String jarModule =ServiceUtils.getJarModuleNameFromService(service);
	    return (DataProvider) ClassLoaderUtils.getCustomClassInstance(service.getId(), jarModule, dataProviderClazz);
	}
	
	if (isStubDataProviderEnabled(request, configMap)) {
	    LOGGER.W().warnLog(Logger.T,"INFO - Creating stub data provider for service: {}",
			    new Object[] { service.getId() });
	    return new StubDataProvider(this, inputMap, service);
	}
	
	//.. default logic
	return new DefaultDataProvider(this);
    }

    /**
     * Used only when the request is not pass-through; pass-through requests get
     * MWPassThroughInputHandler instead.
     */
    protected abstract IServiceInputHandler getInputHandler();

    /**
     * Used only when the response is not pass-through.
     */
    protected abstract IServiceOutputHandler getOutputHandler();

    @Override
    protected Map<String, Object> prepareConfigMap(Service service, ServiceMetadata serviceMetadata, DataControllerRequest request){
	Map<String, Object> configMap = super.prepareConfigMap(service, serviceMetadata, request);
	// For app id app, version 1.0 and service svc this is app_1_0_svc; the stub asset would then
	// be app_1_0_svc.stub.
	String baseAssetName = serviceMetadata.getAppId() + NAME_SEPARATOR
		+ StringUtils.replace(serviceMetadata.getVersion(), ".", NAME_SEPARATOR) + NAME_SEPARATOR
		+ serviceMetadata.getService().getId();

	// The stub template is looked up when either the stub data provider is enabled or the service
	// is itself a stub connector.
	if (isStubDataProviderEnabled(request, configMap) || isStubConnectorEnabled(serviceMetadata.getService().getServiceType())) {
	    populateAssetInConfigMap(serviceMetadata, configMap, ".stub", AssetType.STUB.getType(),
		    "stub.input.template", baseAssetName);
	}

		// Rules connectors read one rules template; all other types look for separate pre and post
		// rule assets such as app_1_0_svc_pre.rules and app_1_0_svc_post.rules.
		if (isRulesConnectorEnabled(serviceMetadata.getService().getServiceType())) {
			populateAssetInConfigMap(serviceMetadata, configMap, ".rules", AssetType.RULES.getType(),
					"rules.input.template", baseAssetName);
		} else {
			populateAssetInConfigMap(serviceMetadata, configMap, ".rules", AssetType.RULES.getType(),
					"preprocessorRules", baseAssetName + NAME_SEPARATOR + "pre");
			populateAssetInConfigMap(serviceMetadata, configMap, ".rules", AssetType.RULES.getType(),
					"postprocessorRules", baseAssetName + NAME_SEPARATOR + "post");
		}
	
	// SOAP services with request pass-through always use POST, overriding any http.method already
	// in the config.
	if (ServiceUtils.isRequestPassThrough(service)
			&& IdentityProvider.ConnectorType.soapserviceConnector.nameEquals(service.getServiceType())) {
    	configMap.put("http.method", HttpMethods.POST.name());
	}
	return configMap;
    }

    @Override
    protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata,
			Map<String, Object> configMap, DataControllerRequest request) {
        // Starts empty; executeCore fills it from the mapper or the input handler.
        return new HashMap<>();
    }

    /**
     * The config key is set only when the asset exists and is not blank; otherwise any value
     * already under that key is left alone.
     */
    protected void populateAssetInConfigMap(ServiceMetadata serviceMetadata, Map<String, Object> configMap,
	    String assetExtension, String assetType, String assetInputTemplateName, String baseAssetName) {
	String assetName = baseAssetName + assetExtension;
	// The asset content is read as a String template, so a non-String asset would fail this cast.
	String inputTemplate = (String) serviceMetadata.getAppMetadata().getAssetByName(assetType, assetName);
	if (StringUtils.isNotBlank(inputTemplate)) {
	    configMap.put(assetInputTemplateName, inputTemplate);
	}
    }

    private static boolean isStubDataProviderEnabled(DataControllerRequest request, Map<String, Object> configMap) {
    	return StubUtils.isStubDataProviderEnabled(request, configMap);
    }

    private static boolean isStubConnectorEnabled(String serviceType) {
		return IdentityProvider.ConnectorType.stubConnector.nameEquals(serviceType);
    }
    
    private static boolean isRulesConnectorEnabled(String serviceType) {
    	return IdentityProvider.ConnectorType.rulesConnector.nameEquals(serviceType);
        }
    private IServiceInputHandler getInputHandler(boolean isRequestPassThrough) {
		// The pass-through handlers are created fresh on each call; otherwise the subclass factory
		// decides.
		return isRequestPassThrough ? new MWPassThroughInputHandler() : getInputHandler();
    }

    private IServiceOutputHandler getOutputHandler(boolean isResponsePassThrough) {
		return isResponsePassThrough ? new MWPassThroughOutputHandler() : getOutputHandler();
    }

	/**
	 * Get endpoint URL from URL provider class if provided.<br>This interface is used for populating the endpoint URL before getting executed by Data provider 
	 * @return	The EndPoint URL provided by the user using URL provider interface
	 * @throws 	ConnectorException if the URL provider cannot be loaded
	 * @see 	URLProvider2
	 */
	private String getEndPointURLFromCustomURLProvider(String endPointURL, Service service, Map<String,Object> config, 
			DataControllerRequest request, Map<String, Object> inputMap) throws ConnectorException {
		// With no urlprovider configured, the URL is returned unchanged.
		String urlProviderName = (String)config.get("urlprovider");
		if(StringUtils.isNotBlank(urlProviderName)) {
				try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(request, FabricTimerCategory.URL_PROVIDER_PROCESSING, "urlProviderDur")) {
				String jarModule = ServiceUtils.getJarModuleNameFromService(service);
				// The provider is resolved from the service's jar module on every call, and the
				// timer covers both loading and executing it.
				URLProvider2 urlProvider = (URLProvider2) ClassLoaderUtils.getCustomClassInstance(service.getId(), jarModule, urlProviderName);
				endPointURL = urlProvider.execute(endPointURL, service, config, request, inputMap);
			}
		}
		return endPointURL;
	}

	/**
	 * Checks each sensitive key with a non-blank value in turn. Every raw occurrence in the
	 * message is replaced with *****; only if the raw value does not appear is the form produced
	 * by the handler's encode function replaced instead. Matching is plain substring replacement,
	 * so the same characters anywhere else in the message are masked too.
	 */
	protected String maskParam(IServiceInputHandler wsinput, Map<String, Object> inputMap, String debugValue) {
		for (String token : MiddlewareValidationListener.getKeyList()) {
			Object tokenValue = inputMap.get(token);
			if (tokenValue != null && StringUtils.isNotBlank(String.valueOf(tokenValue))) {
				String cseq = String.valueOf(tokenValue);
				if (debugValue.contains(cseq)) {
					debugValue = debugValue.replace(cseq, "*****");
				} else {
					String cseqEncoded = wsinput.getEncodeFunction().apply(cseq);
					debugValue = debugValue.replace(cseqEncoded, "*****");
				}
			}
		}
		return debugValue;
	}

}

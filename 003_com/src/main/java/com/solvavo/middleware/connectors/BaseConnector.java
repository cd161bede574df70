/*
 * Implements the request pipeline that AbstractConnector.execute drives through executeCore. It
 * resolves the endpoint URL and builds the input map through a mapper or the input handler. On a
 * cache hit it returns a copy of the cached result; otherwise it runs the preprocessor, finalises
 * the URL, calls the backend through a data provider, parses the output, runs the postprocessor,
 * then caches and maps the result. prepareConfigMap runs before this and adds stub and rules
 * templates found in app assets under a name built from app id, version and service id. Subclasses
 * supply only the non-pass-through input and output handlers.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mapper.exception.MapperException;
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
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This acts as base class for connectors.
 * </p>
 * 
 *
 */
public abstract class BaseConnector extends AbstractConnector {
	private static final Logger LOGGER = LogManager.getLogger(BaseConnector.class);

	/**
	 * Joins asset name parts and also replaces the dots in the version string.
	 */
	private static final String NAME_SEPARATOR = "_";

	@Override
	protected Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap,
			Map<String, Object> inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
			throws ConnectorException {

		// 1.An endpoint URL set on the request overrides the configured one

		String endpointUrlStr = (String) request.getAttribute("endpointUrl");
		// A blank request attribute (null, empty or whitespace) falls back to the configured URL;
		// validateEndPointUrl then fails if both are blank.
		if (StringUtils.isBlank(endpointUrlStr)) {
			endpointUrlStr = (String) configMap.get("endpointUrl");
		}

		// Check if endpointUrl is present
		validateEndPointUrl(service, endpointUrlStr);

		// 2.Get the input handler that builds the request sent to third party service
		IServiceInputHandler wsinput = getInputHandler(ServiceUtils.isRequestPassThrough(service));

		// 3.Get the output handler matching the response pass through setting
		IServiceOutputHandler wsoutput = getOutputHandler(ServiceUtils.isResponsePassThrough(service));

		// When the service input defines a mapper, its output is merged into inputMap and the
		// input handler's getInputMap is not called; mapper failures become
		// CONNECTOR_MAPPER_ERROR.
		if (MapperUtility.isMapperInServiceInput(service)) {
			try {
				inputMap.putAll(MapperUtility.prepareInputMap(service, request, this));
			} catch (MapperException ex) {
				throw new ConnectorException(service.getServiceType(), ex, Opstatus.CONNECTOR_MAPPER_ERROR,
						new Object[] { service.getId(), ex.getMessage() });
			}
		} else {
			// putAll keeps the entries from prepareInputMap, except keys the handler also returns,
			// which are overwritten.
			inputMap.putAll(wsinput.getInputMap(request, configMap, service, endpointUrlStr));
		}

		// check if output is already present in cache. If yes, fetch it instead
		// consuming from third party service
		Object resultFromCache = CacheUtils.getResultFromCache(request, response, serviceMetadata, inputMap, null);

		// The cache lookup uses inputMap, so it must follow input-map construction; on a hit the
		// preprocessor, backend call, postprocessor and result mapper are all skipped.
		if (resultFromCache != null) {
			if (ServiceUtils.isRequestPassThrough(service)) {
				// For request pass-through the cached PassthroughResult's body, charset, status
				// and headers are replayed onto the response; any other cached type leaves the
				// response untouched and the incoming result is returned.
				if (resultFromCache instanceof PassthroughResult) {
					// Setting the obtained results from cache into response object
					PassthroughResult passthroughResult = (PassthroughResult) resultFromCache;
					response.setAttribute("chunkedresults_json", passthroughResult.getChunkResultObject());
					response.setCharsetEncoding(passthroughResult.getCharsetEncoding());
					response.setStatusCode(passthroughResult.getStatusCode());
					response.setHeaders(passthroughResult.getHeadersMap());
				}
			} else {
				// Setting obtained result object into our new result instance
				result = (Result) resultFromCache;
			}
			LOGGER.debug("Fetched the result object from cache passing the cloned copy");
			// Returns getCopy() rather than the instance itself, which in the non-pass-through
			// case is the object read from the cache.
			return result.getCopy();
		}

		// print inputmap in debug level
		if (LOGGER.isDebugEnabled()) {
			// Builds one debug line of key = value pairs; values of keys in the validation
			// listener's key list go through MaskUtils instead of being printed raw.
			StringBuilder buf = new StringBuilder();
			Iterator<String> itr = inputMap.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				if (MiddlewareValidationListener.getKeyList().contains(key)) {
					buf.append(" " + key).append(" = ")
							.append(MaskUtils.maskString(new String[] { String.valueOf(inputMap.get(key)) }));
				} else {
					buf.append(" " + key).append(" = ").append(inputMap.get(key));
				}
			}

			LOGGER.debug("Inputmap:{}", buf.toString());
			buf.delete(0, buf.length());
		}

		// Read once and passed to both the preprocessor and the postprocessor.
		AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);
		// execute preprocessor
		boolean executeService = PreProcessUtils.execute(service, configMap, inputMap, request, response, result,
				appVersion, this);

		// 4.Prepare Endpoint URL
		endpointUrlStr = ConnectorUtils.buildEndPointURL(endpointUrlStr, inputMap, configMap);
		// buildEndPointURL runs after the preprocessor, so it sees inputMap and configMap as the
		// preprocessor left them.
		LOGGER.debug("Endpoint URL :{}", endpointUrlStr);

		// check if user has provided a customURL Provider and if so use
		// that as a final Endpoint URL
		endpointUrlStr = getEndPointURLFromCustomURLProvider(endpointUrlStr, service, configMap, request, inputMap);

		LOGGER.debug("Endpoint URL after URL Provider:{}", endpointUrlStr);
		/*
		 * check if preprocessor has given the green signal to continue with
		 * calling third party service
		 */
		if (executeService) {
			// Everything in this branch runs only when the preprocessor returned true; otherwise
			// the current result is returned with no backend call, postprocessing, caching or
			// mapping.
			String message = wsinput.getMessage(request, inputMap, configMap, service);

			Map<String, String> headerMap = wsinput.getHeaders(request, configMap, service);
			// Identity headers are added to the handler's headers, and the combined map is stored
			// on the request as REQUEST_HEADERS before the backend call.
			IdentityUtils.populateIdentityHeaders(request, headerMap);
			request.setAttribute("REQUEST_HEADERS", headerMap);
			// The masked message is built only when a debug log or the datasource payload logger
			// will use it, because maskParam scans every sensitive key.
			if (message != null && (LOGGER.isDebugEnabled() || DatasourcePayloadLogger.isEnabled())) {
				String debugValue = maskParam(wsinput, inputMap, message);

				LOGGER.debug("Request Message is {}", debugValue);
				DatasourcePayloadLogger.log("Datasource Payload request for Service : %s", service.getId());
				DatasourcePayloadLogger.log("Datasource Payload request : %s", debugValue);
				// If request logging is enabled in server properties
				// then store the masked message on the request.
				boolean logReq = (Boolean) ServerProperties.LOG_REQUEST.getFromConfig();
				// LOG_REQUEST is cast to Boolean and unboxed, so a null config value would throw
				// NullPointerException here.
				if (logReq) {
					request.setAttribute("REQUEST_MSG", debugValue);
				}
			}

			List<File> filesToUpload = new ArrayList<File>();

			// Every File value in inputMap, whatever its key, is collected and handed to the data
			// provider for upload.
			for (String key : inputMap.keySet()) {
				if (inputMap.get(key) instanceof File) {
					filesToUpload.add((File) inputMap.get(key));
				}
			}

			// consume from external resource
			try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(request,
					FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
				// The timer closes after both provider creation and execute, so
				// serviceTimeInMillis spans both.
				DataProvider dataProvider = getDataProvider(service, configMap, request, inputMap, result);
				dataProvider.execute(endpointUrlStr, request, response, message, headerMap, filesToUpload, configMap);
			}

			// process output
			try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(request, FabricTimerCategory.PARSING,
					"prsdur")) {
				// processOutput fills the same result object that is later postprocessed, cached
				// and mapped.
				wsoutput.processOutput(service, request, response, result);
			}

			if (result != null) {
				// check postprocessor
				result = PostProcessUtils.execute(service, configMap, inputMap, result, request, response, appVersion,
						this);
				// Caching happens after the postprocessor but before applyMapperOnResult, so the
				// cache-hit branch returns an unmapped result; the stored shape matches what that
				// branch reads back.
				if (service.isCachable()) {
					if (ServiceUtils.isRequestPassThrough(service)) {
						// Inserting the obtained results from response object into cache
						PassthroughResult passthroughResult = new PassthroughResult();
						Object chunkResultsObject = response.getAttribute("chunkedresults_json");

						passthroughResult.setCharsetEncoding(response.getCharsetEncoding());
						passthroughResult.setChunkResultObject(chunkResultsObject);
						passthroughResult.setHeadersMap(response.getHeaders());
						passthroughResult.setStatusCode(response.getStatusCode());
						CacheUtils.insertResultsIntoCache(request, response, serviceMetadata, inputMap,
								passthroughResult, null);
					} else {
						CacheUtils.insertResultsIntoCache(request, response, serviceMetadata, inputMap, result, null);
					}
				}
			}
			try {
				// Mapper errors here are wrapped the same way as during input mapping.
				result = MapperUtility.applyMapperOnResult(request, service, result, this);
			} catch (MapperException ex) {
				throw new ConnectorException(service.getServiceType(), ex, Opstatus.CONNECTOR_MAPPER_ERROR,
						new Object[] { service.getId(), ex.getMessage() });
			}
		}

		// isResPassThru must be present in configMap, since toString on a missing entry throws;
		// this runs whether or not the backend was called, but not on a cache hit.
		if (Boolean.parseBoolean(configMap.get("isResPassThru").toString())) {
			request.setAttribute("passThruResults", response);
		}
		return result;
	}

	/**
	 * @param service
	 * @throws ConnectorException
	 */
	protected void validateEndPointUrl(Service service, String endpointUrlStr) throws ConnectorException {
		// Blank covers null, empty and whitespace-only; the error carries the service id.
		if (StringUtils.isBlank(endpointUrlStr)) {
			throw new ConnectorException(service.getServiceType(),
					Opstatus.CONNECTOR_INITIALIZATION_ENDPOINT_URL_NULL, new Object[] { service.getId() });
		}
	}

	/*
	 * Uses the configured custom data provider class if any, otherwise the stub
	 * data provider when stubbing is enabled, otherwise the default one.
	 */
	protected DataProvider getDataProvider(Service service, Map<String, Object> configMap,
			DataControllerRequest request, Map<String, Object> inputMap, Result result) throws ConnectorException {
		// The custom class is loaded from the service's jar module and cast to DataProvider, so a
		// class of another type fails with ClassCastException.
		String dataProviderClazz = (String) configMap.get("dataprovider");
		if (StringUtils.isNotBlank(dataProviderClazz)) {
			String jarModule = ServiceUtils.getJarModuleNameFromService(service);
			return (DataProvider) ClassLoaderUtils.getCustomClassInstance(service.getId(), jarModule, dataProviderClazz);
		} else if (isStubDataProviderEnabled(request, configMap)) {
			LOGGER.warn("INFO - Creating stub data provider for service: {}", service.getId());
			return new StubDataProvider(this, inputMap, service);
		} else {
			return new DefaultDataProvider(this);
		}
	}

	/**
	 * To get input handler. Connector subclasses should override this method to
	 * return corresponding input handler instance.
	 * 
	 * @return instance of {@link IServiceInputHandler}
	 */
	protected abstract IServiceInputHandler getInputHandler();

	/**
	 * To get output handler. Connector subclasses should override this method
	 * to return corresponding output handler instance.
	 * 
	 * @return instance of {@link IServiceOutputHandler}
	 */
	protected abstract IServiceOutputHandler getOutputHandler();

	@Override
	protected Map<String, Object> prepareConfigMap(Service service, ServiceMetadata serviceMetadata,
			DataControllerRequest request) {
		// Starts from the base config map and only adds keys; a template key is set only when a
		// non-blank asset exists.
		Map<String, Object> configMap = super.prepareConfigMap(service, serviceMetadata, request);
		// Example: app id A, version 1.2, service S gives A_1_2_S, so the stub asset is
		// A_1_2_S.stub and the rules assets are A_1_2_S.rules or A_1_2_S_pre.rules and
		// A_1_2_S_post.rules.
		String baseAssetName = serviceMetadata.getAppId() + NAME_SEPARATOR
				+ StringUtils.replace(serviceMetadata.getVersion(), ".", NAME_SEPARATOR) + NAME_SEPARATOR
				+ serviceMetadata.getService().getId();
		// The stub template is loaded when stubbing is enabled for the request or when the service
		// itself is a stub connector.
		if (isStubDataProviderEnabled(request, configMap)
				|| isStubConnectorEnabled(serviceMetadata.getService().getServiceType())) {
			populateAssetInConfigMap(serviceMetadata, configMap, ".stub", AssetType.STUB.getType(),
					"stub.input.template", baseAssetName);
		}
		// A rules connector loads one rules template as its input; other service types look for
		// separate pre and post processor rules instead.
		if (isRulesConnectorEnabled(serviceMetadata.getService().getServiceType())) {
			populateAssetInConfigMap(serviceMetadata, configMap, ".rules", AssetType.RULES.getType(),
					"rules.input.template", baseAssetName);
		} else {
			populateAssetInConfigMap(serviceMetadata, configMap, ".rules", AssetType.RULES.getType(),
					"preprocessorRules", baseAssetName + NAME_SEPARATOR + "pre");
			populateAssetInConfigMap(serviceMetadata, configMap, ".rules", AssetType.RULES.getType(),
					"postprocessorRules", baseAssetName + NAME_SEPARATOR + "post");
		}
		// Passthrough for SOAP services defaults to the POST method.
		if (ServiceUtils.isRequestPassThrough(service) && IdentityProvider.ConnectorType.soapserviceConnector
				.nameEquals(service.getServiceType())) {
			// Overwrites any configured http.method.
			configMap.put("http.method", HttpMethods.POST.name());
		}
		return configMap;
	}

	@Override
	protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata,
			Map<String, Object> configMap, DataControllerRequest request) {
		// Returns an empty mutable map; executeCore fills it with putAll, so an override must also
		// return a mutable map.
		return new HashMap<>();
	}

	protected void populateAssetInConfigMap(ServiceMetadata serviceMetadata, Map<String, Object> configMap,
			String assetExtension, String assetType, String assetInputTemplateName, String baseAssetName) {
		String assetName = baseAssetName + assetExtension;
		// The asset is cast to String; a missing or blank asset leaves configMap unchanged, so any
		// existing value under the key stays.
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
		// Pass-through gets a new MW pass-through handler on each call; otherwise the subclass's
		// handler is used.
		return isRequestPassThrough ? new MWPassThroughInputHandler() : getInputHandler();
	}

	private IServiceOutputHandler getOutputHandler(boolean isResponsePassThrough) {
		return isResponsePassThrough ? new MWPassThroughOutputHandler() : getOutputHandler();
	}

	private String getEndPointURLFromCustomURLProvider(String endPointURL, Service service, Map<String, Object> config,
			DataControllerRequest request, Map<String, Object> inputMap) throws ConnectorException {
		// With no urlprovider configured the URL is returned unchanged; otherwise a URLProvider2
		// loaded from the service's jar module receives the built URL, config and input map, and
		// its return value becomes the final endpoint, timed under urlProviderDur.
		String urlProviderName = (String) config.get("urlprovider");
		if (StringUtils.isNotBlank(urlProviderName)) {
			try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(request,
					FabricTimerCategory.URL_PROVIDER_PROCESSING, "urlProviderDur")) {
				String jarModule = ServiceUtils.getJarModuleNameFromService(service);
				URLProvider2 urlProvider = (URLProvider2) ClassLoaderUtils.getCustomClassInstance(service.getId(),
						jarModule, urlProviderName);
				endPointURL = urlProvider.execute(endPointURL, service, config, request, inputMap);
			}
		}
		return endPointURL;
	}

	private String maskParam(IServiceInputHandler wsinput, Map<String, Object> inputMap, String debugValue) {
		// Replaces each occurrence of every sensitive key's value in the message with *****; when
		// the raw value does not appear, its form after the input handler's encode function is
		// replaced instead. Null or blank values are skipped.
		for (String token : MiddlewareValidationListener.getKeyList()) {
			Object tokenValue = inputMap.get(token);
			if (tokenValue != null && StringUtils.isNotBlank(String.valueOf(tokenValue))) {
				String cseq = String.valueOf(tokenValue);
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

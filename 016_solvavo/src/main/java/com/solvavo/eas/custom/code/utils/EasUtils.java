package com.solvavo.eas.custom.code.utils;

import com.google.gson.Gson;
import com.solvavo.eas.meta.json.modal.FabricApp;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.ServiceRequest;
import com.solvavo.middleware.api.ServiceRequestBuilder;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppRegistryException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Static helpers that build and invoke middleware service requests, mainly for the cachehandler
 * object.
 */
public class EasUtils {

	private static final int cacheExpiryDurationInMillis = 15 * 60 * 1000; // 15 minutes in milliseconds.
	private static final Logger LOGGER = LogManager.getLogger(EasUtils.class);

	/**
	 * Utility method to construct operation data from service manager
	 * 
	 * @param servicesManager
	 * @param operation
	 * @param objectId
	 * @return operationData
	 * @throws AppRegistryException
	 */

	public static OperationData buildOperationData(ServicesManager servicesManager, String operation, String objectId)
			throws AppRegistryException {
		// The service id and version come from the operation the current request is running in, so
		// the built call targets the same service.
		return buildOperationData(servicesManager, operation, objectId,
				servicesManager.getOperationData().getServiceId(), servicesManager.getOperationData().getVersion());

	}

	/**
	 * Utility method to construct operation data from serice manager
	 * 
	 * @param servicesManager
	 * @param operation
	 * @param objectId
	 * @param serviceId
	 * @param version
	 * @return operationData
	 * @throws AppRegistryException
	 */

	public static OperationData buildOperationData(ServicesManager servicesManager, String operation, String objectId,
			String serviceId, String version) throws AppRegistryException {
		OperationDataBuilder operationDataBuilder = servicesManager.getOperationDataBuilder();
		operationDataBuilder.withServiceId(serviceId);
		operationDataBuilder.withObjectId(objectId);
		operationDataBuilder.withOperationId(operation);
		operationDataBuilder.withVersion(version);
		return operationDataBuilder.build();
	}

	/**
	 * Utility method to fetch service request builder from operation data
	 * 
	 * @param servicesManager
	 * @param inputMap
	 * @param operationData
	 * @return serviceRequest
	 * @throws AppRegistryException
	 */

	public static ServiceRequest buildServiceRequestWithinputMap(ServicesManager servicesManager,
			Map<String, Object> inputMap, OperationData operationData) throws AppRegistryException {

		ServiceRequestBuilder requestBuilder = servicesManager.getRequestBuilder(operationData);
		requestBuilder.withInputs(inputMap);
		return requestBuilder.build();
	}

	/**
	 * This utility method is for to preform delete operation when invoked by upsert
	 * operation
	 * 
	 * 
	 * @param servicesManager
	 * @param filter
	 * @param objectId
	 * @param operationId
	 * @param properties
	 * @return responseAsJson
	 * @throws AppRegistryException
	 * @throws MiddlewareException
	 */

	public static String invokeDeleteOperationForUpsert(ServicesManager servicesManager, String filter,
			String objectId, String operationId, Map<String, Object> properties)
			throws AppRegistryException, MiddlewareException {
		OperationData operationData = buildOperationData(servicesManager, operationId, objectId);
		Map<String, Object> inputMap = new HashMap<String, Object>();
		// $filter is always put, even when null, whereas the generic invoke path leaves a null
		// filter out.
		inputMap.put("$filter", filter);
		if(properties!=null) {
			// Properties are added after $filter, so a "$filter" entry in properties overrides the
			// filter argument.
			inputMap.putAll(properties);
		}
		
		ServiceRequest serviceRequest = buildServiceRequestWithinputMap(servicesManager, inputMap, operationData);
		return serviceRequest.invokeServiceAndGetJson();
	}

	/**
	 * This utility method is to invoke the custom operation of the service. If the
	 * service is external service, use other invokeServiceAndGetJson method.
	 * 
	 * @param servicesManager
	 * @param filter
	 * @param operationId
	 * @param properties
	 * @return response
	 * @throws MiddlewareException
	 */
	public static String invokeServiceAndGetJson(ServicesManager servicesManager, String filter, String operationId,
			Map<String, Object> properties) throws MiddlewareException {
		// The object "cachehandler" in service "EASMetaServices" is fixed here, and the delegate
		// pins version "1.0".
		return invokeServiceAndGetJson(servicesManager, filter, "cachehandler", operationId,
				"EASMetaServices", properties);
	}

	/**
	 * This utility method is to add or update values in cache
	 * 
	 * @param servicesManager
	 * @param operationId
	 * @param key
	 * @param value
	 * @return response
	 */
	public static String setCacheValueInCacheHandler(ServicesManager servicesManager, String operationId, String key,
			String value) {

		Map<String, Object> properties = new HashMap<String, Object>();
		try {
			// The key and value are sent only as a pair. If either is null, neither is added and
			// the operation is invoked with no cache inputs.
			if (key != null && value != null) {
				properties.put("cache_key", key);
				properties.put("cache_value", value);
			}
			return invokeServiceAndGetJson(servicesManager, null, operationId, properties);
		} catch (Exception e) {
			LOGGER.error("Error occured while setting values to cache handler ", e);
		}
		return null;
	}

	/**
	 * This method is to fetch the cache from cachehandler table
	 * 
	 * @param servicesManager
	 * @param filter
	 * @param operationId
	 * @return response
	 */

	public static JSONObject getCacheValueFromCacheHandler(ServicesManager servicesManager, String filter,
			String operationId) {
		String response;
		JSONObject obj = null;
		try {
			// A null properties map is allowed; the delegate skips it and sends only the filter.
			response = invokeServiceAndGetJson(servicesManager, filter, operationId, null);
			// A null or non-JSON response throws here and ends in the catch, so null means either
			// a failed call or an unreadable reply.
			obj = new JSONObject(response);
		} catch (Exception e) {
			LOGGER.error("Error occured while getting values from cache handler ", e);
		}
		return obj;
	}

	/**
	 * This method is to delete cache from cachehandler table
	 * 
	 * @param servicesManager
	 * @return response
	 * @throws MiddlewareException
	 */

	public static String deleteCacheValueFromCacheHandler(ServicesManager servicesManager) throws MiddlewareException {
		try {
			// SimpleDateFormat is not thread-safe, so a new instance is made on every call instead
			// of sharing a static one. No time zone is set, so the JVM default zone is used.
			SimpleDateFormat speicificDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The cutoff is the current time minus 15 minutes, so only rows created at or before
			// that instant match the delete filter. For example, a call at 10:30:00 deletes rows
			// with CreatedDateTime up to 10:15:00.
			Date currentTime = new Date(System.currentTimeMillis() - (long) cacheExpiryDurationInMillis);
			// The timestamp is wrapped in single quotes because the OData filter compares it as a
			// string literal.
			String filterString = "CreatedDateTime le '" + speicificDateFormat.format(currentTime) + "'";
			Map<String, Object> properties = new HashMap<String, Object>();
			// The cache_key input is always sent, here as an empty string, alongside the date
			// filter.
			properties.put("cache_key", "");
			return invokeServiceAndGetJson(servicesManager, filterString, OperationEnum.delete.name(), properties);
		} catch (Exception e) {
			LOGGER.error("Error occured while deleting values from cache handler ", e);
		}
		return null;
	}

	/**
	 * This method is to invoke the service for retreiving bundleId
	 * @param servicesManager
	 * @param filter
	 * @param objectId
	 * @param operationId
	 * @param serviceId
	 * @return bundlId
	 * @throws MiddlewareException
	 */
	
	public static String getBundleId(ServicesManager servicesManager, String filter, String objectId,
			String operationId, String serviceId)
			throws MiddlewareException {

		LOGGER.debug("Performing servicesManager call to retrieve bundleId. Params : serviceId : {} , odata : {}",
				serviceId, filter);
		String responseAsJson = invokeServiceAndGetJson(servicesManager, filter, objectId,
				operationId, serviceId, null);
		LOGGER.debug("Response recieved : {}", responseAsJson);
		// A null or empty response makes Gson return null, and the next line then throws
		// NullPointerException.
		FabricApp fabricApp = new Gson().fromJson(responseAsJson, FabricApp.class);
		String bundleId = "";
		// Only the first channel is read. If there are no channels, "" is returned, but a first
		// channel without the property gives null.
		if (fabricApp.getNativeAppChannelsInfo() != null && !fabricApp.getNativeAppChannelsInfo().isEmpty()) {
			bundleId = fabricApp.getNativeAppChannelsInfo().get(0).getSystemProperty("bundleId");
			LOGGER.debug("bundleId received in json repsonse : {}", bundleId);
		}
		return bundleId;
	}

	/**
	 * This utilty method is to invoke the custom operation of the service. If the
	 * service is external service, use this invokeServiceAndGetJson method.
	 * @param servicesManager
	 * @param filter
	 * @param objectId
	 * @param operationId
	 * @param serviceId
	 * @param properties
	 * @return response
	 * @throws AppRegistryException
	 * @throws MiddlewareException
	 */
	public static String invokeServiceAndGetJson(ServicesManager servicesManager, String filter, String objectId,
			String operationId, String serviceId, Map<String, Object> properties)
			throws AppRegistryException, MiddlewareException {
		// The version is fixed at "1.0", unlike buildOperationData with three arguments, which
		// takes the caller's version.
		OperationData operationData = buildOperationData(servicesManager, operationId, objectId, serviceId,
				"1.0");
		Map<String, Object> inputMap = new HashMap<String, Object>();
		if (filter != null) {
			inputMap.put("$filter", filter);
		}
		if (properties != null) {
			// Properties are merged after the filter, so a "$filter" key in properties wins.
			inputMap.putAll(properties);
		}

		ServiceRequest serviceRequest = buildServiceRequestWithinputMap(servicesManager, inputMap, operationData);
		return serviceRequest.invokeServiceAndGetJson();
	}
}

/*
 * Static helpers for the request pipeline. They read the deployment environment, resolve which API
 * version a request wants, turn "$"-prefixed input into a Criteria, and log device responses for
 * diagnostics. They also build the per-request objects (OperationData, DeviceRequestData,
 * ServicesManager) from a RequestContext and servlet attributes. Apart from the logger, nothing is
 * kept between calls: each method works only from its arguments, request or servlet attributes, or
 * server configuration. getRequestedVersion falls back to getRuntimeVersion. createServicesManager
 * takes the OperationData and DeviceRequestData types that prepareOperationData and
 * populateDeviceRequestData produce.
 */
package com.solvavo.middleware.utilities;

import com.google.gson.JsonObject;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.CriteriaBuilder;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.DeviceRequestData;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.OperationDataBuilderImpl;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.ServicesManagerImpl;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.DefaultEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

public final class MiddlewareUtils {

    private static final Logger LOGGER = Logger.getLogger(MiddlewareUtils.class);

    /**
     * These checks ask EnvironmentFactory for the environment on every call and test only its
     * runtime class, so the answer follows whatever the factory returns at that moment.
     */
    public static boolean isAmazonS3Support() {
        return EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment;
    }

    public static boolean isOnPremMobileFabEnvironment() {
        return EnvironmentFactory.getEnvironment() instanceof OnPremiseMobileFabricEnvironment;
    }

    public static boolean isDefaultEnvironment() {
        return EnvironmentFactory.getEnvironment() instanceof DefaultEnvironment;
    }

    private MiddlewareUtils() {}

    /**
     * Returns the runtime version from AppCache, else "1.0".<br>
     * This will not return null.
     *
     * @param appCache appcache to fetch the runtime version.
     * @param appId    service Id
     * @return runtime version.
     */
    public static String getRuntimeVersion(AppCache appCache, String appId) {
        String availableHigherVersion = appCache != null ? appCache.getRuntimeVersion(appId) : null;
		  // Blank covers null, empty and whitespace-only, so a null appCache or a cached version
		  // of "  " both give "1.0".
		  if(StringUtils.isBlank(availableHigherVersion)){
			  return "1.0";
		  }else{
			  return availableHigherVersion;
		  }
    }

    public static Criteria prepareCriteria(Criteria criteria, HashMap<String, String> inputMap)
            throws DataAdapterException {
        if (criteria == null) {
            criteria = new Criteria();
        }
        // Collects the "$"-prefixed entries as "key=encodedValue" pairs joined by "&". For example
        // {"$filter": v, "name": n} gives "$filter=" + EncodeUtils.encode(v), and "name" is
        // skipped.
        StringBuilder sbCriteria = new StringBuilder();
        LOGGER.D().debugLog(Logger.T, "prepareCriteria()");
        if (inputMap != null) {
            // HashMap iteration order decides the pair order, so with several "$" keys the order
            // of the pairs is not the order in which they were inserted.
            for (String key : inputMap.keySet()) {
                // get only the "$"-prefixed filter criteria into
                // constructed criteria
                if (key.startsWith("$") && inputMap.get(key) != null) {
                    // The separator goes in only after the first pair, so the string never starts
                    // with "&"; entries with null values add nothing, not even a separator.
                    if (sbCriteria.length() > 0) {
                        // add & char
                        sbCriteria.append("&");
                    }
                    // construct criteria string as key=value pairs
                    String value = inputMap.get(key);
                    // Only the value is encoded, the key is kept as is.
                    String encodedValue = EncodeUtils.encode(value);
                    sbCriteria.append(key).append("=").append(encodedValue);
                }
            }
        }
        // A null or empty inputMap, or one with no usable "$" keys, passes an empty string to
        // CriteriaBuilderFactory.create.
        CriteriaBuilder criteriaBuilder = CriteriaBuilderFactory.create(sbCriteria.toString());
        return criteriaBuilder.getCriteria();
    }

    /**
     * Convert Map to HashMap with lower case keys.
     *
     * @param map any Map
     * @return HashMap which is Case Insensitive
     */
    public static Map<String, Object> convertToLowerCaseMap(Map<String, Object> map) {
        // Keys that differ only in case collapse into one lowercase key, and the later entry in
        // the source map's iteration wins. For example "Content-Type" and "content-type" end up as
        // a single "content-type".
        Map<String, Object> lowerCaseHeaderMap = createCaseInsensitiveMap();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                lowerCaseHeaderMap.put(entry.getKey(), entry.getValue());
            }
        }
        return lowerCaseHeaderMap;
    }

    /**
     * Only get and put lowercase the key; containsKey, remove and putAll see the stored keys as
     * they are, so callers should look up through get. A null key stays null in both overrides.
     */
    private static <T> HashMap<String, T> createCaseInsensitiveMap() {
        return new HashMap<String, T>() {
            private static final long serialVersionUID = 1L;

            @Override
            public T get(Object key) {
                return super.get(key == null ? null : key.toString().toLowerCase());
            }

            @Override
            public T put(String key, T value) {
                return super.put(key == null ? null : key.toLowerCase(), value);
            }
        };
    }

    public static Map<String, String> getDefaultHeaders() {
        // A fresh mutable map is built on every call, so callers can add or change headers without
        // affecting other callers.
        Map<String, String> headers = new HashMap<>();
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
        headers.put("Content-Type", "text/plain");
        return headers;
    }

    /**
     * Add app,serviceID and api version as key request param
     *
     * @param request
     * @param appId
     * @param apiVersion
     * @param serviceId
     */
    public static void updateCurrentServiceData(DataControllerRequest request, String appId, String apiVersion,
            String serviceId) {
        // The three values are stored under these exact parameter names; code that reads them back
        // must use the same spellings.
        request.addRequestParam_("current_appID", appId);
        request.addRequestParam_("curent_apiVersion", apiVersion);
        request.addRequestParam_("current_serviceID", serviceId);
    }

    /**
     * 
     * This will log the raw Device Response Data also this will attach individual log data to requests for Diagnostic
     * listeners
     *
     * @param request
     * @param result
     * @param isaddMetricParam
     */

    public static void logDeviceResponse(ServletRequest request, Object result, boolean isaddMetricParam) {
        // Buffered entities and raw streams are neither written to the payload log nor converted
        // to JSON here, so their content is not read by this method.
        if (result instanceof BufferedHttpEntity || result instanceof InputStream) {
            LOGGER.D().debugLog(Logger.T, "Skipped logging device response.");
        } else {
            DevicePayloadLogger.log("Device Payload Response Body : %s", result);

            // Diagnostic work happens only when an earlier step has put a DeviceResponseData under
            // "DeviceResLogBean"; without it, only the payload log line is written.
            DeviceResponseData deviceResponseData = (DeviceResponseData) request
                    .getAttribute("DeviceResLogBean");

            if (deviceResponseData != null) {
                JsonObject resultJson = DeviceResponseData.convertToJSONQuietly(result);
                // The JSON text is added to the metrics bean only when the caller asks for it and
                // the conversion succeeded. This path casts the request to HttpServletRequest.
                if (isaddMetricParam && resultJson != null) {
                    MetricsUtils.addParamToMetricsBean((HttpServletRequest) request, "mw_response_context_data",
                            resultJson.toString());

                }
                // The body is set even when conversion returned null, so the logged bean then
                // carries a null body.
                deviceResponseData.setBody(resultJson);
                DiagnosticLogService.logDeviceResponseData(
                        (DeviceResponseData) request.getAttribute("DeviceResLogBean"));
            }
        }
    }

    public static String getRequestedVersion(HttpServletRequest httpServletRequest, AppCache appCache,
            String appId) {
        // The header wins; the request attribute of the same name is read only when the header is
        // null or empty. For example, a header of "  " is not empty, so the attribute is skipped,
        // the blank check below fails, and the app cache's runtime version (or "1.0") is used.
        String version = httpServletRequest.getHeader("X-Kony-API-Version");
        if(StringUtils.isEmpty(version)){
        	version = (String) RequestUtils.getAttribute(httpServletRequest, "X-Kony-API-Version");            
        }
        return StringUtils.isNotBlank(version) ? version : getRuntimeVersion(appCache, appId);
    }
    
    /**
     * Create Service Manager.
     * 
     * @param httpServletRequest - if required
     * @param tenantBean
     * @param operationData - operation data
     * @param metricsBean - if required
     * @param cacheDirector 
     * @return service manager
     */
    public static ServicesManager createServicesManager(HttpServletRequest httpServletRequest, TenantBean<AppCache> tenantBean,
            OperationData operationData, MetricsBean metricsBean, CacheDirector cacheDirector, MBAASGateWayWrapper mbaasGateWayWrapper, DeviceRequestData deviceRequestData) {
        LOGGER.D().debugLog(Logger.T, "Creating services manager.");
        // A bean passed in by the caller takes precedence; otherwise the one stored under the
        // "metricsBean" request attribute is used, and it stays null if both are absent.
        // tenantBean must be non-null because its configuration properties are read below.
        if (metricsBean == null && httpServletRequest != null) {
            metricsBean = (MetricsBean) httpServletRequest.getAttribute("metricsBean");
        }
        return new ServicesManagerImpl(tenantBean, operationData, metricsBean, tenantBean.getConfigurationProperties(), cacheDirector, deviceRequestData, mbaasGateWayWrapper);
    }
    
    public static String getContentType() {
        // The configured value is cast to Boolean and unboxed, so the property must hold a
        // non-null Boolean; true gives "text/plain", false "application/json".
        return ((Boolean) ServerProperties.IS_RESPONSE_CONTENT_TYPE_PLAIN_TEXT.getFromConfig()) ?
                "text/plain" :  "application/json";
    }
    
    public static void removeContentTypeHeaderForGetIfRequested(HttpUriRequest request,
            DataControllerRequest dcRequest) {
        try {
            // Boolean.parseBoolean returns false for a missing or non-"true" value, so the header
            // is removed only when the property is "true" (any case) and the method is GET.
            boolean removeHeader = Boolean.parseBoolean(dcRequest.getServicesManager().
                    getConfigurableParametersHelper().getServerProperty("KONY_SERVER_REMOVE_CONTENT_HEADER_IN_GET"));
            if (removeHeader && "GET".equalsIgnoreCase(request.getMethod())) {
                request.removeHeaders("Content-Type");

            }
        } catch(AppRegistryException e) {
            // A failure to read the property is only logged; the request keeps its headers and the
            // caller is not told.
            LOGGER.E().errorLog(Logger.T,"Error while fetching server parameters",e);
        }
    }

    public static String getEventObserverID(DataControllerRequest dcr)
    {
    	return dcr != null ? dcr.getParameter("eventObserverID") : null;
    }
    /**
     * Create {@link ReadableTenantEnvManager} from the tenantEnvManager ServletContext attribute
     *
     * @param context
     * @return returns Readable tenantEnvManager
     */
    @SuppressWarnings("unchecked")
    public static ReadableTenantEnvManager<AppCache> getReadableTenantEnvManager(ServletContext context) {
        // This is an unchecked cast: it returns null when the attribute is missing and throws
        // ClassCastException if the attribute holds some other type.
        return (ReadableTenantEnvManager<AppCache>) context.getAttribute("tenantEnvManager");
    }
    /**
     * Prepares {@link OperationData} object either for Services or Objects
     *
     * @param requestContext request context
     * @return operation data if request context is available; otherwise <b>"null"</b>
     */
    public static OperationData prepareOperationData (RequestContext requestContext) {
        LOGGER.D().debugLog(Logger.T, "Inside prepareOperationData()");

        if (requestContext != null) {
            // The app id becomes the builder's service id. For object services the operation comes
            // from the object id and default operation; for all other categories the request
            // context's service id is used as the operation id.
            OperationDataBuilder builder = new OperationDataBuilderImpl (requestContext.getAppCache(), requestContext.getRequestedMethod ());
            builder
                    .withServiceId(requestContext.getAppId())
                    .withVersion(requestContext.getApiVersion());

            // The category match ignores case, so "objectservice" also takes the object branch.
            if("ObjectService".equalsIgnoreCase(requestContext.getServiceCategory())) {
                builder.withObjectId(requestContext.getObjectId()).withOperationId(requestContext.getDefaultOperation());
            } else {
                builder.withOperationId(requestContext.getServiceId());
            }

            return builder.buildQuietly();

        }else {
            return null;
        }

    }

    /**
     * Builds the {@link DeviceRequestData} for the request; deviceId, reportingParams and cacheId are only
     * filled in when a request context is available, honouring its passthrough flag.
     */
    public static DeviceRequestData populateDeviceRequestData(HttpServletRequest httpServletRequest) {
        final DeviceRequestData deviceRequestData = new DeviceRequestData();
        // The request id is always set from DiagnosticContext, so a request without a
        // "requestcontext" attribute still gets a DeviceRequestData carrying just that id.
        deviceRequestData.setRequestId(DiagnosticContext.getRequestId());
        final RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(httpServletRequest,
                "requestcontext");
        if (requestContext != null) {
            final String cacheId = (String) RequestUtils.getAttribute(httpServletRequest,
                    "cacheid");
            // The passthrough flag of the request context is handed to MetricsUtils, which decides
            // how the device id and reporting params are read for passthrough requests.
            final String deviceId = MetricsUtils.getDeviceID(httpServletRequest, requestContext.isRequestpassthrough());
            final String reportingParams = MetricsUtils.getReportingParams(httpServletRequest,
                    requestContext.isRequestpassthrough());

            deviceRequestData.setDeviceId(deviceId);
            deviceRequestData.setReportingParams(reportingParams);
            deviceRequestData.setCacheId(cacheId);
        }
        return deviceRequestData;
    }

}

/*
 * Decides whether a request addresses a real middleware service and, if not, tries to map it to a
 * configured frontend URL so later filters and the servlet can route it. doFilterCore normalizes
 * the URI, parses it with UriParser, and asks isMiddlewareServiceRequest whether the first two
 * path segments name an app in the app cache and one of its object or integration services. Only
 * when that check fails does it ask the tenant's ResourceTracer for a configured URL; on a match
 * it picks an operation and version and builds a replacement UriContext. Results reach later code
 * as the request attributes written by updateDataInRequest, and the request then continues down
 * the chain.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.rest.ResourceTracer;
import com.wellato.mobilefabric.rest.utils.ResourceTracerUtils;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.frontendurls.FrontendResourceIdentifier;
import com.solvavo.middleware.frontendurls.builder.FrontendUrlBuilder;
import com.solvavo.middleware.frontendurls.builder.IntegrationServiceFrontendUrlBuilder;
import com.solvavo.middleware.frontendurls.builder.ObjectServiceFrontendUrlBuilder;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.builder.ObjectsUriContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.request.parser.UriParser;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@IntegrationCustomFilter(filterOrder = 25 , servletNames = {"MWServlet", "AppServices"}, defaultFilter=true)
public class FrontendResolutionFilter extends AbstractFilter {
    
    private static final Logger LOGGER = Logger.getLogger(FrontendResolutionFilter.class);
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        
        // Any MobileFabricRuntimeException that escapes doFilterCore is reported as the
        // app-version-not-found error, whatever its real cause; failed URL lookups from the
        // resource tracer never reach here because getConfiguredUrlQuietly absorbs them.
        addExceptionHandler(MobileFabricRuntimeException.class, (request, response, ex) -> {
            
            final String errorMsg = ExceptionUtil.getErrorMsg(com.solvavo.middleware.exceptions.Opstatus.APP_REG_APP_VERSION_NOT_FOUND.getCode(),
                                                              com.solvavo.middleware.exceptions.Opstatus.APP_REG_APP_VERSION_NOT_FOUND.getMessage());
            ExceptionUtil.sendResponse(errorMsg, response);
        });
        
    }

    @Override
    protected boolean swallowServletException() {
        return true;
    }

    @Override
    protected void doFilterCore(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain)
            throws Exception {
        // The app cache is per tenant, taken from the tenant bean found on the request; it
        // supplies both the app metadata checks and the frontend lookups below.
        final AppCache appCache = TenantUtilities.getTenantBeanFromRequest(httpRequest).getAppCache();
        final String dynamicUrl = getDynamicUrl(httpRequest.getRequestURI(), httpRequest.getContextPath());
        final String httpVerb = httpRequest.getMethod();
        String version = httpRequest.getHeader("X-Kony-API-Version");
        LOGGER.I().infoLog(Logger.T, "Received request with URI: {}, HTTP verb: {} for {}: {} ", dynamicUrl, httpVerb,
                           "X-Kony-API-Version", version);
        
        UriContext uriContext = null;
        boolean isActualUrlCall = false;
        // An AppRegistryException from parsing or from the version lookup inside
        // isMiddlewareServiceRequest leaves isActualUrlCall false, so the request becomes a
        // frontend URL candidate.
        try {
            uriContext = UriParser.getInstance().parse(httpRequest);
            isActualUrlCall = isMiddlewareServiceRequest(httpRequest, uriContext, appCache);
        } catch (AppRegistryException e) {
            LOGGER.D().debugLog(Logger.T, "Unable to prepare URI context for URL: {}", httpRequest.getRequestURI());
            LOGGER.D().debugLog(Logger.T, "{}", e);
            
            // Fallback context built from the normalized URL after one leading slash is removed,
            // e.g. "/a/b/c" gives params a, b, c; it replaces even a successfully parsed context
            // when only the service check threw.
            String[] uriParams = StringUtils.removeStart(dynamicUrl, "/").split("/");
            uriContext = new ObjectsUriContext(uriParams);
        }
        
        if (!isActualUrlCall) {
            LOGGER.D().debugLog(Logger.T, "URI: {} is not a middleware service", dynamicUrl);
            ResourceTracer resourceTracer = appCache.getResourceTracer();
            // A null or empty result means no configured URL matches this path and verb, and the
            // request passes through unchanged.
            String configUrl = getConfiguredUrlQuietly(dynamicUrl, httpVerb, resourceTracer);
            if (StringUtils.isEmpty(configUrl)) {
                LOGGER.I().infoLog(Logger.T, "No frontendURL configured for URL: {} and with verb: {}", dynamicUrl, httpVerb);
            } else {
                String serviceId = resourceTracer.getConfiguredResourceName(dynamicUrl, httpVerb);
                final Map<String, String> params = resourceTracer.resolveToPathParamsByConfigUrl(configUrl, dynamicUrl);
                
                LOGGER.I().infoLog(Logger.T, "Identified configured URL: {}, service id : {}", configUrl, serviceId);
                LOGGER.I().infoLog(Logger.T, "Requested {} : {}", "X-Kony-API-Version", version);
                
                FrontendResourceIdentifier resourceIdentifier = appCache.getFrontendResourceIdentifier();
                // The operation is looked up with the requested version, which may still be null
                // here, before the version itself is defaulted.
                String operationId = resourceIdentifier.getOperation(serviceId, configUrl, httpVerb, version);
                // With no usable header, the highest version known for this service, URL and verb
                // is served, and that value is what gets stored on the request.
                version = StringUtils.isNotBlank(version)? version : resourceIdentifier.getHighestAvailableVersion(serviceId, configUrl, httpVerb);
                LOGGER.I().infoLog(Logger.T, "Served {} : {}", "X-Kony-API-Version", version);
                
                // The built context replaces the parsed one, so downstream code sees the request
                // as a call to the resolved service and operation.
                UriContext frontEndUriContext = prepareFrontendUriContext(httpRequest, appCache, uriContext, serviceId, operationId, version);
                updateDataInRequest(httpRequest, frontEndUriContext, params, version);
            }
        }
        
        chain.doFilter(httpRequest, httpResponse);
    }

    // Produces the form the resource tracer matches on: if the URI contains the app services data
    // URL, that URL's text without its leading slash is deleted, then the context path and a
    // trailing slash are removed. For context path "/ctx" and URI "/ctx/orders/7/", the result is
    // "/orders/7".
    protected String getDynamicUrl(String requestUri, String contextPath) {
        if (requestUri.contains(ObjectServiceUtil.getAppservicesDataUrl())) {
            requestUri = requestUri.replace(StringUtils.removeStart(ObjectServiceUtil.getAppservicesDataUrl(), "/"), "");
        }
        return ResourceTracerUtils.removeTrailingSlash(requestUri.replace(contextPath, ""));
    }

    // True only when the first segment is an app with metadata for the resolved version and the
    // second names one of its services: an object under the data URL prefix, an integration
    // service otherwise. An empty or one-segment URI, or an unknown app, gives false; a blank
    // version makes getRequestVersion throw.
    protected boolean isMiddlewareServiceRequest(HttpServletRequest httpRequest, UriContext uriContext, AppCache appCache)
            throws AppRegistryException {

        boolean isActualServiceUrl = false;
        String[] uriParams = uriContext.getUriParams();
        if (uriParams.length > 0) {
            String appId = uriParams[0];
            String version = getRequestVersion(httpRequest, appCache, appId);
            ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(new AppVersion(appId, version));
            if (appMetadata != null && uriParams.length > 1) {
                String requestURI = ResourceTracerUtils.removeTrailingSlash(httpRequest.getRequestURI().replace(
                        httpRequest.getContextPath(), ""));
                // For a known app with two or more segments, the parsed context and version are
                // stored even if the service check below fails; the frontend path overwrites them
                // if a configured URL matches.
                updateDataInRequest(httpRequest, uriContext, null, version);

                // This URI keeps the data URL prefix (only the context path is removed), so the
                // prefix must be at its start.
                if(requestURI.startsWith(ObjectServiceUtil.getAppservicesDataUrl())) {
                    LOGGER.D().debugLog(Logger.T, "Request starts with {}, checking for object service.",
                                        ObjectServiceUtil.getAppservicesDataUrl());

                    String objectId = uriParams[1];
                    LOGGER.D().debugLog(Logger.T, "Checking if a object service exists with appId {}, object id {}.", appId,
                                        objectId);
                    isActualServiceUrl = appMetadata.getObjectMetadata(objectId) != null;
                    LOGGER.D().debugLog(Logger.T,
                                        "Result of matching URI {} for object service {} with object id {} is {}.", requestURI,
                                        uriParams[0], uriParams[1], isActualServiceUrl);
                } else {
                    LOGGER.D().debugLog(Logger.T, "Trying to match request URI {} for integration service.", requestURI);

                    String serviceId = uriParams[1];
                    LOGGER.D().debugLog(Logger.T, "Checking if a integration service exists with appId {}, operation id {}.", appId,
                                        serviceId);
                    isActualServiceUrl = appMetadata.getServiceMetadata(serviceId) != null;
                    LOGGER.D().debugLog(Logger.T,
                                        "Result of matching URI {} for integration service {} with operation id {} is {}.",
                                        requestURI, uriParams[0], uriParams[1], isActualServiceUrl);
                }
            }
        }
        return isActualServiceUrl;
    }
    
    // Chooses the builder from the originally parsed URI, not the resolved service: object
    // services take the object and operation ids from service metadata of the app keyed by
    // serviceId and version, while integration services use the ids as given.
    protected UriContext prepareFrontendUriContext(HttpServletRequest httpRequest, AppCache appCache, UriContext uriContext,
            String serviceId, String operationId, String version) throws AppRegistryException {
        FrontendUrlBuilder frontendUrlBuilder = null;
        
        if (isObjectService(httpRequest, uriContext, appCache)) {
            ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(new AppVersion(serviceId, version));
            ServiceMetadata svcMetadata = appMetadata.getServiceMetadata(operationId);
            frontendUrlBuilder = new ObjectServiceFrontendUrlBuilder(serviceId, svcMetadata.getObjectId(), svcMetadata.getOperationId());
        } else {
            frontendUrlBuilder = new IntegrationServiceFrontendUrlBuilder(serviceId, operationId);
        }
        
        return frontendUrlBuilder.buildUriContext();
    }

    private boolean isObjectService(HttpServletRequest httpRequest, UriContext uriContext, AppCache appCache)
            throws AppRegistryException {
        String[] uriParams = uriContext.getUriParams();
        // Requiring a cached runtime version means an app unknown to the cache is never treated as
        // an object service, even if an API version header is sent.
        if (uriParams != null && uriParams.length > 1 && appCache.getRuntimeVersion(uriParams[0]) != null) {
            String version = getRequestVersion(httpRequest, appCache, uriParams[0]);
            ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(new AppVersion(uriParams[0], version));
            
            // An app with no metadata in the cache for this version is not an object service.
            return appMetadata != null && appMetadata.getObjectMetadata(uriParams[1]) != null;
        }
        return false;
    }

    // Turns a lookup failure into null so an unmatched path is handled like an unconfigured one,
    // logged only at trace level.
    private String getConfiguredUrlQuietly(String dynamicUrl, String httpVerb, ResourceTracer resourceTracer) {
        try {
            return resourceTracer.identifyConfiguredResourceUrl(dynamicUrl, httpVerb);
        } catch (MobileFabricRuntimeException e) {
            LOGGER.D().traceLog(Logger.T, "Frontend url not configured", e);
            return null;
        }
    }
    
    // The API version header wins over the app's runtime version. An empty header is still chosen
    // and then rejected as blank, e.g. an empty header with runtime version "2" throws instead of
    // falling back.
    private String getRequestVersion(HttpServletRequest httpRequest, AppCache appCache, String appId)
            throws AppRegistryException {
        String version = (httpRequest.getHeader("X-Kony-API-Version") != null) ? httpRequest
                .getHeader("X-Kony-API-Version") : appCache.getRuntimeVersion(appId);
        
        if (StringUtils.isBlank(version)) {
            throw new AppRegistryException(Opstatus.PROCESSOR_APPID_MISSING);
        }
        return version;
    }
    
    // All three attributes are written even when pathParams or version is null, so a later call
    // replaces an earlier call's values on the same request.
    private void updateDataInRequest(HttpServletRequest request, UriContext uriContext, Map<String, String> pathParams,
            String version) {
        RequestUtils.setAttribute(request, "frontend_uri_context", uriContext);
        RequestUtils.setAttribute(request, "frontend_path_params", pathParams);
        RequestUtils.setAttribute(request, "X-Kony-API-Version", version);
    }
}

/*
 * Maps MWServlet requests onto a service id and operation before the rest of the chain runs. It
 * first parses the URI and checks whether its first two params name an app and one of that app's
 * registered middleware services. If they do, the request passes on with the parsed URI context
 * and version stored. Otherwise the app's ResourceTracer matches the URL and verb against
 * configured frontend URLs. On a match, FrontendResourceIdentifier picks the operation and
 * version, which go into request attributes together with the path params. Failures end the
 * request here with an error response instead of continuing the chain.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.rest.ResourceTracer;
import com.wellato.mobilefabric.rest.utils.ResourceTracerUtils;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.RequestAttributesHolder;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.frontendurls.FrontendResourceIdentifier;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.builder.IntegrationServiceUriContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.request.parser.UriParser;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter for handling the requests with unique URL.
 * This resolves any unique frontendURL REST request to a service id and operation
 * for resolving in frontend resource identifier component.
 * 
 */
@IntegrationCustomFilter(
        filterOrder = 25, servletNames = { "MWServlet"}, defaultFilter = true)
public class FrontendResolutionFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger(FrontendResolutionFilter.class);

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        try {
            // One app cache serves both the middleware-service check and the frontend URL lookup
            // below.
            AppCache appCache = TenantUtilities.getAppCacheFromRequest(httpRequest);
            String dynamicUrl = getDynamicUrl(httpRequest.getRequestURI(), httpRequest
                    .getContextPath());
            final String httpVerb = httpRequest.getMethod();
            // The version header may be null here; each branch below settles on an actual version
            // later.
            String version = httpRequest.getHeader("X-Kony-API-Version");
            LOGGER.info("Received request with URI : {}, http verb : {}, {} : {} ", dynamicUrl,
                    httpVerb, "X-Kony-API-Version", version);
            UriContext uriContext = UriParser.getInstance().parse(httpRequest);

            // Check if it is not middleware service then only resolve unique url
            // to service id , operation for new frontendURL resource identifier
            // component
            boolean isMiddlewareService = isMiddlewareServiceRequest(httpRequest,
                    uriContext, appCache);
            // A true result means the parser produced at least two params, so reading indexes 0
            // and 1 is in range.
            if (isMiddlewareService) {
                String[] uriParams = uriContext.getUriParams();
                LOGGER.debug("URI : {} is matched with a middleware service {} and operation {}",
                        dynamicUrl, uriParams[0], uriParams[1]);
            } else {
                LOGGER.debug("URI : {} is not a middleware service", dynamicUrl);
                ResourceTracer resourceTracer = appCache.getResourceTracer();
                String configUrl = getConfiguredUrlQuietly(dynamicUrl, httpVerb, resourceTracer);

                // If frontendUrl is not configured this might be middleware
                // service bt, invalid.
                if (StringUtils.isEmpty(configUrl)) {
                    // The chain still runs, and any attributes stored during the middleware check
                    // stay as they were.
                    LOGGER.info("No frontendURL configured for URL : {} and with verb : {}", dynamicUrl,
                            httpVerb);
                } else {
                    String serviceId = resourceTracer.getConfiguredResourceName(
                            dynamicUrl, httpVerb);
                    Map<String, String> params = resourceTracer
                            .resolveToPathParamsByConfigUrl(configUrl, dynamicUrl);
                    LOGGER.info("Identified configuredURL : {}, serviceId : {}", configUrl, serviceId);
                    LOGGER.info("Requested {} : {}", "X-Kony-API-Version", version);
                    FrontendResourceIdentifier resourceIdentifier = appCache.getFrontendResourceIdentifier();
                    // The operation is looked up with the version as sent, which may still be
                    // null; the fallback below changes only the version that is logged and stored.
                    String operationId = resourceIdentifier.getOperation(serviceId, configUrl,
                            httpVerb, version);

                    // A blank or missing header falls back to the highest version available for
                    // this service, configured URL and verb.
                    version = StringUtils.isNotBlank(version) ? version : resourceIdentifier
                            .getHighestAvailableVersion(serviceId, configUrl, httpVerb);
                    LOGGER.info("Served {} : {}", "X-Kony-API-Version",  version);
                    // Storing this context replaces any URI context put in the request during the
                    // middleware check.
                    UriContext frontEndUriContext = buildUriContext(serviceId, operationId);
                    updateDataInRequest(httpRequest, frontEndUriContext, params, version);
                }

            }

            // continue the filter chaining
            chain.doFilter(httpRequest, httpServletResponse);

        } catch (MobileFabricRuntimeException e) {
            // chain.doFilter sits inside this try, so exceptions from further down the chain land
            // in these catch blocks too; none of them resumes the chain.
            LOGGER.error("MobileFabricRuntimeException occurred", e);
            // Every MobileFabricRuntimeException is reported with the app-version-not-found
            // opstatus and message, whatever its actual cause.
            String errorMsg = ObjectServiceUtil.getErrorMsg(
                    Opstatus.APP_REG_APP_VERSION_NOT_FOUND.getCode(),
                    Opstatus.APP_REG_APP_VERSION_NOT_FOUND
                            .getMessage());
            ObjectServiceUtil.sendResponse(errorMsg, httpServletResponse);
        } catch (MiddlewareException e) {
            LOGGER.error("MiddlewareException occurred during validation", e);
            String errorMsg = ObjectServiceUtil.getErrorMsgByMiddlewareException(e);
            ObjectServiceUtil.sendResponse(errorMsg, httpServletResponse);
        } catch (Exception e) {
            LOGGER.error("Exception occured while resolving frontend URL", e);
            // Only the status is set here; no body is written.
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    private UriContext buildUriContext(String serviceId, String operationId) {
        // Same layout as the parsed params: index 0 holds the service id and index 1 the operation
        // id.
        String[] uriParams = new String[2];
        uriParams[0] = serviceId;
        uriParams[1] = operationId;
        UriContext uriContext = new IntegrationServiceUriContext(uriParams);
        return uriContext;
    }

    /**
     * Returns the configured frontend URL, or null if none is configured.
     *
     * @param dynamicUrl
     * @param httpVerb
     * @param resourceTracer
     * @return
     */
	private String getConfiguredUrlQuietly(String dynamicUrl, String httpVerb, ResourceTracer resourceTracer) {
		// Only MobileFabricRuntimeException counts as "not configured"; other exceptions reach
		// doFilter's catch blocks.
		try {
			return resourceTracer.identifyConfiguredResourceUrl(dynamicUrl, httpVerb);
		} catch (MobileFabricRuntimeException e) {
			LOGGER.trace("Frontend url not configured", e);
		}
		return null;
	}

    /**
     * Check if this is request is for middleware service
     * @param httpRequest
     * @param uriContext
     * @param appCache
     * @return
     * @throws AppRegistryException
     */
    private boolean isMiddlewareServiceRequest(HttpServletRequest httpRequest,
                                               UriContext uriContext, AppCache appCache) throws AppRegistryException {

        boolean isMiddlewareService = false;

        String[] uriParams = uriContext.getUriParams();
        // Index 0 is taken as the app id and index 1 as the service id. With fewer than two
        // params, or no metadata for the app, the result is false.
        if (uriParams.length > 0) {
            String appId = uriParams[0];
            // Throws when neither the header nor a runtime version exists, and that ends the
            // request through doFilter's error handling.
            String version = getRequestVersion(httpRequest, appCache, appId);
            ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(
                    new AppVersion(appId, version));
            if (appMetadata != null && uriParams.length > 1) {
                String serviceId = uriParams[1];
                LOGGER.debug("Checking if a middleware service exists with appId {},"
                        + " service id {}", appId, serviceId);
                // Stored before the service lookup, so the context and version are present even
                // when the service turns out not to exist; path params are null on this path.
                updateDataInRequest(httpRequest, uriContext, null, version);
                ServiceMetadata servMetadata = appMetadata.getServiceMetadata(serviceId);
                isMiddlewareService = servMetadata != null;
            }
        }
        return isMiddlewareService;
    }

    /**
     * Get the request version from the version header, falling back to the app's runtime version
     * @param httpRequest
     * @param appCache
     * @param appId
     * @return
     * @throws AppRegistryException
     */
    private String getRequestVersion(HttpServletRequest httpRequest, AppCache appCache,
                                     String appId) throws AppRegistryException {
        String version = httpRequest.getHeader("X-Kony-API-Version");
        // Only a missing header (null) falls back to the app's runtime version.
        version = version != null ? version : appCache.getRuntimeVersion(appId);
        if (version == null) {
            throw new AppRegistryException(Opstatus.PROCESSOR_APPID_MISSING);
        }
        return version;
    }

    /**
     * Update the uri context in the request attribute
     * @param request
     * @param uriContext
     * @param pathParams
     * @param version
     */
    private void updateDataInRequest(HttpServletRequest request, UriContext uriContext,
                                     Map<String, String> pathParams, String version) {
        RequestAttributesHolder attributesHolder = RequestUtils.getAttributeHolder(request);
        // Each call overwrites all three keys.
        attributesHolder.put("frontend_uri_context", uriContext);
        attributesHolder.put("frontend_path_params", pathParams);
        attributesHolder.put("X-Kony-API-Version", version);
    }

    /**
     * Returns dynamic path of the URL.
     *
     * @param contextPath context path of the request.
     * @param requestURI  request URI obtained in the request object.
     * @return the dynamic URI without trailing slash.
     */
    private String getDynamicUrl(String requestURI, String contextPath) {
        // Example: URI "/mw/accounts/42/" with context path "/mw" gives "/accounts/42".
        return ResourceTracerUtils.removeTrailingSlash(requestURI.replace(contextPath, StringUtils.EMPTY));
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {

    }

}

/*
 * Decides for each request whether HTTP integrity wrappers should surround the servlet request and
 * response, and picks the gateway-backed or pass-through variant of each. A service operation
 * skips wrapping when its upper-cased identifier is in a shared static skip set, which
 * updateSkipIntegrityCollection replaces wholesale. Otherwise wrapping happens only when the
 * gateway requires integrity or encryption, and for binary URIs only when the client sent an
 * X-Kony-Integrity header. The response wrappers read that header from the already wrapped
 * request, so request wrapping runs first.
 */
package com.solvavo.middleware.utilities;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.request.HttpIntegrityInfo;
import com.solvavo.middleware.request.HttpIntegrityPassThroughRequestWrapper;
import com.solvavo.middleware.request.HttpIntegrityRequestWrapper;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.response.HttpIntegrityPassThroughResponseWrapper;
import com.solvavo.middleware.response.HttpIntegrityResponseWrapper;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IntegrityUtils {

    public static final String HTTP_METHOD_SEPARATOR = ":";
    private static final Logger LOGGER = LogManager.getLogger(IntegrityUtils.class);
    /**
     * Shared by all request threads; lookups upper-case the identifier but stored entries are not
     * normalized, so configured values must already be upper-case to match.
     */
    private static final Set<String> SKIP_INTEGRITY_COLLECTION = new CopyOnWriteArraySet<>();
    private static final String PATH_SEPARATOR = "/";
    private static final String DEFAULT_HTTP_METHOD_FOR_INTEGRATION = "POST";

    /**
     * If integrity security policies are applied for the configured service operation then
     * HttpIntegrityRequestWrapper and HttpIntegrityResponseWrapper will be created else the wrappers will not be created.
     *
     * @param httpServletRequest  the incoming request
     * @param httpServletResponse the outgoing response
     * @param requestContext      the request context
     * @param mbaasGatewayWrapper the gateway wrapper
     * @param uriContext          the uri context
     * @return the possibly wrapped request and response
     * @throws GatewayException
     * @throws IOException
     */
    public static HttpIntegrityInfo createIntegrityWrapperIfRequired(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                                                                     RequestContext requestContext, MBAASGateWayWrapper mbaasGatewayWrapper, UriContext uriContext)
            throws GatewayException, IOException {
        HttpServletRequest wrappedRequest = httpServletRequest;
        LOGGER.debug("Started integrity check.");
        // The skip check runs before isIntegrityCheckRequired, so skipped services never query the
        // gateway at all.
        boolean isSkipIntegrityEnabled = isIntegritySkipEnabledForInvokedService(requestContext);
        if (isSkipIntegrityEnabled) {
            LOGGER.debug("Skip HTTP Integrity is enabled for invoked service. Skipping wrapper creation for {}", getServiceAndOperationIdentifier(requestContext));
        }
        if (!isSkipIntegrityEnabled && isIntegrityCheckRequired(mbaasGatewayWrapper, uriContext, wrappedRequest)) {
            // Pass-through requests and multipart or octet-stream bodies get the pass-through
            // wrapper, which is built without the gateway; every other request gets the
            // gateway-backed wrapper.
            if (!requestContext.isRequestpassthrough() && !isBinaryCall(wrappedRequest.getContentType())) {
                LOGGER.debug("Request is not passthrough. Creating HttpIntegrityRequestWrapper");
                wrappedRequest = new HttpIntegrityRequestWrapper(wrappedRequest, mbaasGatewayWrapper.getGateway());
            } else {
                LOGGER.debug("Request is either Binary or FSA or Passthrough. Creating HttpIntegrityPassThroughRequestWrapper");
                wrappedRequest = new HttpIntegrityPassThroughRequestWrapper(wrappedRequest);
            }
            // The response choice is made independently of the request choice, so a normal JSON
            // request can still get a pass-through response wrapper when the response is marked
            // pass-through; a blank response content type counts as non-binary.
            if (!requestContext.isResponsePassThrough() && !isBinaryCall(httpServletResponse.getContentType())) {
                LOGGER.debug("Response is not passthrough. Creating HttpIntegrityResponseWrapper");
                httpServletResponse = new HttpIntegrityResponseWrapper(httpServletResponse, mbaasGatewayWrapper.getGateway(),
                        wrappedRequest.getHeader("X-Kony-Integrity"), httpServletResponse.getContentType());
            } else {
                LOGGER.debug("Response is passthrough or FSA or binary. Creating HttpIntegrityResponseWrapper");
                httpServletResponse = new HttpIntegrityPassThroughResponseWrapper(httpServletResponse, mbaasGatewayWrapper.getGateway(),
                        wrappedRequest.getHeader("X-Kony-Integrity"), httpServletResponse.getContentType());
            }
        }

        // When no wrapping applies, the original request and response come back unchanged inside
        // the info object.
        return new HttpIntegrityInfo(wrappedRequest, httpServletResponse);
    }

    public static void updateSkipIntegrityCollection(Set<String> skipIntegrityConfig) {
        // The existing set is refilled rather than replaced, so unmodifiable views handed out by
        // getConfiguredHttpIntegrityInfo show the new entries.
        SKIP_INTEGRITY_COLLECTION.clear();
        SKIP_INTEGRITY_COLLECTION.addAll(skipIntegrityConfig);
    }

    public static Set<String> getConfiguredHttpIntegrityInfo() {
        // Callers get a read-only live view, not a copy, so it reflects later updates.
        return Collections.unmodifiableSet(SKIP_INTEGRITY_COLLECTION);
    }

    static boolean isIntegritySkipEnabledForInvokedService(final RequestContext requestContext) {
        // Example: appId "App", objectId "Orders", operation "get" gives "App/Orders:get", looked
        // up as "APP/ORDERS:GET"; with a blank objectId and serviceId "Pay" it becomes
        // "APP/PAY:POST".
        return SKIP_INTEGRITY_COLLECTION.contains(StringUtils.upperCase(getServiceAndOperationIdentifier(requestContext).trim()));
    }

    /**
     * Returns the service and its operation identifier.
     *
     * @param requestContext the request context
     * @return "appId/objectId:operation" for object services, otherwise "appId/serviceId:POST"
     */
    private static String getServiceAndOperationIdentifier(final RequestContext requestContext) {
        String appId = requestContext.getAppId();
        String svcId = requestContext.getServiceId();
        String objectId = requestContext.getObjectId();
        String operationId = requestContext.getDefaultOperation();
        // A blank objectId marks an integration service, which has no operation here, so the fixed
        // POST method is used instead.
        return StringUtils.isNotBlank(objectId) ? appId + PATH_SEPARATOR + objectId + HTTP_METHOD_SEPARATOR + operationId :
                appId + PATH_SEPARATOR + svcId + HTTP_METHOD_SEPARATOR + DEFAULT_HTTP_METHOD_FOR_INTEGRATION;
    }

    private static boolean isIntegrityCheckRequired(MBAASGateWayWrapper mbaasGatewayWrapper, UriContext uriContext, HttpServletRequest httpServletRequest) throws GatewayException {

        // A missing wrapper or gateway means no integrity check, and no wrapping happens.
        if (mbaasGatewayWrapper != null && mbaasGatewayWrapper.getGateway() != null && mbaasGatewayWrapper.getGateway().isIntegrityCheckOrEncryptionRequired()) {
            // For binary URIs, integrity applies only if the client actually sent the
            // X-Kony-Integrity header; other URIs always need it once the gateway requires it.
            if (uriContext.isBinary()) {
                return httpServletRequest.getHeader("X-Kony-Integrity") != null;
            }
            return true;
        }
        return false;
    }

    /**
     * checks Binary call or not
     *
     * @param contentType the content type to check
     * @return true for multipart form data or octet stream content
     */
    protected static boolean isBinaryCall(String contentType) {
        // Substring matching lets values with parameters, such as "multipart/form-data;
        // boundary=x", count as binary.
        return StringUtils.isNotBlank(contentType) && (contentType.contains("multipart/form-data")
                || contentType.contains("application/octet-stream"));

    }

	/**
	 * Instantiates a new integrity utils.
	 */
	private IntegrityUtils() {
    }

}

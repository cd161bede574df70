/*
 * Decides for each call whether the gateway's integrity or encryption setting applies and, if it
 * does, replaces the servlet request and response with integrity wrappers, returning the pair in
 * an HttpIntegrityInfo. isIntegrityCheckRequired gates all wrapping. The request and the response
 * are then chosen separately: a full wrapper for bodies that are neither passthrough nor binary,
 * and a passthrough wrapper otherwise. The request is wrapped first because both response wrappers
 * read the X-Kony-Integrity header from the request as it stands after wrapping.
 */
package com.solvavo.middleware.utilities;

import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.request.HttpIntegrityInfo;
import com.solvavo.middleware.request.HttpIntegrityPassThroughRequestWrapper;
import com.solvavo.middleware.request.HttpIntegrityRequestWrapper;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.response.HttpIntegrityPassThroughResponseWrapper;
import com.solvavo.middleware.response.HttpIntegrityResponseWrapper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class IntegrityUtils {

    private static final Logger LOGGER = Logger.getLogger(IntegrityUtils.class);

    private IntegrityUtils() {
        // do nothing
    }

    /**
     * When no check is required, the original request and response are returned unchanged inside
     * HttpIntegrityInfo, so callers can use the returned pair in every case.
     */
    public static HttpIntegrityInfo createIntegrityWrapperIfRequired(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, RequestContext requestContext, MBAASGateWayWrapper mbaasGatewayWrapper, UriContext uriContext) throws GatewayException, IOException {

        HttpServletRequest modifiedRequest = httpServletRequest;
        HttpServletResponse modifiedResponse = httpServletResponse;

        LOGGER.D().debugLog(Logger.T, "Started integrity check.");

        if (isIntegrityCheckRequired(mbaasGatewayWrapper, uriContext, modifiedRequest)) {
            // Binary is judged from the request content type. For example, "multipart/form-data;
            // boundary=x" matches, so the request gets the passthrough wrapper even when the
            // context does not mark it as passthrough.
            if (!requestContext.isRequestpassthrough() && !isBinaryCall(modifiedRequest.getContentType())) {
                LOGGER.D().debugLog(Logger.T, "Request is not passthrough. Creating HttpIntegrityRequestWrapper");
                modifiedRequest = new HttpIntegrityRequestWrapper(modifiedRequest, mbaasGatewayWrapper.getGateway());
            } else {
                LOGGER.D().debugLog(Logger.T, "Request is either Binary or FSA or Passthrough. Creating HttpIntegrityPassThroughRequestWrapper");
                modifiedRequest = new HttpIntegrityPassThroughRequestWrapper(modifiedRequest);
            }

            // The response content type is read from the unwrapped response. A null or blank value
            // counts as non-binary, which selects the full response wrapper.
            if (!requestContext.isResponsePassThrough() && !isBinaryCall(httpServletResponse.getContentType())) {
                LOGGER.D().debugLog(Logger.T, "Response is not passthrough. Creating HttpIntegrityResponseWrapper");
                // On non-binary URIs the header is not required by the check, so the value passed
                // here can be null.
                modifiedResponse = new HttpIntegrityResponseWrapper(httpServletResponse, mbaasGatewayWrapper.getGateway(), modifiedRequest.getHeader("X-Kony-Integrity"), httpServletResponse.getContentType());
            } else {
                LOGGER.D().debugLog(Logger.T, "Response is passthrough or FSA or binary. Creating HttpIntegrityResponseWrapper");
                modifiedResponse = new HttpIntegrityPassThroughResponseWrapper(httpServletResponse, mbaasGatewayWrapper.getGateway(), modifiedRequest.getHeader("X-Kony-Integrity"), httpServletResponse.getContentType());
            }
        }
        return new HttpIntegrityInfo(modifiedRequest, modifiedResponse);
    }

    /**
     * A method that checks, if integrity check is required for this request.
     * <p>
     * For binary calls integrity check will be triggered only if the kony
     * integrity header is present otherwise not.
     *
     * @param gateWayWrapper   - An instance of MBAASGateWayWrapper containing the gateway information.
     * @param uriContext       - The uri context to use for integrity check.
     * @param httpServletRequest - HttpServletRequest for integrity header check in binary call cases.
     * @return boolean denoting if integrity is to be applied for this call or not.
     */
    private static boolean isIntegrityCheckRequired(MBAASGateWayWrapper gateWayWrapper, UriContext uriContext, HttpServletRequest httpServletRequest) throws GatewayException {
        // A missing wrapper or gateway means no integrity handling at all.
        if (gateWayWrapper != null && gateWayWrapper.getGateway() != null && gateWayWrapper.getGateway().isIntegrityCheckOrEncryptionRequired()) {
            // Binary URIs are checked only when the client sends the integrity header; all other
            // URIs are always checked once the gateway requires it.
            if (uriContext.isBinary()) {
                return httpServletRequest.getHeader("X-Kony-Integrity") != null;
            } else {
                return true;
            }
        }
        return false;
    }

    protected static boolean isBinaryCall(String contentType) {
        // The blank check runs first, so a null content type returns false before contains is
        // reached. Because contains is used, parameters after a semicolon do not prevent a match.
        return StringUtils.isNotBlank(contentType) && (contentType.contains("multipart/form-data") || contentType.contains("application/octet-stream"));
    }
}

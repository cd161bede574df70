/*
 * Applies the gateway's integrity scheme to HTTP traffic in both directions. For incoming servlet
 * calls, createIntegrityWrapperIfRequired wraps the request and response when the gateway asks for
 * integrity checks or encryption, skipping either side marked as pass-through. For outgoing calls,
 * prepareRequestIntegrityHeader hashes the request body and returns the header value.
 * processResponseIntegrity recomputes the hash of the reply, compares it with the expected one,
 * and either hands back a replacement entity or throws.
 */
package com.solvavo.middleware.utilities;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.request.HttpIntegrityInfo;
import com.solvavo.middleware.request.HttpIntegrityRequestWrapper;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.response.HttpIntegrityResponseWrapper;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IntegrityUtils {

    private static final Logger LOGGER = LogManager.getLogger(IntegrityUtils.class);

    /**
     * Without a gateway, or when the gateway needs neither check, the original request and
     * response are returned unchanged inside the HttpIntegrityInfo. requestContext is read only
     * once the gateway requires wrapping.
     */
    public static HttpIntegrityInfo createIntegrityWrapperIfRequired(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, RequestContext requestContext, 
            MBAASGateWayWrapper mbaasGatewayWrapper) 
                    throws GatewayException, IOException {
        HttpServletRequest wrappedRequest = httpServletRequest;
        HttpServletResponse httpIntegrityResponseWrapper = httpServletResponse;
        LOGGER.debug("Started integrity check.");
        if (mbaasGatewayWrapper != null && mbaasGatewayWrapper.getGateway() != null
                && mbaasGatewayWrapper.getGateway().isIntegrityCheckOrEncryptionRequired()) {

            if (!requestContext.isRequestpassthrough()) {
                LOGGER.debug("Creating HttpIntegrityRequestWrapper");
                wrappedRequest = new HttpIntegrityRequestWrapper(httpServletRequest,
                        mbaasGatewayWrapper.getGateway());
            }

            if (!requestContext.isResponsePassThrough()) {
                LOGGER.debug("Creating HttpIntegrityResponseWrapper");
                // The response wrapper gets the incoming request's integrity header and content
                // type, both read from the unwrapped request.
                httpIntegrityResponseWrapper = new HttpIntegrityResponseWrapper(httpServletResponse,
                        mbaasGatewayWrapper.getGateway(),
                        httpServletRequest.getHeader("X-Kony-Integrity"),
                        httpServletRequest.getContentType());
            }

        }
        return new HttpIntegrityInfo(wrappedRequest, httpIntegrityResponseWrapper);
    }

    /**
     * uriRequest must be an entity-enclosing request such as POST or PUT, or the cast fails. A
     * request with no entity is hashed with a null stream and is never treated as multipart, while
     * an entity that is present must carry a Content-Type header. The entity is then replaced by
     * an InputStreamEntity of unknown length over the Integrity result's stream. The value
     * returned is randomStr, a semicolon and the hash, for example r1;<hash>.
     */
    public static String prepareRequestIntegrityHeader(HttpRequestBase uriRequest, String randomStr, String integritySalt, String tenantID, String requestID) throws Exception {
        String contentType = null;
        InputStream stream = null;
        HttpEntity httpEntity = ((HttpEntityEnclosingRequestBase) uriRequest).getEntity();
        if(httpEntity != null) {
            stream = httpEntity.getContent();
            contentType = httpEntity.getContentType().getValue();
        }

        // Unlike the response side, this multipart check is case-sensitive.
        Integrity integrity  = GatewayHelper.computeRequestIntegrity(integritySalt,
                                                                      randomStr,
                                                                      stream,
                                                                      StringUtils.contains(contentType, "multipart/form-data"),
                                                                      tenantID,
                                                                      requestID);
        String integrityHeader = randomStr + ";" + integrity.getIntegrityHash();
        LOGGER.debug("Integrity header: {}", integrityHeader);

        ((HttpEntityEnclosingRequestBase)uriRequest).setEntity(new InputStreamEntity(integrity.getInputStream()));

        return integrityHeader;
    }

    public static HttpEntity processResponseIntegrity(String expectedResponseHash, String randomStr, 
            String integritySalt, HttpEntity responseEntity, String tenantID, String requestID) throws Exception {

        Integrity integrity = null;
        // The response must carry a Content-Type header.
        InputStream responseStream = responseEntity.getContent();
        String mimeType = responseEntity.getContentType().getValue();

        // Comparison is on the media type within the header value, so "multipart/form-data; boundary=..."
        // is treated as multipart.
        if (responseStream != null && !StringUtils.containsIgnoreCase(mimeType, "multipart/form-data")) {

            // The whole body is read into memory to compute the hash.
            integrity = GatewayHelper.computeResponseIntegrity(integritySalt,
                                          randomStr,
                                          IOUtils.toByteArray(responseStream),
                                          tenantID,
                                          requestID);
        } else if (StringUtils.containsIgnoreCase(mimeType, "multipart/form-data")) {
            integrity = GatewayHelper.computeResponseIntegrity(integritySalt,
                                                                randomStr,
                                                                null,
                                                                tenantID,
                                                                requestID); // Not needed for computing Hash for Multipart
        }

        LOGGER.debug("Hash expected : {}, hash obtained: {}", expectedResponseHash, integrity.getIntegrityHash());

        // On a match the caller must use the returned entity in place of the original, whose
        // stream has already been read for non-multipart bodies. A mismatch throws
        // MobileFabricRuntimeException.
        if (StringUtils.equals(expectedResponseHash, integrity.getIntegrityHash())) {
            return new InputStreamEntity(integrity.getInputStream());
        } else {
            throw new MobileFabricRuntimeException("Integrity check for HTTP response failed.");
        }
    }


    private IntegrityUtils() {

    }

}

/*
 * Decides whether the servlet request and response are wrapped for integrity checking or
 * encryption, based on the gateway held by the wrapper, and returns the pair to use downstream in
 * an HttpIntegrityInfo. Without a wrapper or gateway, or when the gateway needs neither, the
 * originals are returned unchanged.
 */
package com.solvavo.middleware.utilities;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.request.HttpIntegrityInfo;
import com.solvavo.middleware.request.HttpIntegrityRequestWrapper;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.response.HttpIntegrityResponseWrapper;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IntegrityUtils {
  private static final Logger LOGGER = LogManager.getLogger(IntegrityUtils.class);

  public static HttpIntegrityInfo createIntegrityWrapperIfRequired(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
      RequestContext requestContext, MBAASGateWayWrapper mbaasGatewayWrapper) throws GatewayException, IOException {
    ServletRequest requestToUse = httpServletRequest;
    ServletResponse httpIntegrityResponseWrapper = httpServletResponse;
    LOGGER.debug("Started integrity check.");
    if (mbaasGatewayWrapper != null && mbaasGatewayWrapper.getGateway() != null && mbaasGatewayWrapper.getGateway().isIntegrityCheckOrEncryptionRequired()) {
      // Request and response are wrapped independently; a side the request context marks as
      // pass-through keeps its original object.
      if (!requestContext.isRequestpassthrough()) {
        LOGGER.debug("Creating HttpIntegrityRequestWrapper");
        requestToUse = new HttpIntegrityRequestWrapper(httpServletRequest, mbaasGatewayWrapper.getGateway());
      }
      if (!requestContext.isResponsePassThrough()) {
        LOGGER.debug("Creating HttpIntegrityResponseWrapper");
        // The response wrapper receives the integrity header sent by the client and the request's
        // content type.
        String integrityValue = httpServletRequest.getHeader("X-Kony-Integrity");
        httpIntegrityResponseWrapper =
            new HttpIntegrityResponseWrapper(httpServletResponse, mbaasGatewayWrapper.getGateway(), integrityValue, httpServletRequest.getContentType());
      }
    }
    return new HttpIntegrityInfo((HttpServletRequest) requestToUse, (HttpServletResponse) httpIntegrityResponseWrapper);
  }

  private IntegrityUtils() {}
}

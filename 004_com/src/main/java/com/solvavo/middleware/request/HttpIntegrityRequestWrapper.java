/*
 * Wraps a servlet request so that its body is released only after the gateway has checked it
 * against the integrity header. getInputStream passes the raw body, the header value and a binary
 * flag to the gateway. If the check passes, it serves bytes from the stream that the gateway's
 * result holds. A failed check or a gateway error becomes a runtime exception carrying the
 * integrity-failure opstatus. getReader builds on getInputStream.
 */
package com.solvavo.middleware.request;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * This wrapper processes the integrity check done through gateway
 */
public class HttpIntegrityRequestWrapper extends HttpServletRequestWrapper {
    private static final Logger LOGGER = Logger.getLogger(HttpIntegrityRequestWrapper.class);

    private final Gateway gateway;
    /**
     * The wrapped request is kept so that the raw body and headers are read from it directly, not
     * through this class's overridden getInputStream.
     */
    private final HttpServletRequest request;

    public HttpIntegrityRequestWrapper(HttpServletRequest request, Gateway gateway) throws IOException {
        super(request);
        this.request = request;
        this.gateway = gateway;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Every call reads the underlying body afresh and runs a new gateway check on it.
        final InputStream requestBody = request.getInputStream();
        try {
            final Integrity integrity = checkRequestIntegrity(requestBody);
            // A check that completes but does not pass gets the same opstatus as a gateway error,
            // but no cause is attached.
            if (!integrity.isIntegrityPassed()) {
                throw new MobileFabricRuntimeException(Opstatus.HTTP_INTEGRITY_CHECK_FAILED.getMessage(),
                    Opstatus.HTTP_INTEGRITY_CHECK_FAILED.getCodeAsString());
            }
            // The returned stream hands out bytes from the stream held by the Integrity result, so
            // callers read what the gateway gives back.
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    return false;
                }

                @Override
                public boolean isReady() {
                    return false;
                }

                @Override
                public void setReadListener(ReadListener readListener) {

                }

                @Override
                public int read() throws IOException {
                    return integrity.getInputStream()
                        .read();
                }
            };
        } catch (GatewayException e) {
            // The gateway error is logged and then wrapped, and it is kept as the cause of the
            // thrown exception.
            LOGGER.E()
                .errorLog(Logger.T, "Exception occurred while validating the integrity", e);
            throw new MobileFabricRuntimeException(Opstatus.HTTP_INTEGRITY_CHECK_FAILED.getMessage(),
                Opstatus.HTTP_INTEGRITY_CHECK_FAILED.getCodeAsString(), e);
        }
    }

    /**
     * The reader decodes the checked stream of getInputStream, so a body read as characters is
     * checked too.
     */
    @Override
    public BufferedReader getReader() throws IOException {
        final String encoding = getCharacterEncoding();
        // If the request declares no charset, ISO-8859-1 is used, which is the servlet default.
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "ISO-8859-1"));
    }

    private Integrity checkRequestIntegrity(InputStream requestBody) throws GatewayException {
        // The URI context is expected to have been stored as a request attribute before the body
        // is read.
        final UriContext uriContext = (UriContext) RequestUtils.getAttribute(request, "uricontext");
        // The binary flag is true for a multipart/form-data content type, for example
        // "multipart/form-data; boundary=x", or when the URI context marks the request as binary.
        // StringUtils.contains gives false for a null content type.
        return gateway.checkRequestIntegrity(request.getHeader("X-Kony-Integrity"), requestBody,
            StringUtils.contains(request.getContentType(), "multipart/form-data") || uriContext.isBinary());
    }

}

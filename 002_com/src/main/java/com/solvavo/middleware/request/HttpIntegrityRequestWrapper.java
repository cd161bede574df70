/*
 * Wraps an HTTP request so its body is only readable after a Gateway integrity check, driven by
 * the "X-Kony-Integrity" header and whether the content type is multipart. Each getInputStream
 * call reads the underlying body through the check, and getReader builds on it. A failed check
 * yields null from both methods; a GatewayException is logged and rethrown unchecked.
 */
package com.solvavo.middleware.request;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpIntegrityRequestWrapper extends HttpServletRequestWrapper {

  
    private static final Logger LOGGER = LogManager.getLogger(HttpIntegrityRequestWrapper.class);

    private final Gateway gateway;

    private final HttpServletRequest request;

    public HttpIntegrityRequestWrapper(HttpServletRequest request, Gateway gateway) throws IOException{
	super(request);
	this.request = request;
	this.gateway = gateway;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
	final InputStream requestBody = request.getInputStream();
	try {
	    // The check is repeated on every call, each time consuming the wrapped request's stream
	    // again.
	    final Integrity integrity = checkRequestIntegrity(requestBody);
	    if (integrity.isIntegrityPassed()) {
		return new ServletInputStream() {

		    @Override
		    public int read() throws IOException {
			// Every byte is read from the stream held by the Integrity result, not from the
			// original body.
			return integrity.getInputStream().read();
		    }

		};
	    } else {
		// a body that failed the integrity check is not exposed
		return null;
	    }
	} catch (GatewayException e) {
	    LOGGER.error("Exception occurred while validating the integrity", e);
	    throw new MobileFabricRuntimeException(
		    "Exception occurred while validating the integrity", e);
	}
    }

    @Override
    public BufferedReader getReader() throws IOException {
	final ServletInputStream body = getInputStream();
	if (body == null) {
	    return null;
	}
	final String encoding = getCharacterEncoding();
	// ISO-8859-1 is the servlet default when the request declares no character encoding.
	return new BufferedReader(new InputStreamReader(body, encoding != null ? encoding : "ISO-8859-1"));
    }

    private Integrity checkRequestIntegrity(InputStream requestBody)
	    throws GatewayException {
	// StringUtils.contains returns false for a null content type, so a request without one is
	// checked as non-multipart.
	return gateway.checkRequestIntegrity(request.getHeader("X-Kony-Integrity"), requestBody, StringUtils.contains(request.getContentType(), "multipart/form-data") ? true : false);
    } 

}

/*
 * Adds integrity headers to a servlet response when it is wrapped. The constructor is the class's
 * only code: it asks the gateway for an integrity value built from the domain and MIME type, sets
 * the hash header and a pass-through flag header, and leaves the body alone.
 */
package com.solvavo.middleware.response;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class HttpIntegrityPassThroughResponseWrapper extends KHttpServletResponseWrapper {

    public HttpIntegrityPassThroughResponseWrapper(HttpServletResponse response, Gateway mbaasGateway, String domain, String mimeType) throws IOException, GatewayException {
        super(response);
        // The integrity is computed once, from domain and MIME type alone, before any body exists.
        // A GatewayException propagates out of the constructor before either header is set.
        Integrity integrity = mbaasGateway.generateResponseIntegrity(domain, mimeType, true);

        // This uses addHeader rather than setHeader, so any expose list already present is kept
        // and this entry is appended. That lets cross-origin browser scripts read the integrity
        // header.
        response.addHeader("Access-Control-Expose-Headers", "X-Kony-Integrity");
        response.setHeader("X-Kony-Integrity", integrity.getIntegrityHash());
        response.setHeader("X-Kony-Passthrough", String.valueOf(Boolean.TRUE));
    }

}

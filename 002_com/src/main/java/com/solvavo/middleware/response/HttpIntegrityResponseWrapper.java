/*
 * Response wrapper whose getWriter always returns the single HttpIntegrityPrintWriter built in the
 * constructor, so text written by later code goes through that writer's integrity handling.
 */
package com.solvavo.middleware.response;

import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class HttpIntegrityResponseWrapper extends KHttpServletResponseWrapper {

    private final PrintWriter writer;

    public HttpIntegrityResponseWrapper(HttpServletResponse response, Gateway mbaasGateway, String integrityHeader, String mimeType) throws IOException {
        super(response);
        this.writer = new HttpIntegrityPrintWriter(response, mbaasGateway, integrityHeader, mimeType);
    }

    public PrintWriter getWriter() {
        return this.writer;
    }
}

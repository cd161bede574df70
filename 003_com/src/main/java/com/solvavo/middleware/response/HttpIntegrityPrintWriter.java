/*
 * A PrintWriter over the response's own writer that signs each write(String) call through the
 * gateway. When the text is non-blank and the MIME type is neither multipart/form-data nor
 * application/octet-stream, the gateway produces an integrity result from the UTF-8 bytes. The
 * hash goes into a response header, and the gateway's returned stream is written in place of the
 * original text. Blank text, or an excluded MIME type, writes nothing through this method. On a
 * gateway or I/O failure, an error message built from the integrity-failure result code is written
 * instead.
 */
package com.solvavo.middleware.response;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.exceptions.ExceptionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpIntegrityPrintWriter extends PrintWriter {

    private final static Logger LOGGER = LogManager.getLogger(HttpIntegrityPrintWriter.class);

    private final Gateway mbaasGateway;
    private final String integrityHeader;
    private final String mimeType;
    private final HttpServletResponse response;

    public HttpIntegrityPrintWriter(HttpServletResponse response, Gateway mbaasGateway, String integrityHeader, String mimeType)
            throws IOException {
        super(response.getWriter());
        this.response = response;
        this.mbaasGateway = mbaasGateway;
        this.integrityHeader = integrityHeader;
        this.mimeType = mimeType;
    }

    @Override
    public void write(String string) {
        LOGGER.debug("Inside write method of HttpIntegrityPrintWriter class");
        Integrity integrity;
        try {
            // Blank means null, empty or whitespace only. The MIME comparison ignores case, so
            // "Application/Octet-Stream" is excluded too.
            if (StringUtils.isNotBlank(string) && !"multipart/form-data".equalsIgnoreCase(mimeType)
                    && !"application/octet-stream".equalsIgnoreCase(mimeType)) {
                integrity = mbaasGateway.generateResponseIntegrity(integrityHeader, string.getBytes(StandardCharsets.UTF_8),
                        mimeType);

                // The headers are set before the body reaches super.write, because servlet
                // containers ignore header changes once the response is committed.
                response.addHeader("Access-Control-Expose-Headers", "X-Kony-Integrity");
                response.setHeader("X-Kony-Integrity", integrity.getIntegrityHash());
                // The body written is the content of the integrity input stream, decoded as UTF-8,
                // not the string passed in.
                super.write(IOUtils.toString(integrity.getInputStream(), StandardCharsets.UTF_8));
            }
        } catch (GatewayException | IOException ex) {
            // The message is written through super, so it bypasses the signing logic above and is
            // never itself signed.
            super.write(ExceptionUtil.getErrorMsg(ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER.getCode(),
                    ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER.getMessage()));
        }

    }
}

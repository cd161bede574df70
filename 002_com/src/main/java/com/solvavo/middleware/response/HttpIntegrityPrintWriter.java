/*
 * Wraps the servlet response writer so that a string written to it is first passed to the gateway,
 * which returns an integrity hash and a stream. The hash is set as the X-Kony-Integrity header,
 * and the stream's text, not the original string, becomes the body. For multipart/form-data only
 * the header is produced, and no body is written here. A gateway or I/O failure writes an error
 * message built from FAILURE_GENERATE_INTEGRITY_HEADER instead.
 */
package com.solvavo.middleware.response;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpIntegrityPrintWriter extends PrintWriter {

    private static final Logger LOGGER = LogManager.getLogger(HttpIntegrityPrintWriter.class);

    private final Gateway mbaasGateway;

    private final String integrityHeader;

    private final String mimeType;

    private final HttpServletResponse response;

    public HttpIntegrityPrintWriter(HttpServletResponse response, Gateway mbaasGateway, String integrityHeader, String mimeType) throws IOException {
        // Calling response.getWriter() here obtains the real writer at construction time, and
        // everything super writes goes straight to it.
        super(response.getWriter());
        this.response = response;
        this.mbaasGateway = mbaasGateway;
        this.integrityHeader = integrityHeader;
        this.mimeType = mimeType;
    }

    @Override
    public void write(String content) {

        LOGGER.debug("Inside write method of HttpIntegrityPrintWriter class");
        try {
            Integrity integrity = null;
            // Blank or whitespace-only content outside multipart is neither sent to the gateway
            // nor written, so write("  ") produces no output at all.
            if(StringUtils.isNotBlank(content) && !"multipart/form-data".equalsIgnoreCase(mimeType)){
                integrity = mbaasGateway.generateResponseIntegrity(integrityHeader, content.getBytes(StandardCharsets.UTF_8), mimeType);
                // Headers are set before super.write because once the response is committed, later
                // header changes would not reach the client.
                response.setHeader("Access-Control-Expose-Headers", "X-Kony-Integrity");
                response.setHeader("X-Kony-Integrity", integrity.getIntegrityHash());
                super.write(IOUtils.toString(integrity.getInputStream(), StandardCharsets.UTF_8));
            }

            if("multipart/form-data".equalsIgnoreCase(mimeType)){
                integrity = mbaasGateway.generateResponseIntegrity(integrityHeader, null, "multipart/form-data");
                response.setHeader("Access-Control-Expose-Headers", "X-Kony-Integrity");
                response.setHeader("X-Kony-Integrity", integrity.getIntegrityHash());
            }

        } catch (GatewayException | IOException e) {
            MiddlewareException me = new MiddlewareException(ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER.getCode(),
                    ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER.getMessage(), -1, e);
            super.write(ObjectServiceUtil.getErrorMsgByMiddlewareException(me));
        }
    }
}

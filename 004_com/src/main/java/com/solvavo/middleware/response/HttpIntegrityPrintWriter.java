/*
 * Wraps the servlet response writer so each string written goes through the gateway's
 * response-integrity generation. The resulting hash is set as the X-Kony-Integrity header, and the
 * body the gateway returns is written in place of the original string. Headers are set inside
 * write, so they take effect only while the response can still accept headers.
 */
package com.solvavo.middleware.response;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.ExceptionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Prints a services response which was configured for integrity.
 * 
 */
public class HttpIntegrityPrintWriter extends PrintWriter {

	private static final Logger LOGGER = Logger.getLogger(HttpIntegrityPrintWriter.class);

	private final HttpServletResponse response;
	private final Gateway mbaasGateway;
	private final String integrityHeader;
	private final String mimeType;

	public HttpIntegrityPrintWriter(HttpServletResponse response, Gateway mbaasGateway, String integrityHeader, String mimeType)
			throws IOException {
		super(response.getWriter());
		this.response = response;
		this.mbaasGateway = mbaasGateway;
		this.integrityHeader = integrityHeader;
		this.mimeType = mimeType;
	}

	@Override
	public void write(String content) {
		LOGGER.D().debugLog(Logger.T, "Inside write method of HttpIntegrityPrintWriter class");
		try {
			Integrity integrity = null;
			// Integrity is generated only for non-blank content whose mime type is neither
			// multipart/form-data nor application/octet-stream.
			if (StringUtils.isNotBlank(content) && !"multipart/form-data".equalsIgnoreCase(mimeType)
					&& !"application/octet-stream".equalsIgnoreCase(mimeType)) {

				integrity = this.mbaasGateway.generateResponseIntegrity(integrityHeader,
						content.getBytes(StandardCharsets.UTF_8), mimeType);
				// Listing the header in Access-Control-Expose-Headers lets cross-origin browser
				// scripts read it.
				response.addHeader("Access-Control-Expose-Headers", "X-Kony-Integrity");
				response.setHeader("X-Kony-Integrity", integrity.getIntegrityHash());

				// The gateway's returned stream is decoded as UTF-8, the same charset used to
				// encode the content for hashing.
				super.write(IOUtils.toString(integrity.getInputStream(), StandardCharsets.UTF_8));
			}
		} catch (GatewayException | IOException e) {
			// A gateway or stream-read failure writes the integrity-failure error message as the
			// body instead.
			super.write(ExceptionUtil.getErrorMsg(ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER.getCode(), ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER.getMessage()));
		}
	}

}

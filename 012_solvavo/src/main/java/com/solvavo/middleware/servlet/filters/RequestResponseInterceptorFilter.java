/*
 * Writes each request to a recording when the configuration flag is on. The response is wrapped so
 * its output goes to a file named after that recording with the suffix `_expected_output.json`.
 * When the flag is off, the request passes through unchanged.
 */
package com.solvavo.middleware.servlet.filters;

import com.solvavo.middleware.tool.RecordingResponseWrapper;
import com.solvavo.middleware.tool.RecordingUtils;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares order 35 and binds the filter by servlet names, so the composite filter matches it only
 * through the servlet mapping.
 */
@IntegrationCustomFilter(filterOrder = 35, servletNames = { "MWServlet","AppServices" })
public class RequestResponseInterceptorFilter implements Filter {

	private boolean isRecordingEnabled;

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		// Read once at init with default false, so a later configuration change takes effect only
		// after the filter is initialised again.
		isRecordingEnabled = ConfigUtility.getBoolean("KONY_SERVER_RECORD_SERVICE_REQUEST_RESPONSE", false);
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (isRecordingEnabled) {
			String filePath = RecordingUtils.recordRequestAndReturnFilePath(request);
			File file = MiddlewareIOUtils.getFileForFileNameAndExtension(filePath, "_expected_output.json");
			// `new PrintWriter(File)` creates or truncates the file; if it cannot be opened, a
			// `FileNotFoundException` propagates before the chain runs.
			response = new RecordingResponseWrapper((HttpServletResponse) response,
					new PrintWriter(file));
		}
		chain.doFilter(request, response);
	}
}

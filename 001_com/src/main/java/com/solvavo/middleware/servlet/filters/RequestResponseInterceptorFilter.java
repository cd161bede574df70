/*
 * When a boolean configuration flag is on, records each request through RecordingUtils. It then
 * swaps the response for a recording wrapper that writes to a file named after the recording path
 * with the suffix "_expected_output.json". When the flag is off, the request passes through
 * untouched. The annotation gives order 35 and two servlet names, so the composite filter applies
 * it by servlet name.
 */
package com.solvavo.middleware.servlet.filters;

import com.solvavo.middleware.response.RecordingResponseWrapper;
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
 * Filter implementation class RequestResponseInterceptorFilter
 *
 */
@IntegrationCustomFilter(filterOrder = 35, servletNames = {
        "MWServlet", "AppServices" }, defaultFilter = true)
public class RequestResponseInterceptorFilter implements Filter {

	// Read once in init and defaulting to false, so changing the setting takes effect only when
	// the filter is initialized again.
	private boolean isRecordingEnabled;

	/**
	 * @see Filter#init(FilterConfig)
	 */

	public void init(FilterConfig fConfig) throws ServletException {
		isRecordingEnabled = ConfigUtility
				.getBoolean("KONY_SERVER_RECORD_SERVICE_REQUEST_RESPONSE", false);
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (isRecordingEnabled) {
			String filePath = RecordingUtils.recordRequestAndReturnFilePath(request);
			final File file = MiddlewareIOUtils.getFileForFileNameAndExtension(filePath,
					"_expected_output.json");
			// PrintWriter(File) creates or truncates the file and throws FileNotFoundException
			// when it cannot be opened; the cast requires an HTTP response.
			response = new RecordingResponseWrapper((HttpServletResponse) response, new PrintWriter(file));
		}
		// Downstream output goes through the wrapper whenever recording replaced the response
		// above.
		chain.doFilter(request, response);
	}

}

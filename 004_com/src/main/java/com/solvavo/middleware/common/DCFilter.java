/*
 * Servlet filter step that starts the per-request device log bean, passes OPTIONS requests
 * straight down the chain, and for every other request defaults the body encoding to UTF-8 and
 * records diagnostic context fields before continuing the chain.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.common.HttpMethods;

import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DCFilter extends AbstractFilter {
	private static final Logger LOGGER = Logger.getLogger(DCFilter.class);

	@Override
	public void doFilterCore(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws Exception {
		
		DiagnosticLogService.initDeviceRequestResponseLogBean(request);
		
		if (request.getMethod().equals(HttpMethods.OPTIONS.name())) {
			LOGGER.D().debugLog(
					Logger.T,
					"Request method is OPTIONS.");
			chain.doFilter(request, response);
			return;
		}
		// This runs before addDiagnosticContext, which may read request parameters, because the
		// servlet API ignores a new encoding once the parameters have been parsed.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding(StandardCharsets.UTF_8.name());
		}
		
		DiagnosticContextHelper.addDiagnosticContext(request);
		
		chain.doFilter(request, response);
	}

}

/*
 * Runs each request through the rest of the chain behind a wrapper that hides the Content-Type
 * header. Any exception thrown downstream becomes a JSON error body, with the HTTP status taken
 * from a DataAccessException.
 */
package com.wellato.foundation.common.filters;

import com.wellato.foundation.common.dataaccess.exception.DataAccessException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AppServicesFilter implements Filter {
	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		PrintWriter out = null;
		try {
			// Only getHeader is overridden. It matches "Content-Type" in any letter case, so
			// downstream code that reads that header by name sees null, while all other headers
			// pass through.
			HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(
					(HttpServletRequest) request) {
				@Override
				public String getHeader(String key) {
					if (key.equalsIgnoreCase("Content-Type")) {
						return null;
					}
					return super.getHeader(key);
				}
			};
			filterChain.doFilter(wrapper, response);

		} catch (Exception ex) {
			DataAccessException dae;
			// The cause is inspected; an exception without a cause is wrapped itself (a null
			// cause would make the wrapping throw).
			Throwable t = ex.getCause() != null ? ex.getCause() : ex;
			// For example, a ServletException wrapping a DataAccessException yields that inner
			// exception's status and JSON. Any other cause is wrapped in a new DataAccessException
			// with a null second argument.
			if (!(t instanceof DataAccessException)) {
				dae = new DataAccessException(t, null);
			} else {
				dae = (DataAccessException) t;
			}
			HttpServletResponse httpServletResponse = (HttpServletResponse) response;
			JSONObject jsonObject = dae.getJson(null);
			httpServletResponse.setStatus(dae.getHttpstatus());
			String responseString = jsonObject.toString();
			out = response.getWriter();
			out.print(responseString);
		}
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException {
	}
}

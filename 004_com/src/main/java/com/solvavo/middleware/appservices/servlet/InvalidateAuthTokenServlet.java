/*
 * Removes an auth token from the gateway cache and answers with a JSON message: 200 on success, or
 * 500 when the gateway reports a failure.
 */
package com.solvavo.middleware.appservices.servlet;

import com.google.gson.Gson;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InvalidateAuthTokenServlet extends HttpServlet {

	private static final long serialVersionUID = -5621343748117116880L;

	private static final Logger LOGGER = Logger.getLogger(InvalidateAuthTokenServlet.class);

	/**
	 * Overrides service rather than a single doX method, so every HTTP method takes this path; the
	 * header value is passed on even when it is absent and therefore null.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map<String, Object> responseData = new LinkedHashMap<String, Object>();
		try {

			String authToken = request.getHeader("X-Kony-Authorization");

			cleanupTokenInGatewayCache(authToken);

			responseData.put("message", "Invalidated the provided token");
			response.setStatus(HttpServletResponse.SC_OK);

		} catch (GatewayException e) {
			// Only GatewayException is caught; the body is still written after the catch, with a
			// fixed message instead of the exception text.
			LOGGER.W().warnLog(Logger.T, "Failed to invalidate auth token", e);

			responseData.put("message", "Failed to invalidate auth token");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		String responseJson = new Gson().toJson(responseData);
		response.setContentType("application/json");
		response.getWriter().write(responseJson);
	}

	/**
	 * Protected and separate from service, so a subclass can replace the gateway call without
	 * changing the response handling.
	 */
	protected void cleanupTokenInGatewayCache(String authToken) throws GatewayException {

		GatewayHelper.cleanupTokenInGatewayCache(authToken);
	}
}

/*
 * Answers metadata GET requests by marking the request valid for metrics, handing it to the shared
 * metadata executor, then adding the configured custom response headers. Any failure is logged and
 * rethrown.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.config.ConfigProperty;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.utilities.ResponseUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves object service metadata requests.
 */

public class MetadataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(MetadataServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			MetricsUtils.setServiceIsValid(request);

			MetadataRequestExecutor.getInstance().executeRequest(request, response);
			
			// Runs only after the executor returns normally; if any earlier step throws, these
			// headers are never added.
			ResponseUtils.setUserConfiguredResponseHeaders(response,
					(ConfigProperty) ServerProperties.CUSTOM_SERVICE_RESPONSE_HEADERS);
		} catch (Throwable t) {
			// Catching Throwable means errors as well as exceptions from any step reach the
			// container as a ServletException wrapping a DataAccessException.
			LOGGER.E().errorLog(Logger.T, "Error occurred in getMetadata ", t);
			DataAccessException dae = new DataAccessException(t);
			throw new ServletException(dae);
		}

	}

}

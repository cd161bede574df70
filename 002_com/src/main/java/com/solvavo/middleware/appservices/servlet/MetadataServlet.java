/*
 * Handles GET only. It marks the service as valid for metrics and then delegates to the metadata
 * executor singleton. Any throwable is logged and rethrown as
 * ServletException(DataAccessException(cause)).
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger(MetadataServlet.class);
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		try {
			MetricsUtils.setServiceIsValid(request);
			MetadataRequestExecutor.getInstance().executeRequest(request, response);
		} catch (Throwable t) {
			LOGGER.error("Error occurred in getMetadata ", t);
			DataAccessException dae = new DataAccessException(t);
			ServletException servletException = new ServletException(dae);
			throw servletException;
		}
	}
	
}

/*
 * Writes log text sent by devices to the server log, one logger error entry per line of the POST
 * body, while the KONY_SERVER_LOG_DEVICE_LOGS setting is on (default true); otherwise it answers
 * 404.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.servlet.AbstractServlet;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DeviceLogServlet extends AbstractServlet {

	private final static Logger LOGGER = Logger.getLogger(DeviceLogServlet.class);

	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (ConfigUtility.getBoolean("KONY_SERVER_LOG_DEVICE_LOGS", true)) {
			String json;
			final BufferedReader reader = request.getReader();
			// The reader is closed quietly in finally so a read failure still releases it; an
			// empty body logs nothing.
			try {
				while ((json = reader.readLine()) != null) {
					LOGGER.error(json);
				}
			} finally {
				Closer.closeQuietly(reader);
			}
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}


}

/*
 * Accepts device logs posted by clients. While the device-log setting is on, it writes each line
 * of the request body to the server log at error level and returns the client log level in a
 * response header. Otherwise it answers 404 without reading the body.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.middleware.common.Closer;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.servlet.AbstractServlet;
import com.solvavo.middleware.utilities.LoggerUtility;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceLogServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(DeviceLogServlet.class);

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Reads the setting on each request, so a configuration change applies without a restart.
        boolean collectDeviceLogs = (Boolean) LoggerProperties.KONY_SERVER_LOG_DEVICE_LOGS.getFromConfig();

        if (collectDeviceLogs) {
            BufferedReader reader = request.getReader();
            String json;
            try {
                while ((json = reader.readLine()) != null) {
                    // Each body line becomes its own log entry, so a multi-line JSON payload is
                    // split across entries.
                    LOGGER.E().errorLog(Logger.T, json);
                }
            } finally {
                // In finally, so the reader is closed and the header added even if reading fails
                // partway.
                Closer.closeQuietly(reader);
                LoggerUtility.addClientLogLevelInResponseHeader(request, response);
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }

    }
}

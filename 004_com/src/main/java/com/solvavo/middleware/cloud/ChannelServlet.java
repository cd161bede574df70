/*
 * Answers channel requests with the value of the cloud-channels init parameter. The value is read
 * once in init and written as the JSON body of each POST, while GET only returns a fixed
 * not-supported text. Failures in either handler are caught and logged, not propagated.
 */
package com.solvavo.middleware.cloud;

import com.wellato.mobilefabric.temenos.Logger;

import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ChannelServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ChannelServlet.class);
    private static final String CLOUD_CHANNELS = "cloud-channels";
    /**
     * Replaced in init by the init parameter, which is null when not configured; the blank checks
     * in doPost cover that case.
     */
    private String buildPlatforms = "";

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        buildPlatforms = config.getInitParameter(CLOUD_CHANNELS);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            PrintWriter pw = response.getWriter();
            pw.write("Channel HTTP GET is not supported.");
            pw.flush();
        } catch (Throwable t) {
            LOGGER.E().errorLog(Logger.T, "caught throwable at top level", t);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.D().debugLog(Logger.T, "***Channel servlet called***");
            LOGGER.D().debugLog(Logger.T, "Build platforms Output: {}", buildPlatforms);
            // Stays 0 when no platforms are configured, so the reply is an empty 200 response.
            int contentLength = 0;

            if (StringUtils.isNotBlank(buildPlatforms)) {
                contentLength = buildPlatforms.length();
            }

            // Status and headers are set before the writer is used, since they must be in place
            // before the body is committed.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentLength(contentLength);
            response.setHeader("Content-Length", contentLength + "");
            response.setContentType("application/json");
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");

            // The body is written only when non-blank, matching the zero Content-Length declared
            // above.
            if (StringUtils.isNotBlank(buildPlatforms)) {
                PrintWriter pw = response.getWriter();
                pw.write(buildPlatforms);
                pw.flush();
            }
        } catch (Throwable t) {
            LOGGER.E().errorLog(Logger.T, "Exception while getting build platforms info", t);
        }
    }
}

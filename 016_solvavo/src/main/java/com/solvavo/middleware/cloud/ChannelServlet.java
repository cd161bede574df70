/*
 * Returns the build-platform JSON configured for the servlet. init reads the "cloud-channels" init
 * parameter once into buildPlatforms. Each POST writes that text unchanged as application/json
 * with no-cache headers. GET only writes a fixed notice.
 */
package com.solvavo.middleware.cloud;

import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class ChannelServlet
 */

public class ChannelServlet extends HttpServlet {

    private static final Logger LOGGER = LogManager.getLogger(ChannelServlet.class);
    private static final long serialVersionUID = 1L;
    /**
     * Stays "" until init runs, and becomes null if the init parameter is absent; doPost treats
     * both the same as blank.
     */
    private String buildPlatforms = "";
    private static final String CLOUD_CHANNELS = "cloud-channels";

    /**
     * {@inheritDoc}
     * 
     * @see HttpServlet#HttpServlet()
     */
    public ChannelServlet() {
        super();
    }

    /**
     * {@inheritDoc}
     * 
     * @see HttpServlet#init(ServletConfig)
     * 
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // This value is read only here, so changing it requires reinitialising the servlet.
        this.buildPlatforms = config.getInitParameter(CLOUD_CHANNELS);
    }

    /**
     * {@inheritDoc}
     * 
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            PrintWriter pw = response.getWriter();
            // Only the message is written; the status is left at the container default.
            pw.write("Channel HTTP GET is not supported.");
            pw.flush();
        } catch (Throwable t) {
            LOGGER.error("caught throwable at top level", t);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.debug("*********************Channel servlet called **********************************");

            PrintWriter pw = null;
            // Stays 0 when no platforms are configured, so the reply is an empty 200 with
            // Content-Length 0.
            int contentLength = 0;
            if (StringUtils.isNotBlank(this.buildPlatforms)) {
                // This is the character count of the string, and the same value is given to both
                // setContentLength and the explicit header.
                contentLength = this.buildPlatforms.length();
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentLength(contentLength);
            response.setHeader("Content-Length",contentLength + "");
            response.setContentType("application/json");
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            LOGGER.debug("Build platforms Out put *********************** {}", this.buildPlatforms);
            // The writer is opened only when there is content, which matches the zero length
            // declared above.
            if (StringUtils.isNotBlank(this.buildPlatforms)) {
                pw = response.getWriter();
                pw.write(this.buildPlatforms);
                pw.flush();
            }
        } catch (Throwable t) {
            LOGGER.error("Exception while getting build platforms info", t);
        }
    }

}

package com.solvavo.middleware.appservices.servlet;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.JsonUtil;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class is used to fetch the client configuration properties
 * which is being set in the application project settings configuration file.
 */

public class ClientConfigurationServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(ClientConfigurationServlet.class);

	/**
     * The {@code doGet} will fetch the client properties which is being set in the application
     * project settings configuration file.
     * 
     * @param request
     *            the HttpServletRequest from the client
     * 
     * @param response
     *            the HttpServletResponse that will give to the client
     */

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {

        LOGGER.D().debugLog(Logger.T, "In ClientConfigurationServlet GET Method");
       
        try {
        	
        	// Client properties are read from the tenant resolved from this request.
        	TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
            LOGGER.D().debugLog(Logger.T, "Fetching client configuration...");
            ConfigurationProperties configProperties = tenantBean.getConfigurationProperties();

            Map<String, String> clientProperties = configProperties.getAllClientAppProperties();
            // Must precede getWriter, because a charset set after the writer is obtained no longer
            // applies to it.
            response.setContentType("application/json; charset=UTF-8");

            PrintWriter pw = response.getWriter();
            // The whole property map is written as one JSON object; an empty map gives "{}".
            pw.write(JsonUtil.toJSON(clientProperties));
            pw.flush();

            LOGGER.D().debugLog(Logger.T, "Exiting ClientConfigurationServlet GET Method");
        } catch (IOException e) {
            // Only IOException is handled here; other exceptions go to the container. Setting the
            // status has no effect if the response is already committed.
            LOGGER.E().errorLog(Logger.T, "Unable to process client configuration request", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }
}

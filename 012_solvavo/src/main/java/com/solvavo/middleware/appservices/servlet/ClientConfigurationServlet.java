/*
 * Answers GET with the client-app properties of the tenant in the request, written as one flat
 * JSON object. The tenant comes from the "tenantBean" request attribute, so that attribute must be
 * set before this servlet runs.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.tenant.TenantBean;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ClientConfigurationServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ClientConfigurationServlet.class);
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.debug("\n In ClientConfigurationServlet GET Method ------- \n");
        try {
            // Only IOException is caught below, so a missing tenant attribute ends the call with
            // an unchecked exception.
            TenantBean tenantBean = (TenantBean) request.getAttribute("tenantBean");
            LOGGER.debug("Fetching client configuration...");
            ConfigurationProperties configProperties = tenantBean.getConfigurationProperties();
            Map<String, String> clientProperties = configProperties.getAllClientAppProperties();
            // Each map entry becomes one JSON member. For example, {a=1} becomes {"a":"1"}.
            JSONObject json = new JSONObject(clientProperties);
            String responseBody = json.toString();
            response.setContentType("application/json; charset=UTF-8");
            PrintWriter pw = response.getWriter();
            pw.write(responseBody);
            pw.flush();
            LOGGER.debug("\n Exiting ClientConfigurationServlet GET Method ------- \n");       
        } catch (IOException e) {
            LOGGER.error("Unable to process client configuration request", e);
            // The 500 status is set only when writing fails, so part of the body may already be
            // sent.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }   
}

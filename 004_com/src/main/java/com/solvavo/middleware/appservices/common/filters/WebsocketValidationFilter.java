/*
 * Validates the opening request of a ClientEvents connection. It requires a non-blank clientUUID
 * parameter and stores the request's tenant bean in TenantBeanCache under that id before passing
 * the request on. A missing id throws MiddlewareEventsException; the handler registered in init
 * turns it into a 401 status plus a JSON body holding the exception's opstatus code and message,
 * written by sendJson.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.TenantBeanCache;
import com.solvavo.middleware.api.events.exceptions.MiddlewareEventsException;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs only for ClientEvents, at order 24.
 */
@IntegrationCustomFilter(
        filterOrder = 24,
        servletNames = "ClientEvents",
        defaultFilter = true)
public class WebsocketValidationFilter extends AbstractFilter {

    private static final Logger LOGGER = com.wellato.mobilefabric.temenos.Logger.getLogger(WebsocketValidationFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        //Leveraging custom filter exception handling mechanism
        addExceptionHandler(MiddlewareEventsException.class, (req, res, ex1) -> {
            // The status is set before sendJson obtains the writer, because a status change after
            // the body is committed has no effect.
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            sendJson(ex1, res);
        });
    }

    @Override
    protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws Exception {
        // get client id from request
        String clientUUID = request.getParameter("clientUUID");
        if (StringUtils.isBlank(clientUUID)) {
            LOGGER.E().errorLog(Logger.T, "Client UUID missing in request parameter.");
            // Throwing here skips the cache entry and the chain; init's handler builds the
            // response from this exception.
            throw new MiddlewareEventsException(Opstatus.CLIENT_EVENTS_WEBSOCKET_ERROR_ON_OPEN_MISSING_PARAMETER,
                    new Object[]{"clientId"});
        }
        // The tenant bean is cached before the chain continues, so it is already available under
        // this UUID when the servlet handles the connection.
        TenantBeanCache.add(clientUUID, TenantUtilities.getTenantBeanFromRequest(request));
        chain.doFilter(request, response);

    }

    /**
     * Writes {"opstatus": code, "errmsg": message} as application/json to the response writer.
     */
    private void sendJson(MiddlewareEventsException exception, HttpServletResponse httpResponse) throws IOException {
        httpResponse.setContentType("application/json");
        JsonObject json = new JsonObject();
        json.addProperty("opstatus", exception.getOpstatusCode());
        json.addProperty("errmsg", exception.getMessage());

        PrintWriter printWriter = null;
        // Write failures, including a failing getWriter, are logged, not rethrown, so the
        // exception handler still completes with the 401 already set.
        try {
            printWriter = httpResponse.getWriter();
            printWriter.write(json.toString());
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Failed writing message to writer", e);
        } finally {
            // Flushes only when a writer was obtained; the writer is not closed here.
            if (null != printWriter) {
                LOGGER.D().debugLog(Logger.T, "Flushing writer");
                printWriter.flush();
            }
        }

    }

}

/*
 * Saves the request payload to a file when the response has already been wrapped for recording,
 * and stores that file's path in the request's recording details. The request then always
 * continues down the chain.
 */
package com.solvavo.middleware.servlet.filters;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.response.RecordingResponseWrapper;
import com.solvavo.middleware.tool.RecordingDetails;
import com.solvavo.middleware.tool.RecordingUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Because defaultFilter is true, KonyFilterChain reports no timer or metrics for this filter.
 */
@IntegrationCustomFilter(filterOrder = 70, servletNames = { "MWServlet", "AppServices" }, defaultFilter = true)
public class RecordingFilter extends AbstractFilter {
    private static final Logger LOGGER = Logger.getLogger(RecordingFilter.class);

    @Override
    protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws Exception {
        // Unwrapped responses skip recording and go straight on.
        if (response instanceof RecordingResponseWrapper) {
            LOGGER.D().debugLog(Logger.T, "Recording the request payload.");
            String filePath = RecordingUtils.recordRequestAndReturnFilePath(request);
            LOGGER.D().debugLog(Logger.T, "Adding {} file path to recording details", filePath);
            // Expects the RECORDING_DETAILS attribute to be present whenever the response is
            // wrapped for recording.
            RecordingDetails recordingDetails = (RecordingDetails) RequestUtils.getAttribute(request,
                    "RECORDING_DETAILS");
            recordingDetails.setFilePath(filePath);
        }
        chain.doFilter(request, response);
    }
}

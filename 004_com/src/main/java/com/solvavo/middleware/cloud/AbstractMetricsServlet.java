/*
 * Handles POSTed client metrics. When metrics are enabled, it reads the konyreportingparams JSON
 * from the request and adds the remote IP, user agent, request id and cache id. It then passes the
 * result to a subclass through sendMetricsParams. The subclass decides where metrics go and where
 * the cache id comes from. When metrics are disabled, it replies with opstatus 0. The JSON result
 * is written with no-cache headers, and the HTTP status follows opstatus: 200 for 0 and 400
 * otherwise.
 */
package com.solvavo.middleware.cloud;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.JSONBuilder;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class AbstractMetricsServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(AbstractMetricsServlet.class);

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        try {
            String resultJson;

            // With metrics off, the client still gets a success-shaped reply with status 200, and
            // processMetrics, including the diagnostic log setup, is skipped.
            if (MetricsUtils.isMetricsEnabled()) {
                resultJson = processMetrics(request, response);
            } else {
                LOGGER.D().debugLog(Logger.T, "Metrics is turned off");
                resultJson = JSONBuilder.createWith("opstatus", 0).toString();
                response.setStatus(HttpServletResponse.SC_OK);
            }

            response.setContentType(MiddlewareUtils.getContentType());
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            try(PrintWriter wtr = response.getWriter()) {
                wtr.write(resultJson);
            }
        } catch (Exception e) {
            // Any exception, including one from a subclass hook or from malformed parameter JSON,
            // is only logged here, and no body is written by this method.
            LOGGER.E().errorLog(Logger.T, "Exception while logging session tracking information ", e);
        }
    }

    private String processMetrics(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Taken before any parsing and passed to the subclass as currentTime.
        long currentTime = System.currentTimeMillis();
        JSONObject resultJson = new JSONObject();
        // opstatus starts at 1 and becomes 0 only when sendMetricsParams returns exactly
        // "Success", so missing or blank parameters lead to status 400.
        resultJson.put("opstatus", 1);

        DiagnosticLogService.initDeviceRequestResponseLogBean(request);

        final KHttpServletRequestWrapper requestWrapper = KHttpServletRequestWrapper.getKHttpServletRequestWrapper(request, false);
        String konyreportingparams = requestWrapper.getParameter("konyreportingparams");

        LOGGER.D().debugLog(Logger.T, "Kony reporting params are: {}", konyreportingparams);

        int status;

        if (StringUtils.isNotBlank(konyreportingparams)) {
            // A value that is not valid JSON throws here and ends in the catch block of doPost.
            JSONObject reportsParams = new JSONObject(konyreportingparams);

            reportsParams.put("rip", MetricsUtils.getRemoteIp(request, reportsParams));

            MetricsUtils.addUserAgent(request, reportsParams);

            String requestId = RequestUtils.getRequestId(request);
            reportsParams.put("rid", requestId);

            // sid is added only when the subclass finds a cache id; otherwise the parameters are
            // sent without it.
            final Object cacheId = getCacheId(request);
            if(cacheId != null) {
                reportsParams.put("sid", cacheId);
            } else {
                LOGGER.D().debugLog(Logger.T, "Cache Id is null from request for setting sid parameter.");
            }

            TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
            String result = sendMetricsParams(tenantBean, reportsParams, currentTime);
            if (("Success").equals(result)) {
                resultJson.put("opstatus", 0);
                // The requestId in the reply is the same id placed in rid of the sent parameters.
                resultJson.put("requestId", requestId);
            }
        } else {
            LOGGER.D().debugLog(Logger.T, "Reporting params not found in the request");
        }

        LOGGER.D().debugLog(Logger.T, "SQS result {}", resultJson);

        if (resultJson.getInt("opstatus") == 0) {
            status = 200;
        } else {
            status = 400;
        }

        LOGGER.D().debugLog(Logger.T, "Response Status {}", status);
        response.setStatus(status);
        return resultJson.toString();
    }

    /**
     * Called once per request with the enriched parameters and the start time of processMetrics;
     * returning "Success" gives status 200, and any other value, including null, gives 400.
     */
    protected abstract String sendMetricsParams(TenantBean<AppCache> tenantBean, JSONObject reportsPrams, long currentTime) throws Exception;

    /**
     * Returning null leaves sid out of the sent parameters.
     */
    protected abstract Object getCacheId(HttpServletRequest request);
}

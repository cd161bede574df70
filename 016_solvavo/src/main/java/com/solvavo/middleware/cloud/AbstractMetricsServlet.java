/*
 * Answers metric-report POSTs by handing the client's reporting data to a subclass that forwards
 * it to cloud storage. doPost checks whether metrics are on, then either runs processMetrics or
 * replies with a fixed success body. processMetrics parses the reporting JSON and adds the remote
 * IP, user agent, request id and, when available, a session value. It then calls the abstract
 * sendMetricsParams, and its result decides both the opstatus and the HTTP status. Subclasses
 * supply the cloud-specific send through sendMetricsParams and the session value through
 * getCacheId.
 */
package com.solvavo.middleware.cloud;

import com.wellato.mobilefabric.util.JSONBuilder;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Base Servlet to write the metrics to cloud
 * 
 *
 */
public abstract class AbstractMetricsServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger(AbstractMetricsServlet.class);
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        // Any failure, including malformed reporting JSON, ends here and is only logged, so the
        // client gets whatever status was already set and no body.
        try{

            String resultJson;
            // When metrics are enabled, processMetrics sets the status itself; otherwise this
            // branch always reports {"opstatus":0} with 200.
            if (MetricsUtils.isMetricsEnabled()){
                resultJson = processMetrics(request, response);
            } else {
                LOGGER.debug("Metrics is turned off");
                resultJson = JSONBuilder.createWith("opstatus", 0).toString();
                response.setStatus(200);
            }
            // These headers are set before getWriter is opened, so they apply to both branches.
            response.setContentType("text/plain");
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");

            try (PrintWriter wtr = response.getWriter()){

                wtr.write(resultJson);
            }
        }
        catch (Exception e){
            // Errors in reporting are only logged, not returned to the caller.
            LOGGER.error("Exception while logging session tracking information ", e);
        }
    }
    
    /**
     * Returns the JSON body and sets the status as a side effect: opstatus 0 gives 200 and
     * anything else gives 400.
     */
    private String processMetrics(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Taken once at the start, before any parsing, so the subclass receives the arrival time
        // of the request rather than its send time.
        long currentTime = System.currentTimeMillis();
        JSONObject resultJson = new JSONObject();
        // Starts as failure, so every path that does not reach a "Success" result, such as a blank
        // parameter, answers 400 with {"opstatus":1}.
        resultJson.put("opstatus", 1);


        // Initialise the diagnostic log bean for this request
        DiagnosticLogService.initDeviceRequestResponseLogBean(request);

        // Reuses the request if it is already wrapped and wraps it only otherwise.
        KHttpServletRequestWrapper requestWrapper = request instanceof KHttpServletRequestWrapper ? (KHttpServletRequestWrapper)request : new KHttpServletRequestWrapper(request);

        String konyreportingparams = requestWrapper.getParameter("konyreportingparams");

        LOGGER.debug("Kony reporting params are: {}", konyreportingparams);

        if (StringUtils.isNotBlank(konyreportingparams)){
            // Throws on text that is not a JSON object; doPost's catch then handles it.
            JSONObject reportsParams = new JSONObject(konyreportingparams);

            reportsParams.put("rip", MetricsUtils.getRemoteIp(request, reportsParams));

            MetricsUtils.addUserAgent(request, reportsParams);
            
            //setting up the request id and, when available, the sid value.
            String requestId = MiddlewareUtils.getRequestId(request);
            reportsParams.put("rid", requestId);
            
            Object cacheId = getCacheId(request);
            if(cacheId != null) {
                // When getCacheId returns null, the sid key is left out entirely rather than set
                // to null.
                reportsParams.put("sid", cacheId);
            } else {
                LOGGER.debug("Cache Id is null from request for setting sid parameter.");
            }

            TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
            String result = sendMetricsParams(tenantBean, reportsParams, currentTime);

           
            // Only the exact string "Success" counts; any other value, including null, keeps
            // opstatus 1 and gives status 400.
            if ("Success".equals(result)) {
                resultJson.put("opstatus", 0);
                resultJson.put("requestId", requestId);
            }
        } else {
            LOGGER.debug("Reporting params not found in the request");
        }

        LOGGER.debug("SQS result {}", resultJson);

        int status = resultJson.getInt("opstatus") == 0 ? 200 : 400;
        LOGGER.debug("Response Status {}", status);

        response.setStatus(status);
        return resultJson.toString();
    }
    
    /**
     * send Metrics params to cloud specific sqs queue
     * @param tenantBean
     * @param reportingParmas
     * @param currentTime
     * @return
     * @throws Exception
     */
    protected abstract String sendMetricsParams(TenantBean<AppCache> tenantBean, JSONObject reportingParmas, long currentTime) throws Exception;
    
    
    /**
     * get session Id or cache Id based on cloud implementation
     * @param request
     * @return
     */
    protected abstract Object getCacheId(HttpServletRequest request) ;
}

/*
 * Receives session tracking reports by POST, adds client details to the JSON in the
 * konyreportingparams parameter and forwards it to the SQS log service. The request is wrapped
 * once, reusing an existing wrapper, before the parameter is read. The reply is {"opstatus":0}
 * with status 200 when the queue send returns Success, and {"opstatus":1} with status 400
 * otherwise. A blank parameter leaves the status unset and writes no body.
 */
package com.solvavo.middleware.cloud;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.NDCBuilder;
import com.solvavo.middleware.connectors.logservice.SQSLogService;

import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTrackingServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(SessionTrackingServlet.class);
	private boolean isDebug = logger.isDebugEnabled();
	public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";
	private static final int  HTTP_STATUS_OK   = 200;  
	private static final int HTTP_STATUS_BAD_REQUEST = 400;
	private NDCBuilder ndcBuilder = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
    /**
     * Method handles requests comming to SessionTrackingServlet
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        String resultJson = "{\"opstatus\":1}";
	KHttpServletRequestWrapper requestWrapper = null;
	long currentTime = System.currentTimeMillis();
	if(request != null){
            try {
    	    		requestWrapper=(request instanceof KHttpServletRequestWrapper) ? (KHttpServletRequestWrapper)request : new KHttpServletRequestWrapper(request);
			String jsonString = requestWrapper.getParameter("konyreportingparams");
			String user_agent = null;
			if(isDebug)logger.debug("JSON Request param for cloud logging report : " + jsonString);
			if(StringUtils.isNotBlank(jsonString)){
				JSONObject json = new JSONObject(jsonString);
				// ua is added only when the client sends a User-Agent header.
				if(request.getHeader("user-agent") != null){
					user_agent = request.getHeader("user-agent");
					if(user_agent == null)
						user_agent = "";
					json.put("ua",user_agent);
				}
				
				// rip prefers the first X-Forwarded-For entry, so the client behind a proxy is
				// reported; without that header the connection's remote address is used.
				String remote_ip =getXForwardedIP(request); 
			if(remote_ip !=null)
				json.put("rip",remote_ip);//for forwarded IP
			else
				json.put("rip",request.getRemoteAddr());//for direct IP
				
				
				// sid copies the cacheid request attribute when it is present and is left out
				// otherwise.
				if(request.getAttribute("cacheid") != null)
					json.put("sid",request.getAttribute("cacheid"));
				else if(isDebug)logger.debug("CacheId is null from request for setting sid parameter.");
				
				String sqsResult = SQSLogService.sendRegistrationORCustommetricsSQSMessage(json,currentTime,false); 
				if(sqsResult != null && "Success".equals(sqsResult))
					resultJson = "{\"opstatus\":0}";
				JSONObject jsonRes = new JSONObject(resultJson);
				logger.debug(" Session Tracking sqs result "+resultJson);
				if((jsonRes != null) && (jsonRes.getInt("opstatus") == 0))
					response.setStatus(HTTP_STATUS_OK);
				else
					response.setStatus(HTTP_STATUS_BAD_REQUEST);
				response.setContentType("text/plain");
				response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
				response.setHeader("Pragma", "no-cache");
		
				
				 PrintWriter wtr = response.getWriter();
				 wtr.write(resultJson);
				
		
			
			}
			} catch (JSONException joe) {
			// Errors are logged and not rethrown, so the client gets no opstatus body unless one
			// was already written.
			logger.error("JSON Error ",joe);
		} 
	    catch (Exception e) {
			logger.error(" Exception while loggin session tracking information "+ e);
			e.printStackTrace();
		} 
	}
    }
    
    /**
     * Takes the first entry of X-Forwarded-For, splitting on commas and whitespace: a header "a,
     * b" gives a. Returns null when the header is absent.
     */
    public static String getXForwardedIP(HttpServletRequest request){
        	String xff = request.getHeader("X-Forwarded-For");
        	if(xff != null)
        		return xff.split("[\\s,]+")[0];
        	else
        		return null;
        }
}

/*
 * Logs one metrics record for a thin-client request, built from servlet request attributes and
 * headers and written at info level as a Properties text block. Each identifying value except
 * X-Forwarded-For is dropped when its name is on the do-not-log list from
 * MiddlewareValidationListener. timeTakenInMillis is always written. Errors while writing the
 * record go through MiddlewareUtils.maskTrace instead of plain logging.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LogThinClientService {

	private static final Logger logger = Logger.getLogger(LogThinClientService.class);

	public static void logThinClientDetails(HttpServletRequest request, long timeTakenInMillis){
		Properties props = new Properties();
		// The appID, pageID, serviceID and deviceID attributes are cast to String, so each must be
		// a String or absent, or the cast throws.
		String appid = (String) request.getAttribute("appID");
		if(appid != null && !MiddlewareValidationListener.getDoNotLogList().contains("appID"))
			props.put("appID", appid);
		String formId = (String) request.getAttribute("pageID");
		if(formId!= null){
			if( !MiddlewareValidationListener.getDoNotLogList().contains("pageID"))
				props.put("pageID", formId);
		}else{
			// serviceID is logged only when pageID is absent. A null serviceID is
			// skipped.
			String serviceId = (String) request.getAttribute("serviceID");
			if(serviceId != null && !MiddlewareValidationListener.getDoNotLogList().contains("serviceID"))
				props.put("serviceID", serviceId);
		}
		// The list is checked for "cacheid", but the value is logged under SESSIONID. Unlike
		// LogService, the raw cache id is written here, not its hashCode.
		if(request.getAttribute("cacheid") != null && !MiddlewareValidationListener.getDoNotLogList().contains("cacheid"))
			props.put("SESSIONID", request.getAttribute("cacheid"));
		if(request.getHeader("referer") != null && !MiddlewareValidationListener.getDoNotLogList().contains("referer"))
			props.put("referer", request.getHeader("referer"));
		String xForwardedForIP = getXForwardedIP(request);
		// X-Forwarded-For is added whenever present; the do-not-log list is not consulted for it.
		if(xForwardedForIP !=null)
			props.put("X-Forwarded-For", xForwardedForIP);
		if(request.getRemoteAddr() != null && !MiddlewareValidationListener.getDoNotLogList().contains("REMOTEADDRESS"))
			props.put("REMOTEADDRESS", request.getRemoteAddr());
		String deviceID = (String) request.getAttribute("deviceID");
		if(deviceID !=null && !MiddlewareValidationListener.getDoNotLogList().contains("deviceID"))
			props.put("deviceID", deviceID);
		Object serviceTime = request.getAttribute("serviceTimeInMillis");
		if(serviceTime != null && serviceTime instanceof Long){
			long totalServiceTime = (Long) serviceTime;
			// For example, a total of 250 ms with 200 ms of service time logs 50 as
			// middlewareTimeInMillis.
			long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
			props.put("middlewareTimeInMillis", (middlewareProcessingTime)+"");
		}
		props.put("timeTakenInMillis", timeTakenInMillis +"");
		if(request.getAttribute("requestID") != null && !MiddlewareValidationListener.getDoNotLogList().contains("requestID"))
			props.put("requestID", request.getAttribute("requestID"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try{
			props.store(out, "Interceptor generated Metrics");

			String metrics = new String(out.toByteArray());
			logger.info(metrics);
		}catch(IOException e){
			MiddlewareUtils.maskTrace("Error ",e);
		}finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException ioe) {
					MiddlewareUtils.maskTrace(ioe.getMessage(),ioe);
				}	
			}
		}
	}

	public static String getXForwardedIP(HttpServletRequest request){
		// Delegates to AbstractLogService so that the parsing of the forwarded-address header is
		// defined there.
		return AbstractLogService.getXForwardedIP(request);
	}
}

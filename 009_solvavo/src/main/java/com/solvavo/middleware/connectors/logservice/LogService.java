/*
 * Builds one metrics record per call as key/value pairs in a Properties object, writes it with
 * Properties.store into memory, and emits the text as a single info log message. logService covers
 * connector calls described by a DataControllerRequest, logVersionService a version check and
 * logRichClientDetails a rich-client request. Each stamps its own methodName, className and
 * typeDef. getXForwardedIP supplies the first X-Forwarded-For address to the two servlet-based
 * methods. Errors while writing the record are logged, not thrown.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LogService {

	private static final Logger logger = Logger.getLogger(LogService.class);

	public static void logService(DataControllerRequest request, String metricsClassType, String timeTakenInMillis) {

		Properties props = new Properties();
		// With a null request no pairs are added, yet the record is still stored and logged,
		// holding only the comment and date header lines.
		if (request != null) {

			if (request.getParameter("appID") != null)
				props.put("appID", request.getParameter("appID"));
			props.put("serviceID", request.getParameter("serviceID"));

			// For the sms channel, requestID is read from the DataControllerRequest attributes and
			// no user-agent is recorded. Other channels read requestID from the underlying servlet
			// request.
			if ("sms".equals(request.getParameter("channel"))) {

				if (request.getAttribute("requestID") != null)
					props.put("requestID", request.getAttribute("requestID"));

				if (request.getAttribute("cacheid") != null)
					props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid").hashCode()));

			} else {
				HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
				if (req != null && req.getAttribute("requestID") != null)
					props.put("requestID", req.getAttribute("requestID"));

				if (request.getAttribute("cacheid") != null)
					props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid").hashCode()));

				if (request.getHeader("user-agent") != null)
					props.put("useragent", request.getHeader("user-agent"));
			}

			// REMOTEADDRESS comes from the original servlet request

			if (request.getOriginalRequest() instanceof HttpServletRequest) {

				HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();

				if (req != null && req.getRemoteAddr() != null)
					props.put("REMOTEADDRESS", req.getRemoteAddr());
			}
			// Passes false to getSession. deviceID is cast to Integer, so that session attribute
			// must be an Integer or absent.
			Session session = request.getSession(false);

			if (session != null) {
				Integer deviceID = (Integer) session.getAttribute("deviceID");
				if (deviceID != null)
					props.put("deviceID", String.valueOf(deviceID));
			}

			// Properties extends Hashtable, so a null value throws NullPointerException: a null
			// metricsClassType or time fails here.
			if (request.getParameter("channel") != null)
				props.put("channel", request.getParameter("channel"));
			props.put("methodName", "execute");
			props.put("className", metricsClassType);
			props.put("typeDef", "CONNECTOR");
			props.put("timeTakenInMillis", timeTakenInMillis);

		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			props.store(out, "Interceptor generated Metrics");

			String metrics = new String(out.toByteArray());
			logger.info(metrics);
		} catch (IOException e) {
			logger.error("Error ", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe);
				}
			}
		}
	}

	public static void logVersionService(HttpServletRequest request, String type, long timeTakenInMillis) {

		Properties props = new Properties();
		props.put("appID", request.getParameter("appID"));
		// The type is appended to a fixed prefix; for example, type "ios" yields serviceID
		// "kony_version_check_ios".
		props.put("serviceID", "kony_version_check_" + type);
		props.put("requestID", request.getAttribute("requestID"));
		// Requires a cacheid attribute on the request, since its hashCode is taken without a null
		// check.
		props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid").hashCode()));
		if (request.getHeader("user-agent") != null)
			props.put("useragent", request.getHeader("user-agent"));
		String xForwardedForIP = getXForwardedIP(request);
		if (xForwardedForIP != null)
			props.put("X-Forwarded-For", xForwardedForIP);

		if (request.getRemoteAddr() != null)
			props.put("REMOTEADDRESS", request.getRemoteAddr());

		if (request.getAttribute("deviceID") != null)
			props.put("deviceID", request.getAttribute("deviceID"));

		props.put("channel", request.getParameter("channel"));
		props.put("methodName", "execute");
		props.put("className", "com.solvavo.middleware.entry.VersionServlet");
		props.put("typeDef", "VERSIONCHECKSERVLET");
		// Appending to an empty string converts the long to text, since Properties.store writes
		// only String values.
		props.put("timeTakenInMillis", timeTakenInMillis + "");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			props.store(out, "Interceptor generated Metrics");

			String metrics = new String(out.toByteArray());
			logger.info(metrics);
		} catch (IOException e) {
			logger.error("Error ", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe);
				}
			}
		}
	}
	public static void logRichClientDetails(HttpServletRequest request, long timeTakenInMillis){
		Properties props = new Properties();
		if(request.getParameter("appID") != null)
			props.put("appID", request.getParameter("appID"));
		if(request.getParameter("serviceID") != null)
			props.put("serviceID", request.getParameter("serviceID"));
		if(request.getAttribute("requestID") != null)
			props.put("requestID", request.getAttribute("requestID"));
		if(request.getAttribute("cacheid") != null)
			props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid").hashCode()));
		if (request.getHeader("user-agent") != null)
			props.put("useragent", request.getHeader("user-agent"));

		// The channel is fixed to "rc" here regardless of any channel parameter on the request.
		props.put("channel", "rc");

		String xForwardedForIP = getXForwardedIP(request);
		if (xForwardedForIP != null)
			props.put("X-Forwarded-For", xForwardedForIP);

		if (request.getRemoteAddr() != null)
			props.put("REMOTEADDRESS", request.getRemoteAddr());

		if (request.getAttribute("deviceID") != null)
			props.put("deviceID", request.getAttribute("deviceID"));

		Object serviceTime = request.getAttribute("serviceTimeInMillis");
		if(serviceTime != null && serviceTime instanceof Long){
			long totalServiceTime = (Long) serviceTime;
			// Middleware time is the total minus the backend service time; e.g. total 120 and
			// service 80 give 40. It can be negative if the attribute exceeds the total.
			long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
			props.put("middlewareTimeInMillis", middlewareProcessingTime+"");

		}
		props.put("methodName",  "doFilter");
		props.put("className", "com.solvavo.middleware.common.MemCacheDCFilter");	
		props.put("typeDef", "WEBFILTER");
		props.put("timeTakenInMillis", timeTakenInMillis+"");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try{
			props.store(out, "Interceptor generated Metrics");

			String metrics = new String(out.toByteArray());
			logger.info(metrics);
		}catch(IOException e){
			logger.error("Error ",e);
		}finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(),ioe);
				}	
			}
		}
	}

	public static String getXForwardedIP(HttpServletRequest request){
		String xff= request.getHeader("X-Forwarded-For");
		if(xff !=null){
			
			String[] xffTokens = xff.split("[\\s,]+");
			return xffTokens[0];
		}
		return null;
	}
}

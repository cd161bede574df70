/*
 * Relays a config-change notification to every node of the cluster. For each address from
 * CloudUtils.getPublicIps, it POSTs the request's message parameter, form-encoded, to
 * /<appId>/konyConfigServices on that node. Nodes are contacted one after another on the request
 * thread, and an error for one node is logged before the loop moves on. The relay's own status is
 * overwritten per node, so it ends as the status of the last node that answered and stays unset
 * when the list is empty.
 */
package com.solvavo.middleware.cloud;

import com.solvavo.middleware.common.MiddlewareValidationListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * Kony Cloud Relay class for management node
 */

public class KonyRelayService extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(KonyRelayService.class);
	/**
	 * Static and read once at class load, like the other servlets in this package.
	 */
	private static boolean isDebug = logger.isDebugEnabled();
	
	/**
	 * Inner class to verify the hostname.
	 */
	public static class MyVerifier implements HostnameVerifier {
		/**
		 * Captured once when the class loads, so a later change of the JVM default verifier does
		 * not reach this class.
		 */
		private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		/**
		 * Delegates every check to the platform default, so it accepts exactly the host names that
		 * default accepts.
		 */
		@Override
		public boolean verify(String valEc2IpAddress, SSLSession session) {
			// checks the hostname with the platform verifier
			return PLATFORM_VERIFIER.verify(valEc2IpAddress, session);
		}
	}

	/**
	 * One shared instance is attached to every HTTPS connection opened by doPost.
	 */
	static final HostnameVerifier verify = new MyVerifier();

	/**
	 * Handles HTTP Get Request
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Writes a fixed text with the default status; any error while writing is logged, not
		// thrown.
		try {
			PrintWriter pw = response.getWriter();
			pw.write("HTTP GET is not supported.");
			pw.flush();
		} catch (Throwable t) {
			logger.error("caught throwable at top level", t);
		}
	}

	/**
	 * Handles HTTP POST Request Cluster Relay for Kony Cloud Event Handling
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (isDebug) {
			logger.debug("Post Method executing ");
		}

		List<String> publicIpsList = CloudUtils.getPublicIps();
		if (isDebug) {
			logger.debug("publicIpsList :: " + publicIpsList);
		}

		String appId = MiddlewareValidationListener.getContextpathORappId();
		URL url = null;
		HttpURLConnection con = null;
		String configUpdateUrl = null;
		String message = request.getParameter("message");
		if (isDebug) {
			logger.debug("Notification Message " + message);
		}
		for (String ipAddress : publicIpsList) {
			configUpdateUrl = "http://" + ipAddress + "/" + appId + "/konyConfigServices";
			try {
			if (isDebug) {
				logger.debug("config update Url formed " + configUpdateUrl);
			}

			url = new URL(configUpdateUrl);
			String updateUrl = url.toString();
			// Uses HttpsURLConnection with the shared verifier for https URLs and a plain
			// HttpURLConnection otherwise; both branches send the same body.
			if (StringUtils.isNotBlank(updateUrl) && updateUrl.startsWith("https")) {
					HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
					conn.setHostnameVerifier(verify);
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("message", message));
						if (null != conn.getOutputStream()) {
							OutputStream os = conn.getOutputStream();
							setPostParams(os, params);
							os.close();
						}
						response.setStatus(conn.getResponseCode());
						if (isDebug) {
						logger.debug("Post method Response code " + conn.getResponseCode() + " of url : " + url);
					}

					// closing the connection
					conn.disconnect();

				} else {
					url = new URL(configUpdateUrl);
					con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("POST");
					con.setDoInput(true);
					con.setDoOutput(true);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("message", message));
					if (null != con.getOutputStream()) {
						OutputStream os = con.getOutputStream();
						setPostParams(os, params);
						os.close();
					}
					// Reading the response code completes the exchange before disconnect; a node
					// that cannot be reached throws IOException here or at getOutputStream, which
					// is caught below.
					response.setStatus(con.getResponseCode());
					if (isDebug) {
						logger.debug("Post method Response code " + con.getResponseCode() + " of url : " + url);
					}

					// closing the connection
					con.disconnect();
				}
			} catch (MalformedURLException e) {
				logger.error("Malformed Url exception ",e);	
			} catch (IOException e) {
				logger.error("IOExceotion ",e);
			} catch (NullPointerException noe) {
				logger.error("NullPointerException ",noe);
			} catch (Exception ex) {
				logger.error("Exception ",ex);
				}
				
			}

		}

	/**
	 * This methods sets the postParams to the output stream
	 */
	private void setPostParams(OutputStream os, List<NameValuePair> params) {
		// Closing the writer also closes the stream passed in. Encoding and write errors are
		// logged, not rethrown, so the caller still goes on to read the response code.
		BufferedWriter writer;
			try {
				writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(params));
				writer.flush();
				writer.close();

			} catch (UnsupportedEncodingException e) {
				logger.error("Exception occurred ",e);				
			} catch (IOException e) {
				logger.error("IOExcpetion ",e);
			}
		

	}

	/**
	 * Joins pairs as name=value with & between them, both parts URL-encoded as UTF-8, e.g. message
	 * "a b" becomes message=a+b. A pair with a blank name or value adds nothing, but the & before
	 * it is still added, so a null message yields an empty body.
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		if (isDebug) {
			logger.debug("getQuery Prams ::::::::::::::::::" + params);
		}

		for (NameValuePair pair : params) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}
			if (StringUtils.isNotBlank(pair.getName()) && StringUtils.isNotBlank(pair.getValue())) {
				result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}

		return result.toString();
	}

}

/*
 * Builds one logging-context string per HTTP request from name=value pairs, each followed by the
 * delimiter that MiddlewareValidationListener supplies. The same listener supplies the skip list
 * and the session and request names to log. buildNDC reads the request, its existing session, and
 * its headers and parameters, and calls buildURL and getXForwardedIP for two of the fields. As a
 * side effect it also stores a fresh random requestID as a request attribute.
 */
package com.solvavo.middleware.common;

import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Reference Implemented utility class for building parameters to the 
 * NDC context used for logging.
 */
public class AppNDCBuilder implements NDCBuilder
{


	/**
	 * Build application specific NDC values that could be stored in the Log4J
	 * Nested Diagnostic Context Return empty string if no value to assign
	 * @return String NDC values for this request.
	 */

	@Override
	public String buildNDC(ServletRequest request)
	{
		// When request is null nothing is appended and no requestID attribute is set, so the
		// result is an empty string.
		StringBuffer buf = new StringBuffer();
		HttpServletRequest req = null;
		if (request != null)
		{
			req = (HttpServletRequest) request;
		}
		if (req != null)
		{
			HttpSession session = req.getSession(false);
			// The requestID is generated and stored as an attribute even when requestID is on the
			// skip list, so later code can read it either way.
			String requestID = UUID.randomUUID().toString();
			request.setAttribute("requestID", requestID);

			// Session fields are written only when a session already exists, because
			// getSession(false) never creates one.
			if (session != null )
			{

				if (!(MiddlewareValidationListener.getDoNotLogList()).contains("SESSIONID")){
					
					// SESSIONID logs the hash code of the cacheid request attribute, not the id
					// itself.
					buf.append("SESSIONID")
					.append("=")
					.append(request.getAttribute("cacheid").hashCode())
					.append(MiddlewareValidationListener.getNDCdelimiter());	
				}	
				
				
				
				if(MiddlewareValidationListener.getLogSpecificParamSession() != null && 	    
						MiddlewareValidationListener.getLogSpecificParamSession().length > 0)
				{
					for (String s:MiddlewareValidationListener.getLogSpecificParamSession())
					{
						// Blank names and session attributes that are absent are skipped, so no
						// empty pairs appear.
						if (s != null && (s.trim()).length() != 0 && session.getAttribute(s)!=null)
						{
							buf.append(s)
							.append("=").append(session.getAttribute(s))
							.append(MiddlewareValidationListener.getNDCdelimiter());
						}
					}
				} 

			}

			if (req != null)
			{
				if (MiddlewareValidationListener.getLogSpecificParamRequest() != null
						&& MiddlewareValidationListener.getLogSpecificParamRequest().length > 0)
				{
					for (String s:MiddlewareValidationListener.getLogSpecificParamRequest())
					{
						if (s != null && (s.trim()).length() != 0)
						{
							String param; 
							// A header with the given name takes precedence over a request
							// parameter with the same name. If neither exists, the name is left
							// out.
							if ((param = req.getHeader(s)) != null)
							{
								buf.append(s).append("=")
								.append(param).append(MiddlewareValidationListener.getNDCdelimiter());
							}
							else if ((param = req.getParameter(s)) != null)
							{
								buf.append(s).append("=")
								.append(param).append(MiddlewareValidationListener.getNDCdelimiter());
							}
						}
					}
				}
			}

			if (!(MiddlewareValidationListener.getDoNotLogList()).contains("requestID")){
				buf.append("requestID").append("=").append(requestID).append(MiddlewareValidationListener.getNDCdelimiter());
			}

			if (!(MiddlewareValidationListener.getDoNotLogList()).contains("UA")){
				String userAgent = req.getHeader("user-agent");
				userAgent = (userAgent != null) ? userAgent: "NA";
				buf.append("UA").append("=").append(userAgent).append(MiddlewareValidationListener.getNDCdelimiter());
			}

			if (!(MiddlewareValidationListener.getDoNotLogList()).contains("referer")){
				String referer = req.getHeader("referer");
				referer = (referer != null) ? referer: "NA";
				buf.append("referer").append("=").append(referer).append(MiddlewareValidationListener.getNDCdelimiter());
			}

			if (!(MiddlewareValidationListener.getDoNotLogList()).contains("URL")){
				String buildurl = buildURL(req);
				buildurl= buildurl == null ? "": buildurl;
				buf.append("URL=").append(buildurl).append(MiddlewareValidationListener.getNDCdelimiter());
			}


			// TS is the time this string was built, in epoch milliseconds.
			if (!(MiddlewareValidationListener.getDoNotLogList()).contains("TS")){
				buf.append("TS").append("=").append(System.currentTimeMillis()).append(MiddlewareValidationListener.getNDCdelimiter());
			}


			if (!(MiddlewareValidationListener.getDoNotLogList()).contains("REMOTEADDRESS")){
				buf.append("REMOTEADDRESS").append("=").append(request.getRemoteAddr()).append(MiddlewareValidationListener.getNDCdelimiter());
			}

			if (!(MiddlewareValidationListener.getDoNotLogList()).contains("X-Forwarded-For")){
				// The last field gets no trailing delimiter. When the header is absent,
				// StringBuffer appends the text null.
				buf.append("X-Forwarded-For").append("=").append(getXForwardedIP((HttpServletRequest)request));
			}


		}


		String retString =  buf.toString();	
		buf.delete(0, buf.length());
		return retString ;
	}



	public static String getXForwardedIP(HttpServletRequest request) {
		String xff = request.getHeader("X-Forwarded-For");
		if(xff != null) {
			return xff.split("[\\s,]+")[0];
		}
		return null;
	}







	/**
	 * This method build the URL for the received request
	 * may add query params as well
	 */

	private String buildURL(HttpServletRequest req)
	{
		String reqUri = req.getRequestURL().toString();
		String queryString = req.getQueryString();
		if (queryString != null)
		{
			reqUri = reqUri + '?' + queryString;
		}
		return reqUri;
	}

	


}

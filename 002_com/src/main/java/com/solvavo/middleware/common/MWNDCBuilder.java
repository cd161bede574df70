/*
 * Builds the per-request logging context as a run of key=value pairs, each followed by the
 * delimiter from MiddlewareValidationListener. buildNDC walks a fixed order of sources: app id,
 * MBaaS tenant, request id, headers, request parameters, session attributes and client address.
 * Before appending each key it checks that key against the listener's do-not-log list.
 * appendRequestId also makes sure the request and the thread context carry a request id. Values
 * taken from headers, parameters or the session pass through stripLineBreaks, so they cannot split
 * a log line.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds the NDC logging context string from the values of an incoming
 * request and its session.
 */
public class MWNDCBuilder extends AbstractNDCBuilder {

	private static final Logger logger = Logger.getLogger(MWNDCBuilder.class);

	private static final boolean isDebug = logger.isDebugEnabled();

	@Override
	public String buildNDC(final ServletRequest request) {
		StringBuffer buf = new StringBuffer();
		HttpServletRequest req = (HttpServletRequest) request;
		if (req != null) {
			// Passing true creates a session when none exists, so the country lookup and the
			// session attribute logging below normally run.
			HttpSession session = req.getSession(true);
			appendAppID(req, buf);
			if (MiddlewareMBaasUtils.isMBaaSEnabled()) {
				String tenantId = MiddlewareMBaasUtils.getMBAASTenantId();
				// The tenant is logged only when MBaaS is enabled and the tenant id is not blank;
				// otherwise the key is left out entirely.
				if (StringUtils.isNotBlank(tenantId)) {
					if (!MiddlewareValidationListener.getDoNotLogList().contains("tenantId")) {
						buf.append("tenantId").append("=").append(tenantId).append(MiddlewareValidationListener.getNDCdelimiter());
					}
				}
			}	
			
			// The request id is handled here, before the header checks, so it is set as a request
			// attribute even when later keys are suppressed.
			appendRequestId(request, buf, req);
			if (!MiddlewareValidationListener.getDoNotLogList().contains("UA")) {
				String userAgent = req.getHeader("user-agent");
				// A missing header is logged as NA rather than left out, so the UA, rcid and
				// referer keys appear on every line unless suppressed.
				userAgent = userAgent != null ? userAgent : "NA";
				buf.append("UA").append("=").append(stripLineBreaks(userAgent)).append(MiddlewareValidationListener.getNDCdelimiter());
			}
			if (!MiddlewareValidationListener.getDoNotLogList().contains("rcid")) {
				String rcid = req.getParameter("rcid");
				rcid = rcid != null ? rcid : "NA";
				buf.append("rcid").append("=").append(stripLineBreaks(rcid)).append(MiddlewareValidationListener.getNDCdelimiter());
			}
			if (!MiddlewareValidationListener.getDoNotLogList().contains("referer")) {
				String referer = req.getHeader("referer");
				referer = referer != null ? referer : "NA";
				buf.append("referer").append("=").append(stripLineBreaks(referer)).append(MiddlewareValidationListener.getNDCdelimiter());
			}
			// The mwcn parameter is sticky. A value on the request is saved in the session, and a
			// request without it reuses the saved value. Example: a first request with mwcn=IN
			// stores IN, and a later request without mwcn still logs COUNTRY=IN.
			String country = req.getParameter("mwcn");
			if (session != null) {
				if (country == null) {
					country = (String) session.getAttribute("mwcn");
				} else {
					session.setAttribute("mwcn", country);
				}
			}
			// Suppression is keyed by mwcn even though the logged key is COUNTRY, and nothing is
			// appended when no country is known.
			if (!MiddlewareValidationListener.getDoNotLogList().contains("mwcn") && country != null) {
				buf.append("COUNTRY").append("=").append(stripLineBreaks(country)).append(MiddlewareValidationListener.getNDCdelimiter());
			}
			if (!MiddlewareValidationListener.getDoNotLogList().contains("locale")) {
				String locale = (String) req.getParameter("locale");
				if (locale != null) {
					buf.append("LOCALE").append("=").append(stripLineBreaks(locale)).append(MiddlewareValidationListener.getNDCdelimiter());
				}
			}
			// The node number is added only when the parent's memcache check passes and the
			// session manager reports a non-null number.
			if (isMemCacheEnabled()) {
				if (!MiddlewareValidationListener.getDoNotLogList().contains("node.no")) {
					String nodeNum = KonyAppFactory.getSessionManagerInstance().getNodeNumber();
					if (nodeNum != null) {
						buf.append("node.no").append("=").append(nodeNum).append(MiddlewareValidationListener.getNDCdelimiter());
					}
				}
			}
			if (session != null) {
				appendSessionID(request, buf);
				if (MiddlewareValidationListener.getLogSpecificParamSession() != null && MiddlewareValidationListener.getLogSpecificParamSession().length > 0) {
					for (String s : MiddlewareValidationListener.getLogSpecificParamSession()) {
						// Blank names and null attributes are skipped; every other value is
						// rendered with String.valueOf before line breaks are stripped.
						if (s != null && s.trim().length() != 0 && session.getAttribute(s) != null) {
							buf.append(s).append("=").append(stripLineBreaks(String.valueOf(session.getAttribute(s)))).append(MiddlewareValidationListener.getNDCdelimiter());
						}

					}
				}
			}
			if (MiddlewareValidationListener.getLogSpecificParamRequest() != null && MiddlewareValidationListener.getLogSpecificParamRequest().length > 0) {
				String param;
				for (String s : MiddlewareValidationListener.getLogSpecificParamRequest()) {
					if (s != null && s.trim().length() != 0) {
						// A header wins over a parameter of the same name: if both exist, only the
						// header value is logged. A name found in neither adds nothing.
						if ((param = req.getHeader(s)) != null) {
							buf.append(s).append("=").append(stripLineBreaks(param)).append(MiddlewareValidationListener.getNDCdelimiter());
						} else if ((param = req.getParameter(s)) != null) {
							buf.append(s).append("=").append(stripLineBreaks(param)).append(MiddlewareValidationListener.getNDCdelimiter());
						}
					}
				}
			}
			if (!MiddlewareValidationListener.getDoNotLogList().contains("REMOTEADDRESS")) {
				buf.append("REMOTEADDRESS").append("=").append(request.getRemoteAddr()).append(MiddlewareValidationListener.getNDCdelimiter());
			}
			appendForwardedIP(request, buf);
		}
		// A null request yields an empty string. The buffer is local, so clearing it after
		// toString leaves the returned value unchanged.
		String retString = buf.toString();
		buf.delete(0, buf.length());
		return retString;
	}

	@Override
	public void appendRequestId(ServletRequest request, StringBuffer buf, HttpServletRequest req) {
		// Reuses the id already known to MiddlewareUtils. Only a blank id leads to a fresh random
		// UUID, which is stored in the thread context so later code on the same thread can read
		// it.
		String requestID = MiddlewareUtils.getRequestId();
		if (StringUtils.isBlank(requestID)) {
			requestID = UUID.randomUUID().toString();
			KonyThreadContext.getInstance().setRequestId(requestID);
		}
		// The attribute is set whatever the do-not-log list says, so suppression only hides the id
		// from the log text.
		request.setAttribute("requestID", requestID);
		if (!MiddlewareValidationListener.getDoNotLogList().contains("requestID")) {
			buf.append("requestID").append("=").append(stripLineBreaks(requestID)).append(MiddlewareValidationListener.getNDCdelimiter());
		}
	}

	/**
	 * Replaces each CR and each LF with an underscore so a value cannot start a new log line; for
	 * example a\r\nb becomes a__b. A null value comes back as null.
	 */
	private static String stripLineBreaks(String value) {
		return value == null ? null : value.replace('\r', '_').replace('\n', '_');
	}
}

/*
 * Runs the rest of the filter chain inside a per-request context. It wraps the request and
 * response in KHttpServletRequestWrapper and KHttpServletResponseWrapper, links the two, binds
 * them through the session manager from KonyAppFactory, and pushes a log4j NDC string built by the
 * NDCBuilder from FilterActionData. When memcache is enabled in the environment, it stores the
 * session id as a request attribute before building the NDC and, outside cloud mode, checks the
 * licence session count. After the chain returns or throws, a finally block unbinds the session,
 * logs client timing, empties the NDC and cleans up the wrapper. Without a builder the chain is
 * not called.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.factory.KonyAppFactory;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class MemCacheDCFilterAction extends AbstractKonyDCFilterAction {

    private static final Logger LOGGER = Logger.getLogger(MemCacheDCFilterAction.class);

    /**
     * No work is done before or after the chain here; the whole flow lives in doChainDCFilter.
     */
    @Override
    public void preDCFilterProcessing() {

    }

    @Override
    public void postDCFilterProcessing() {

    }

    @Override
    public void doChainDCFilter(FilterActionData filterActionData) throws IOException,
	    ServletException {
	ServletRequest request = filterActionData.getRequest();
	ServletResponse response = filterActionData.getResponse();
	FilterChain chain = filterActionData.getChain();
	NDCBuilder ndcBuilder = filterActionData.getNdcBuilder();
	boolean isMobileWebAction = filterActionData.isMobileWebAction();
	boolean isMemCacheAction = EnvironmentFactory.getEnvironment().isMemCacheEnabled();
	if (ndcBuilder != null) {
	    long startTime = System.currentTimeMillis();
	    // Existing wrappers from an earlier filter are reused so both sides share one pair;
	    // otherwise the cast means the request must be an HTTP request.
	    KHttpServletRequestWrapper requestWrapper = (request instanceof KHttpServletRequestWrapper) ? (KHttpServletRequestWrapper) request
		    : new KHttpServletRequestWrapper((HttpServletRequest) request);
	    KHttpServletResponseWrapper responseWrapper = (response instanceof KHttpServletResponseWrapper) ? (KHttpServletResponseWrapper) response
		    : new KHttpServletResponseWrapper((HttpServletResponse) response);
	    // The wrappers are linked both ways before session entry, so the pair is connected when
	    // handed to the session manager.
	    responseWrapper.setRequest(requestWrapper);
	    requestWrapper.setResponse(responseWrapper);

	    BaseSessionManager sessionManager = KonyAppFactory.getSessionManagerInstance();
	    // Bind the session and request information via session manager.
	    if (!sessionManager.entry(requestWrapper)) {
		LOGGER.error("Unable to serve any requests due to previous errors");
		// A failed entry returns without calling the chain, so the request gets no further
		// processing and no NDC is pushed.
		return;
	    }

	    if (isMemCacheAction) {
		// getSession(false) never creates a session, so SESSIONID is set only for an existing one,
		// and it is set before buildNDC runs.
		HttpSession session = requestWrapper.getSession(false);
		if (session != null) {
		    requestWrapper.setAttribute("SESSIONID", session.getId());
		}
	    }
	    String ndc = ndcBuilder.buildNDC(requestWrapper);
	    if (isMemCacheAction) {
		LOGGER.debug("***********NDC Context:" + ndc);
	    }
	    NDC.push(ndc);

	    // The licence checks only log and clear the global valid-licence flag; the request still
	    // goes on to the chain below.
	    if (isMemCacheAction && !MiddlewareValidationListener.isCloudSupport()) {
		// Check for session before serving the request.
		if (LicenseCheckTask.maxSessions != -1 && !SessionCounter.sessionCreated(requestWrapper)) {
		    LOGGER.error("Unable to serve any requests as the maximum number of sessions have been exceeded. Please contact your System Administrator or renew you license.");
		    MiddlewareValidationListener.setValidLicense(false);
		}

		if (!MiddlewareValidationListener.isValidLicense()) {
		    LOGGER.error("Server licence found invalid. Please contact your System Administrator");
		}
	    }

	    try {
		chain.doFilter(requestWrapper, responseWrapper);
	    } finally {
		// Each cleanup step has its own try, so a failing exit does not skip the timing log or the
		// NDC cleanup.
		try {
		    // Unbind the session and request information via
		    // session manager.
		    sessionManager.exit(requestWrapper, responseWrapper);
		} catch (Exception e) {
		    LOGGER.error("Error while trying to exit memcache session.", e);
		}
		try {
		    // Timing is logged only for non mobile-web requests that carry both appID and
		    // serviceID. Channel "rc" selects the rich-client log; any other channel, or none,
		    // goes to the thin-client log. The elapsed time starts before the wrappers are built,
		    // so it includes session entry.
		    if (!isMobileWebAction
			    && StringUtils.isNotBlank(requestWrapper.getParameter("appID"))
			    && StringUtils.isNotBlank(requestWrapper.getParameter("serviceID"))) {
			if ("rc".equals(requestWrapper.getParameter("channel"))) {
			    KonyAppFactory.getLogService().logRichClientDetails(requestWrapper,
				    System.currentTimeMillis() - startTime);
			} else {
			    KonyAppFactory.getLogService().logThinClientDetails(requestWrapper,
				    System.currentTimeMillis() - startTime);
			}
		    }
		} catch (Exception e) {
		    LOGGER.error("Error while performing log service.", e);
		}
		// pop, clear and remove together drop this thread's NDC stack, so a pooled thread does not
		// carry it into its next request.
		if (NDC.getDepth() > 0) {
		    NDC.pop();
		    NDC.clear();
		    NDC.remove();
		}
		// Cleanup localized memory and resources, if any.
		requestWrapper.cleanup();
	    }
	} else {
	    LOGGER.error("Unable to create NDC for the Request, no builder configured");
	}

        // This runs even when no builder was configured, and it reads the port from the unwrapped
        // request.
        LOGGER.debug("***********port at Exit Point:" + request.getServerPort());
    }
}

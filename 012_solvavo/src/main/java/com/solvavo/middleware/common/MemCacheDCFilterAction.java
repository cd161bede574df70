/*
 * Runs the rest of the servlet filter chain inside a session-manager entry/exit bracket and
 * records request timing afterwards. The request and response are wrapped once and linked to each
 * other. Session entry must succeed before the NDC is built and the chain runs. Exit, metrics
 * logging and wrapper cleanup then follow in that order, whether the chain returns or throws.
 * Without an NDC builder the chain is not called at all.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.request.parser.RequestData;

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

public class MemCacheDCFilterAction extends AbstractKonyDCFilterAction{

	private static final Logger LOGGER = Logger.getLogger(MemCacheDCFilterAction.class);

	@Override
	public void preDCFilterProcessing() {
	}

	@Override
	public void postDCFilterProcessing() {
	}
	
	@Override
	public void doChainDCFilter(FilterActionData filterActionData) throws IOException, ServletException {
		
		ServletRequest request = filterActionData.getRequest();
		ServletResponse response = filterActionData.getResponse();
		FilterChain chain = filterActionData.getChain();
		NDCBuilder ndcBuilder = filterActionData.getNdcBuilder();
		boolean isWebActionJS = filterActionData.isMobileWebAction();
		boolean isMemCacheAction = 
				EnvironmentFactory.getEnvironment ().isMemCacheEnabled ();
		// A request lacking the "requestdata" attribute is treated as not pass-through.
		RequestData requestData = (RequestData) request.getAttribute ("requestdata");
		boolean isRequestPassThrough = requestData != null && requestData.getRequestPassThrough ();
		if(ndcBuilder != null){
			// Taken before wrapping and session entry, so the logged duration covers those steps
			// as well as the chain.
			long startTime = System.currentTimeMillis();
			KHttpServletRequestWrapper httpReqWrapper = null;
			KHttpServletResponseWrapper httpRespWrapper = null;
			
			// An existing wrapper is reused rather than wrapped again, so the pass-through flag
			// only affects newly created wrappers.
			if (request instanceof KHttpServletRequestWrapper)
				httpReqWrapper = (KHttpServletRequestWrapper)request;
			else
				httpReqWrapper = new KHttpServletRequestWrapper((HttpServletRequest)request, 
						isRequestPassThrough);
			if (response instanceof KHttpServletResponseWrapper)
				httpRespWrapper = (KHttpServletResponseWrapper) response;
			else
				httpRespWrapper =
				new KHttpServletResponseWrapper((HttpServletResponse) response);
			
			// Both links are set so each wrapper can reach its partner, even when one of them was
			// reused.
			httpRespWrapper.setRequest(httpReqWrapper);
			httpReqWrapper.setResponse(httpRespWrapper);
			// These stay null without request data, and the isNotBlank checks then skip metrics
			// logging.
			String appId = null, serviceId = null;
			if (requestData != null) {
				appId = requestData.getAppId();
				serviceId = requestData.getServiceId();
			}
			BaseSessionManager sessionManager = KonyAppFactory
					.getSessionManagerInstance();
			// If entry fails, the method returns before the chain runs, and exit, metrics and
			// cleanup are all skipped.
			if (sessionManager.entry(httpReqWrapper) != true) {
				LOGGER.error("Unable to serve any requests due to previous errors");
				return;
			}
			if (isMemCacheAction) {
				// getSession(false) does not create a session, so SESSIONID is only set when a
				// session already exists.
				HttpSession session = httpReqWrapper.getSession(false);
				if (session != null) {
					httpReqWrapper.setAttribute("SESSIONID", session.getId());
				}
			}
			ndcBuilder.buildNDC(httpReqWrapper);
			try {
				chain.doFilter(httpReqWrapper, httpRespWrapper);
			} catch (Throwable t) {
					// The throwable path repeats the normal-path steps so the session is exited
					// and the wrapper cleaned up before the error is rethrown.
					try {
						sessionManager	.exit(httpReqWrapper, httpRespWrapper);
					} catch (Exception e) {
						LOGGER.error("Error while trying to exit memcache session.", e);
					}	
					try {
						if (MetricsUtils.isMetricsEnabled()) {
							if (!isWebActionJS && StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
								String channel = httpReqWrapper.getParameter("channel");
								// Only a channel parameter equal to "rc" is logged as rich client;
								// any other value, or no parameter, is logged as thin client.
								if ("rc".equals(channel))
									KonyAppFactory.getLogService().logRichClientDetails(httpReqWrapper, System.currentTimeMillis()-startTime);
								else 
									KonyAppFactory.getLogService().logThinClientDetails(httpReqWrapper, System.currentTimeMillis()-startTime);
							}
						} else {
							LOGGER.debug("Metrics is turned off for middleware request call");
						}
					} catch (Exception e) {
						LOGGER.error("Error while performing log service.", e);
					} finally {
						// Cleanup sits in finally, so it still runs if the log service throws.
						httpReqWrapper.cleanup();
					}


					// The original throwable is rethrown after the steps above, so callers still
					// see the chain's failure.
					throw t;
				
			}
			try {
				// Exit failures are logged and swallowed, so metrics logging and cleanup still
				// run.
				sessionManager.exit(httpReqWrapper, httpRespWrapper);
			} catch (Exception e) {
				LOGGER.error("Error while trying to exit memcache session.", e);
			}
			try {
				if (MetricsUtils.isMetricsEnabled()) {
					if (!isWebActionJS && StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
						String channel = httpReqWrapper.getParameter("channel");
						if ("rc".equals(channel))
							KonyAppFactory.getLogService().logRichClientDetails(httpReqWrapper, System.currentTimeMillis()-startTime);
						else
							KonyAppFactory.getLogService().logThinClientDetails(httpReqWrapper, System.currentTimeMillis()-startTime);
					}
				} else {
					LOGGER.debug("Metrics is turned off for middleware request call");
				}
			} catch (Exception e) {
				LOGGER.error("Error while performing log service.", e);
			} finally {
				httpReqWrapper.cleanup();
			}

		} else {
			LOGGER.error("Unable to create NDC for the Request, no builder configured");
        }
        // Only reached when the chain completes or no builder is configured; the early return and
        // the rethrow both skip it.
        LOGGER.debug("***********port at Exit Point:" + request.getServerPort());
	}
	
}

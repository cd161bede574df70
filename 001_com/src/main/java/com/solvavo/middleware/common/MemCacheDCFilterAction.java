package com.solvavo.middleware.common;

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

import org.apache.log4j.Logger;

/**
 * This filter was written for Memcached Session Manager which acts on the Data
 * Concurrency filter
 */
public class MemCacheDCFilterAction extends AbstractKonyDCFilterAction {

	private static final Logger LOGGER = Logger.getLogger(MemCacheDCFilterAction.class);
	NDCLogMaps logMap = NDCLogMaps.getInstance();
	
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
		
		boolean isMemCacheAction = EnvironmentFactory.getEnvironment().isMemCacheEnabled();
		
		// request data stored on the request, if any, decides the pass-through mode
		final RequestData requestData = (RequestData)request.getAttribute("requestdata"); 
		// A missing "requestdata" attribute means pass-through is off.
		final boolean isRequestPassThrough = requestData != null ? requestData.getRequestPassThrough() : false;
		// Wrappers for request and response used to enable creation of a new session and processing of attributes of the session. 
		KHttpServletRequestWrapper updatedReqWrapper =  request instanceof KHttpServletRequestWrapper ? 
				(KHttpServletRequestWrapper)request : new KHttpServletRequestWrapper((HttpServletRequest) request,isRequestPassThrough);
		
		// An existing wrapper is reused so that nested filters share one wrapper pair and one
		// session view instead of stacking new wrappers.
		KHttpServletResponseWrapper updatedRespWrapper = response instanceof KHttpServletResponseWrapper ? 
				(KHttpServletResponseWrapper)response : new KHttpServletResponseWrapper((HttpServletResponse) response);
		
		//Set the request wrapper and response wrapper linked to each other
		updatedRespWrapper.setRequest(updatedReqWrapper);
		// The wrappers are linked both ways before entry(), so the session manager can reach the
		// response through the request wrapper.
		updatedReqWrapper.setResponse(updatedRespWrapper);
		BaseSessionManager sessionManager = KonyAppFactory.getSessionManagerInstance();
		//Wrapper classes are used for calling sessionManager.entry()
		if (!sessionManager.entry(updatedReqWrapper)) {
			LOGGER.error("Unable to serve any requests due to previous errors");
			return;
		}
		
		if(isMemCacheAction) {
			//After calling sessionManager.entry updatedReqWrapper should have the new session
			//Getting it to initialize the cacheId
			HttpSession session = updatedReqWrapper.getSession(false);
			// getSession(false) never creates a session, so with no session the SESSIONID
			// attribute is left unset.
			if(session != null){
				updatedReqWrapper.setAttribute("SESSIONID", session.getId());
			}
		}
		appendSessionID(updatedReqWrapper);
		// exit() and cleanup() run in nested finally blocks, so an exception from the chain or
		// from exit() still lets cleanup() run, and exit() failures are only logged.
		try{
			chain.doFilter(updatedReqWrapper, updatedRespWrapper);
		}
		finally{
			//Entry & Exit handle the creation and destruction of session.
			try{
				sessionManager.exit(updatedReqWrapper, updatedRespWrapper); 
			}
			catch(Exception e) {
				LOGGER.error("Error while trying to exit memcache session.", e);
			}
			finally {		
			updatedReqWrapper.cleanup();
			}
		}
		 LOGGER.debug("***********port at Exit Point:" + request.getServerPort());
	}
	
	/**
	 * The value is read from the "cacheid" attribute, not from "SESSIONID", and is skipped when
	 * SESSIONID is on the do-not-log list.
	 */
	public void appendSessionID(ServletRequest request){
		if(!logMap.DO_NOT_LOG_LIST.contains("SESSIONID")){
			AbstractNDCBuilder.appendValue("SESSIONID", request.getAttribute("cacheid"));
		}
	}

}

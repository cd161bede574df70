package com.solvavo.middleware.common;

import com.solvavo.middleware.factory.KonyAppFactory;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * 
 * This class is responsible to decide on how to build the NDC on each request and to append that log to every request
 * 
 *
 */

public class HttpDCFilterAction extends AbstractKonyDCFilterAction {
    private static final Logger LOGGER = Logger.getLogger(MemCacheDCFilterAction.class);
    
    /**
     * preDCFilterProcessing() - This method doesn't do anything.
     */
    @Override
    public void preDCFilterProcessing() {
    }
    /**
     * postDCFilterProcessing() - This method doesn't do anything
     */
    @Override
    public void postDCFilterProcessing() {
        
    }
    /**
     * doChainDCFilter(FilterActionData filterActionData) - This method gets the ndcBuilder from the data object, builds the NDC
     * and pushes it for the duration of the request, then invalidates the session for logout and signoff calls.
     */
    @Override
	public void doChainDCFilter(FilterActionData filterActionData) throws IOException, ServletException {
	    
	    ServletRequest request = filterActionData.getRequest();
	    ServletResponse response = filterActionData.getResponse();
	    FilterChain chain = filterActionData.getChain();
	    NDCBuilder ndcBuilder = filterActionData.getNdcBuilder();
	    if(ndcBuilder != null) {
		long startTime = System.currentTimeMillis();
                String ndcStr = ndcBuilder.buildNDC(request);
                NDC.push(ndcStr);
                try {
                    chain.doFilter(request, response);

	            long endTime = System.currentTimeMillis();
                    
                    KonyAppFactory.getLogService().logThinClientDetails((HttpServletRequest)request,endTime-startTime);

		} finally {
                    if(NDC.getDepth() > 0) {
                        NDC.pop();
                        NDC.remove();
                    }
                }
            }
	    else {
                LOGGER.error("Unable to create NDC for the Request, no builder configured");
            }

            String logoutorsignoff = request.getParameter("serviceID");
            if ("logout".equalsIgnoreCase(logoutorsignoff) || "signoff".equalsIgnoreCase(logoutorsignoff)){
                LOGGER.debug("At fag end - ServiceID: " + logoutorsignoff);
                HttpSession session = ((HttpServletRequest)request).getSession(false);
                LOGGER.debug("ServiceID: "+logoutorsignoff+" getting the session object");
                if (session != null) {
                    LOGGER.debug("ServiceID: "+logoutorsignoff+" invalidating the session");
                    session.invalidate();
                    session = null;
                    LOGGER.debug("Successfuully invalidating the session");
                }
            }
	}
}

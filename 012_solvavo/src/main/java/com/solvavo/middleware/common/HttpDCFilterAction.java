package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.factory.KonyAppFactory;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Filter action that builds the NDC for the request, passes the request down
 * the filter chain, logs the thin client metrics and invalidates the session
 * for logout and signoff requests.
 */

public class HttpDCFilterAction extends AbstractKonyDCFilterAction {

    private static final Logger LOGGER = Logger
            .getLogger(MemCacheDCFilterAction.class);

    /**
     * Method implementation for doFilter to do required pre filter operations.
     * 
     * Here no implementation is provided.
     */
    public void preDCFilterProcessing() {
    }

    /**
     * Method implementation for doFilter to do required post filter operations.
     * 
     * Here no implementation is provided.
     */
    public void postDCFilterProcessing() {
    }

    /**
     * Method that will process the user request and eventually calls the
     * FilterChain.doFilter() method
     * 
     * Here NDC is built for the request and FilterChain.doFilter() is called.
     * Also used to invalidate the session for logout from middle ware scenario.
     * 
     * @param filterActionData
     *            user request data in the form FilterActionData
     * @throws IOException
     * @throws ServletException
     */
    public void doChainDCFilter(FilterActionData filterActionData)
            throws IOException, ServletException {
        HttpServletRequest httpReq = null;

        ServletRequest request = filterActionData.getRequest();
        ServletResponse response = filterActionData.getResponse();
        FilterChain chain = filterActionData.getChain();
        NDCBuilder ndcBuilder = filterActionData.getNdcBuilder();

        if(ndcBuilder != null) {
        	long startTime = System.currentTimeMillis();
        	ndcBuilder.buildNDC(request);

        	chain.doFilter(request, response);
        	
        	if(MetricsUtils.isMetricsEnabled()){
	    		KonyAppFactory.getLogService().logThinClientDetails((HttpServletRequest) request, System.currentTimeMillis() - startTime );
        	}else{
        		LOGGER.debug("Metrics is turned off for middleware request call");
        	}
        } else {
        	LOGGER.error("Unable to create NDC for the Request, no builder configured");
        }
        
        // Invalidate the session for logout and signoff requests
        String logoutorsignoff = request.getParameter("serviceID");

        if ("logout".equalsIgnoreCase(logoutorsignoff)
                || "signoff".equalsIgnoreCase(logoutorsignoff)) {
            LOGGER.debug("At fag end - ServiceID: " + logoutorsignoff);
            HttpSession session = null;
            httpReq = (HttpServletRequest) request;
            session = httpReq.getSession(false);
            LOGGER.debug("ServiceID: " + logoutorsignoff
                    + " getting the session object");
            if (session != null) {
                LOGGER.debug("ServiceID: " + logoutorsignoff
                        + " invalidating the session");
                session.invalidate();
                session = null;
                LOGGER.debug("Successfuully invalidating the session");
            }
        }

    }

}

/*
 * Sets up per-request tracing and diagnostic state around the rest of the filter chain, then tears
 * it down. The Tracer is initialized with the integration module name and the X-Kony-RequestId
 * header, and then the MiddlewareTracerStore is initialized. Inside the try, request details go
 * into the DiagnosticContext and a fresh MetricsBean is stored on the request. The finally block
 * destroys the store, then the tracer, and then removes the diagnostic context, whether the chain
 * returns or throws.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tracer.MiddlewareTracerStore;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Filter implementation class {@link DiagnosticContextFilter}
 */
@IntegrationCustomFilter(filterOrder = 2 , servletNames = {"MWServlet", "AppServices", "AppMetadataServices", "IST", "healthcheck", "CMS", "DeviceLog", "ClientConfiguration", "KonyFileService", "ClientEvents", "EventsServlet", "ClientStateServlet"}, defaultFilter=true)
public class DiagnosticContextFilter extends AbstractFilter {
	
    private static final Logger LOGGER = Logger.getLogger(DiagnosticContextFilter.class);

	protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws Exception {

    	// Initialize Tracer 
    	Tracer.initializeTracer(Tracer.QFModule.Integration.getModuleName(), request.getHeader("X-Kony-RequestId"));
		LOGGER.D().debugLog(Logger.T,"Tracer Initialized");
		
		// Initialize Tracer Store
		MiddlewareTracerStore.initialize();
		LOGGER.D().debugLog(Logger.T, "Middleware Tracer Store Initialized");

        try {

        	// Diagnostic fields are added only after both tracer objects exist, so they are set
        	// inside the try whose finally removes them.
        	DiagnosticContext.addFromRequest(request);
            MetricsBean metricsBean = new MetricsBean();
            // A new bean is created for each request and stored under "metricsBean", so code later
            // in the chain can reach it through the request.
            request.setAttribute("metricsBean", metricsBean);
            chain.doFilter(request, response);

        } finally {
        	// Destroy Tracer Store
    		MiddlewareTracerStore.destroy();
    		LOGGER.D().debugLog(Logger.T, "Middleware Tracer Store Destroyed");
    		
    		// Destroy Tracer
    		Tracer.destroyTracer();
    		LOGGER.D().debugLog(Logger.T, "Tracer Destroyed");
    		
            // Removed last, after the tracer teardown has been logged, so those debug lines can
            // still carry the request's diagnostic fields.
            DiagnosticContext.remove();
        }
    }
}

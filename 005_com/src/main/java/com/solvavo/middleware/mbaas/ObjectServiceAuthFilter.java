/*
 * Servlet filter that authorizes each request against the application named in its URL before
 * letting it reach the rest of the chain. The app id comes from URLValidator and the check from
 * the inherited isAuthorized. A failed check becomes an error Result written by prepareResult, and
 * the chain is not called. The thread context is cleared after every request that gets past the
 * preflight check.
 */
package com.solvavo.middleware.mbaas;

import com.wellato.api.gateway.exception.GatewayException;
import com.solvavo.middleware.common.KonyThreadContext;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.URLValidator;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ObjectServiceAuthFilter extends AbstractAuthFilter {

    private static final Logger logger = Logger.getLogger(ObjectServiceAuthFilter.class);

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        // Preflight OPTIONS requests skip authorization entirely; the comparison is exact, so the
        // method name must match the enum name's case.
        if (req.getMethod().equals(MWConstants.HTTP_METHODS.OPTIONS.name())) {
            chain.doFilter(req, resp);
            return;
        }

        try {
            String uri = req.getRequestURI();
            URLValidator urlValidator = new URLValidator(uri,
                    req.getContextPath());
            String appId = urlValidator.getAppId();
            String requestId = MiddlewareUtils.getRequestId(req);
            // The inner catch turns a GatewayException, whether from authorization or from later
            // filters in the chain, into an error Result. Any other exception reaches the outer
            // catch, which logs it and sets status 500 with no body.
            try { 
                if (isAuthorized(req, appId, null, requestId, resp)) {
                    chain.doFilter(req, resp); 
                } else {
                    logger.error("Authorization check failed and response is being returned without processing ");
                    Result errorResult = getErrorResult(urlValidator.getServiceId(), resp);
                    prepareResult(resp, errorResult);
                }
            } catch (GatewayException e) {
                Result errorResult = getExceptionresult(urlValidator.getServiceId(), resp, requestId, e);
                prepareResult(resp, errorResult);
                return;
            }
        } catch (Exception e) {
            logger.error("Failed to process request", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            // Clears the thread context on every path inside the try, including after the chain
            // has returned and after either catch.
            KonyThreadContext.remove();
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

}

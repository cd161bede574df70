/*
 * Servlet filter that sets up per-request logging state and the diagnostic context before later
 * filters and servlets run. init chooses the builder once, in this order: filter init parameter,
 * then configuration property, then the factory default. doFilter uses that builder for every
 * non-OPTIONS request, so init must run before any request arrives.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("WeakerAccess")
public class DCFilter implements Filter {


    private static final Logger LOGGER = LogManager.getLogger(DCFilter.class);
    /**
     * Set once in init and shared by every request that passes through this filter instance.
     */
    private NDCBuilder ndcBuilder;

    /**
     * Builds the diagnostic context for the request before passing it
     * down the chain. OPTIONS requests are passed on without it.
     */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // Runs before the OPTIONS check, so preflight requests get the log bean too.
        DiagnosticLogService.initDeviceRequestResponseLogBean(request);
        // Assumes an HTTP request; OPTIONS requests skip encoding and context setup and go
        // straight down the chain.
        if (((HttpServletRequest)request).getMethod().equals(HttpMethods.OPTIONS.name())) {
            LOGGER.debug("Request method is OPTIONS.");
            chain.doFilter(request, response);
            return;
        }
        // The encoding has to be set before any parameter is read, and buildNDC reads parameters.
        // UTF-8 is used only when the client declared no encoding.
        if (null == request.getCharacterEncoding()) {
            request.setCharacterEncoding("UTF-8");
        }
        if (null!=ndcBuilder) {
            ndcBuilder.buildNDC(request);
            chain.doFilter(request, response);
        }else {
            LOGGER.error("Unable to create NDC for the Request, no builder configured");
        }
    }

    /**
     * Loads the NDC builder named by the filter init parameter or the
     * configuration, falling back to the default builder.
     */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        // A blank init parameter falls back to the "NDCBuilderClassName" configuration property;
        // if both are blank, getCustomNDCBuilder returns null and the default applies.
        String initClass = filterConfig.getInitParameter("NDCBuilderClassName");
        if(StringUtils.isBlank(initClass)){
            initClass = ConfigUtility.getProperty("NDCBuilderClassName");
        }
        ndcBuilder = getCustomNDCBuilder(initClass);

        // Use the default builder if no custom builder could be loaded
        if (null == ndcBuilder) {
            LOGGER.debug("Loading default log init handler");
            ndcBuilder = KonyAppFactory.getNDCBuilder();
        }

        LOGGER.debug("NDC Filter initialized");
    }

    @Override
    public void destroy() {
        //Not Used.
    }

    /**
     * Loads through the current thread's context class loader; a loaded object that is not an
     * NDCBuilder makes the cast throw ClassCastException.
     */
    private static NDCBuilder getCustomNDCBuilder(final String ndcBuilderClass) {
        if (StringUtils.isNotBlank(ndcBuilderClass)) {
            LOGGER.debug("Loading NDC Builder class  {}",ndcBuilderClass);
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return (NDCBuilder) ReflectionUtils.newInstanceQuietly(loader,ndcBuilderClass);
        }
        return null;
    }
}

/*
 * Base servlet filter that runs a subclass's doFilterCore and turns any exception it throws into a
 * response through a list of typed handlers. init registers the default handlers and keeps the
 * servlet context. doFilter wraps doFilterCore in a try, logs a failure, fills in a JSON content
 * type when none is set, and passes the exception to handleException, which picks one handler.
 * Subclasses add their own handlers with addExceptionHandler after calling super.init, and because
 * the newest registration is tried first, these take precedence over the defaults for matching
 * types.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(AbstractFilter.class);

    /**
     * Registration order matters: handleException walks this list from the end, so a later entry
     * for a broader type hides earlier entries, while a later entry for a narrower type only takes
     * its subclasses.
     */
    private final List<ExceptionHandlerInfo<? extends Exception>> exceptionHandlers = new ArrayList<>();

    private ServletContext servletContext;


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        LOGGER.D().debugLog(Logger.T, "init method of {}", getClass().getSimpleName());

        // Stored for getServletContext; a subclass that overrides init without calling super.init
        // leaves this null and registers no handlers, so a caught exception would be logged but
        // neither handled nor rethrown.
        servletContext = filterConfig.getServletContext();

        // Handlers are searched from the last added, so this one is the catch-all fallback
        addExceptionHandler(Exception.class, (request, response, ex) -> {
            // return HTTP 500 "Internal Server Error"
            response.setStatus(500);
        });

        // With the default, IOException and ServletException are rethrown to the container; when a
        // subclass returns true here they fall through to the Exception handler and become a 500.
        if (!swallowServletException()) {
            addExceptionHandler(IOException.class, (request, response, ex) -> {throw ex;});
            addExceptionHandler(ServletException.class, (request, response, ex) -> {throw ex;});
        }

        // Registered after the rethrow handlers, so these two types are checked before
        // IOException, ServletException and the Exception fallback.
        addExceptionHandler(MobileFabricRuntimeException.class, (request, response, ex) -> ExceptionUtil.sendJson(ex, response));

        addExceptionHandler(MiddlewareException.class, (request, response, ex) -> {
            final String errorMsg = ExceptionUtil.getErrorMsg(ex);
            ExceptionUtil.sendResponse(errorMsg, response);
        });
    }

    @Override
    public final void destroy() {
        LOGGER.D().debugLog(Logger.T, "destroy method of {}", getClass().getSimpleName());
    }

    @Override
    public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        LOGGER.D().debugLog(Logger.T, "Enter doFilter method of {}", getClass().getSimpleName());

        try {
            doFilterCore((HttpServletRequest) request, (HttpServletResponse) response, chain);
        }
        catch (Exception ex) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred in filter {}", getClass().getSimpleName());
            LOGGER.E().errorLog(Logger.T, "{}", ex);

            // Runs before any handler, so a handler writing a body gets application/json unless
            // the chain already set a type.
            setResponseContentTypeIfNull(response);
            handleException((HttpServletRequest) request, (HttpServletResponse) response, ex);
        }

        LOGGER.D().debugLog(Logger.T, "Exit doFilter method of {}", getClass().getSimpleName());
    }

    protected boolean swallowServletException() {
        return false;
    }

    protected <T extends Exception> void addExceptionHandler(Class<T> exceptionClass, ExceptionHandler<T> exceptionHandler) {
        exceptionHandlers.add(new ExceptionHandlerInfo<>(exceptionClass, exceptionHandler));
    }

    protected ServletContext getServletContext() {
        return servletContext;
    }

    protected abstract void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws Exception;

    private void handleException(HttpServletRequest request, HttpServletResponse response, Exception ex) throws IOException, ServletException {

        // With the default registrations, a MiddlewareException matches the last entry and is sent
        // as its error message, while an IllegalStateException matches none of the later entries
        // and reaches index 0, giving status 500; only the first match runs.
        for (int i = exceptionHandlers.size() - 1; i >= 0; i--) {

            final ExceptionHandlerInfo<? extends Exception> ehi = exceptionHandlers.get(i);

            if (ehi.canHandleException(ex)) {
                ehi.handleException(request, response, ex);
                break;
            }
        }
    }


    private static class ExceptionHandlerInfo<T extends Exception> {

        private final Class<T> exceptionClass;
        private final ExceptionHandler<T> exceptionHandler;

        ExceptionHandlerInfo(Class<T> exceptionClass, ExceptionHandler<T> exceptionHandler) {
            this.exceptionClass = exceptionClass;
            this.exceptionHandler = exceptionHandler;
        }

        boolean canHandleException(Exception ex) {
            // isAssignableFrom matches the registered class and all its subclasses, so the handler
            // for Exception accepts anything.
            return exceptionClass.isAssignableFrom(ex.getClass());
        }

        void handleException(HttpServletRequest request, HttpServletResponse response, Exception ex) throws IOException, ServletException {
            exceptionHandler.handleException(request, response, exceptionClass.cast(ex));
        }
    }


    @FunctionalInterface
    protected interface ExceptionHandler<T extends Exception> {
        void handleException(HttpServletRequest request, HttpServletResponse response, T ex) throws IOException, ServletException;
    }

    private void setResponseContentTypeIfNull(ServletResponse response) {
        String contentType = response.getContentType();
        if (StringUtils.isBlank(contentType)) {
            response.setContentType("application/json");
        }
    }
}

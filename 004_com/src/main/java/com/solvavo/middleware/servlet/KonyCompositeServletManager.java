/*
 * Keeps a process-wide registry of servlets loaded from annotations and JSON configuration, each
 * mapped to its URL patterns, and resolves a request's servlet path to the servlet that should
 * handle it. initialize must run before getInstance returns anything but null. The constructor
 * registers the manager as a classloader observer, so onInit loads the servlets and onDestroy
 * destroys them and empties both maps. A lookup first tries a per-path cache, then scans the
 * configured servlets under the classloader manager's read lock and caches the first match.
 */
package com.solvavo.middleware.servlet;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderObserver;
import com.solvavo.middleware.servlet.utils.AnnotationParsingUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

public final class KonyCompositeServletManager implements MiddlewareClassloaderObserver {

    private static final Logger LOGGER = Logger.getLogger(KonyCompositeServletManager.class);

    /**
     * Maps each servlet instance to its URL patterns; filled by loadServlets through
     * AnnotationParsingUtil and emptied in onDestroy.
     */
    private final Map<Servlet, String[]> servletMap = new HashMap<>();
    /**
     * Caches an exact request servlet path to its resolved servlet; only hits are stored, so a
     * path that matches no servlet is rescanned on every call.
     */
    private final Map<String, Servlet> servletByRequestPath = new ConcurrentHashMap<>();
    private final ServletConfig servletConfig;
    /**
     * Assigned only by initialize, so it stays null until that has run.
     */
    private static KonyCompositeServletManager instance;

    /**
     * Servlets are not loaded here; registration hands loading and teardown to the classloader
     * manager's onInit and onDestroy callbacks.
     */
    private KonyCompositeServletManager(ServletConfig servletConfig) {
        this.servletConfig = servletConfig;
        MiddlewareClassloaderFactory.getClassLoaderManager()
                .register(this);
    }

    public static KonyCompositeServletManager getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the instance, and the config passed to later calls is ignored.
     */
    public static void initialize(final ServletConfig config) {
        if (instance == null) {
            instance = new KonyCompositeServletManager(config);
        }
    }

    /**
     * Returns null when no servlets are configured, when no pattern matches, or when the scan
     * throws; otherwise it returns the first matching entry the scan reaches.
     */
    public Servlet getConfiguredServletWithGivenPath(String requestServletPath) {
        LOGGER.I().infoLog(Logger.T, "Inside getConfiguredServletWithGivenPath()");
        if (!isServletsConfigured()) {
            return null;
        }
        final Servlet cachedServlet = servletByRequestPath.get(requestServletPath);
        if (cachedServlet != null) {
            return cachedServlet;
        }
        // The scan runs under the classloader manager's read lock, which the finally block
        // releases on every exit path, including return and exception.
        MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
        try {
            final Set<Map.Entry<Servlet, String[]>> configuredServlets = servletMap.entrySet();
            for (final Map.Entry<Servlet, String[]> configuredServlet : configuredServlets) {
                final String[] configuredServletUrlPatterns = configuredServlet.getValue();
                if (AnnotationParsingUtil.isRequestPatternMatchedWithConfigured(requestServletPath, configuredServletUrlPatterns)) {
                    LOGGER.I().infoLog(Logger.T, "request pattern matched with configured Servlet pattern");
                    // Storing the hit lets later requests with the same path skip both the lock
                    // and the scan.
                    servletByRequestPath.put(requestServletPath, configuredServlet.getKey());
                    return configuredServlet.getKey();
                }
            }
            return null;
        } catch (final Throwable e) {
            LOGGER.E().errorLog(Logger.T, "Exception while lokking up for servlets ", e);
            return null;
        }
        finally {
            MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
        }
    }

    public boolean isServletsConfigured() {
        return !servletMap.isEmpty();
    }

    private void loadServlets() {
        AnnotationParsingUtil.loadServletsByAnnotation(servletMap, servletConfig);
        AnnotationParsingUtil.loadServletsByJson(servletMap, servletConfig);
    }

    @Override
    public void onInit() {
        loadServlets();
    }

    /**
     * Each destroy call has its own try, so a servlet that throws does not stop the remaining
     * servlets from being destroyed.
     */
    public void destroyCustomServlets() {
        servletMap.keySet()
                .forEach(servletObjectKey -> {
                    try {
                        servletObjectKey.destroy();
                    } catch (final Throwable e) {
                        LOGGER.E().errorLog(Logger.T, "Exception while destroying the servlet {}",
                                new Object[]{servletObjectKey.getClass().getName(), e});
                    }
                });
    }

    @Override
    public void onDestroy() {
        destroyCustomServlets();
        // Clearing both maps makes isServletsConfigured return false and stops cached servlets
        // from being handed out until onInit loads them again.
        servletMap.clear();
        servletByRequestPath.clear();
    }
}

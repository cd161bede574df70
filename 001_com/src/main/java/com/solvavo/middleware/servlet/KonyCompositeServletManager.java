/*
 * Holds servlets discovered through annotations and a JSON source, each mapped to its URL
 * patterns, and resolves a request servlet path to a servlet whose patterns match. initialize
 * creates the single instance from the container's ServletConfig, and getInstance returns null
 * until then. A lookup checks a per-path cache first, then scans the servlet map under the
 * class-loader manager's read lock and caches any hit. When the class-loader manager reports an
 * update through onUpdate, both maps are emptied and the servlets are reloaded from the stored
 * config.
 */
package com.solvavo.middleware.servlet;

import com.solvavo.middleware.classloader.MiddlewareClassloaderEvent;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderObserver;
import com.solvavo.middleware.servlet.utils.AnnotationParsingUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

import org.apache.log4j.Logger;

public class KonyCompositeServletManager implements MiddlewareClassloaderObserver {

    /**
     * Each servlet mapped to its configured URL patterns, filled by loadServlets and scanned on
     * cache misses.
     */
    private Map<Servlet, String[]> servletmap = new HashMap<>();
    /**
     * Only successful matches are stored here, so a path with no servlet is rescanned on every
     * request.
     */
    private Map<String, Servlet> servletByRequestPath = new ConcurrentHashMap<>();
    private ServletConfig servletConfig;
    private static KonyCompositeServletManager instance;
    private static final Logger LOGGER = Logger.getLogger(AnnotationParsingUtil.class);

    private KonyCompositeServletManager(ServletConfig servletConfig) {
        this.servletConfig = servletConfig;
        // Servlets are loaded before the manager registers as an observer, so an update can only
        // arrive once the map is populated.
        loadServlets(servletConfig);
        MiddlewareClassloaderFactory.getClassLoaderManager().register(this);
    }

    public static KonyCompositeServletManager getInstance() {
        return instance;
    }

    public static void initialize(ServletConfig config) {
        // Only the first call builds the instance; configs passed on later calls are ignored.
        if (instance == null) {
            instance = new KonyCompositeServletManager(config);
        }
    }

    public Servlet getConfiguredServletWithGivenPath(String requestServletPath) {
        LOGGER.info("Inside getConfiguredServletWithGivenPath()");
        Servlet cachedServlet = servletByRequestPath.get(requestServletPath);
        if (cachedServlet != null) {
            return cachedServlet;
        }
        String[] configuredServletUrlPatterns;
        MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
        try {
            Set<Map.Entry<Servlet, String[]>> configuredServlets = servletmap.entrySet();
            // HashMap iteration order is unspecified, so if several servlets match the same path,
            // which one is returned is not fixed by load order.
            for (Map.Entry<Servlet, String[]> configuredServlet : configuredServlets) {
                configuredServletUrlPatterns = configuredServlet.getValue();
                if (AnnotationParsingUtil.isRequestPatternMatchedWithConfigured(requestServletPath,
                        configuredServletUrlPatterns)) {
                    LOGGER.info("request pattern matched with configured Servlet pattern");
                    servletByRequestPath.put(requestServletPath, configuredServlet.getKey());
                    return configuredServlet.getKey();
                }
            }
        } catch (Throwable e) {
            // Errors are logged and swallowed, and the caller then gets null as if nothing
            // matched.
            LOGGER.error("Exception while lokking up for servlets ",e);
        } finally {
            MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
        }
        return null;
    }

    public boolean isServletsConfigured() {
        return !servletmap.isEmpty();
    }

    private void loadServlets(ServletConfig servletConfig) {
        AnnotationParsingUtil.loadServletsByAnnotation(servletmap, servletConfig);
        AnnotationParsingUtil.loadServletsByJson(servletmap, servletConfig);
    }

    @Override
    public void onUpdate(MiddlewareClassloaderEvent event) {
        servletmap.clear();
        // The cache is cleared along with the map so servlets from the previous class loader are
        // no longer returned.
        servletByRequestPath.clear();
        loadServlets(servletConfig);
    }
}

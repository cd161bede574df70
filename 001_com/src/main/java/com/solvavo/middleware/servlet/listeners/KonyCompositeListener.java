/*
 * Forwards servlet context and HTTP session lifecycle events to custom listeners obtained from
 * AnnotationParsingUtil, and reloads those listeners when the middleware classloader reports an
 * update. contextInitialized stores the event, loads both lists, registers this object as a
 * classloader observer, and then initializes the loaded context listeners. onUpdate empties and
 * refills both lists, then re-initializes the context listeners with the stored event. The session
 * callbacks iterate the session list while holding the classloader manager's read lock.
 */
package com.solvavo.middleware.servlet.listeners;

import com.solvavo.middleware.classloader.MiddlewareClassloaderEvent;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderObserver;
import com.solvavo.middleware.servlet.utils.AnnotationParsingUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class KonyCompositeListener
        implements ServletContextListener, HttpSessionListener, MiddlewareClassloaderObserver {

    private static final Logger LOGGER = Logger.getLogger(KonyCompositeListener.class);

    private final List<ServletContextListener> servletContextListenerList = new ArrayList<>();

    private final List<HttpSessionListener> httpSessionListenerList = new ArrayList<>();

    /**
     * This is null until contextInitialized runs, and onUpdate passes it to the reloaded context
     * listeners.
     */
    private volatile ServletContextEvent servletContextEvent;

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        // The read lock is taken before the loop and is released in finally even when a listener
        // throws.
        MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
        try {
            for (HttpSessionListener httpSessionListener : httpSessionListenerList) {
                httpSessionListener.sessionCreated(se);
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while invoking sessionCreated() on http session listeners ", e);
        } finally {
            MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
        }

    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
        try {
            for (HttpSessionListener httpSessionListener : httpSessionListenerList) {
                httpSessionListener.sessionDestroyed(se);
            }
        } catch (Exception e) {
            // This has the same lock and exception behavior as sessionCreated.
            LOGGER.error("Exception occurred while invoking sessionDestroyed() on http session isteners ", e);
        } finally {
            MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        servletContextEvent = sce;
        // Loading and initializing custom servlet context listeners and custom http session
        // listeners
        loadServletContextAndHttpSessionListenersAndRegisterToClassloader();
        // Observe classloader updates so the listeners can be reloaded
        MiddlewareClassloaderFactory.getClassLoaderManager().register(this);
        // Listeners are loaded before this loop runs, so each one receives contextInitialized.
        // Listeners added later by onUpdate get this call from onUpdate.
        for (ServletContextListener servletContextListener : servletContextListenerList) {
            servletContextListener.contextInitialized(sce);
        }

    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Only the listeners from the most recent load receive this call.
        for (ServletContextListener servletContextListener : servletContextListenerList) {
            servletContextListener.contextDestroyed(sce);
        }
    }

    @Override
    public void onUpdate(MiddlewareClassloaderEvent event) {
        // Both lists are cleared first because the load appends with addAll, and entries from the
        // earlier load would otherwise stay alongside the new ones.
        httpSessionListenerList.clear();
        servletContextListenerList.clear();
        loadServletContextAndHttpSessionListenersAndRegisterToClassloader();
        for (ServletContextListener servletContextListener : servletContextListenerList) {
            servletContextListener.contextInitialized(servletContextEvent);
        }
    }

    /**
     * Appends the configured listeners to the lists without clearing them.
     */
    private void loadServletContextAndHttpSessionListenersAndRegisterToClassloader() {
        try {
            servletContextListenerList.addAll(AnnotationParsingUtil.getConfiguredCustomServletContextListeners());
            httpSessionListenerList.addAll(AnnotationParsingUtil.getConfiguredCustomHttpSessionListeners());
        } catch (Throwable e) {
            LOGGER.error("Exception occurred while initializing custom lsteners", e);
        }
    }


}

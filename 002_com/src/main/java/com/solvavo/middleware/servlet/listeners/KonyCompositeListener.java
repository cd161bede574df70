/*
 * Forwards servlet context and HTTP session events to listener instances found by annotation
 * scanning, and rebuilds those instances whenever the middleware class loader reports an update.
 * contextInitialized fills both lists, registers this object as a class-loader observer, and then
 * calls each context listener. After registration, onUpdate clears the lists and loads them again.
 * Session callbacks hold the class-loader manager's read lock while they loop over the session
 * listeners. Context callbacks and onUpdate take no lock in this class.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonyCompositeListener implements ServletContextListener, HttpSessionListener
        , MiddlewareClassloaderObserver {

    private static final Logger LOGGER = LogManager.getLogger(KonyCompositeListener.class);

    /**
     * Filled by the scan in contextInitialized and emptied and refilled by each onUpdate; both
     * lists are plain ArrayLists shared by every callback.
     */
    private final List<ServletContextListener> servletContextListenerList = new ArrayList<> ();
    private final List<HttpSessionListener> httpSessionListenerList = new ArrayList<>();

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        // The read lock spans the whole loop and is released in finally, so a listener that throws
        // still lets the lock go.
        MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
        try {
            for (HttpSessionListener httpSessionListener : httpSessionListenerList) {
                httpSessionListener.sessionCreated(se);
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while invoking sessionCreated() on http session listeners " , e);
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
            LOGGER.error("Exception occurred while invoking sessionDestroyed() on http session isteners " , e);
        } finally {
            MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // The lists are loaded before registering as an observer, so context listeners found here
        // receive contextInitialized below.
        loadServletContextAndHttpSessionListenersAndRegisterToClassloader();
        MiddlewareClassloaderFactory.getClassLoaderManager().register(this);
        for (ServletContextListener servletContextListener : servletContextListenerList) {
            servletContextListener.contextInitialized(sce);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        for (ServletContextListener servletContextListener : servletContextListenerList) {
            servletContextListener.contextDestroyed(sce);
        }
    }

    @Override
    public void onUpdate(MiddlewareClassloaderEvent event) {
        // The lists are cleared first so a reload replaces the old instances rather than adding a
        // second copy of each; the newly loaded context listeners are not sent contextInitialized
        // here.
        httpSessionListenerList.clear();
        servletContextListenerList.clear();
        loadServletContextAndHttpSessionListenersAndRegisterToClassloader();
    }

    private void loadServletContextAndHttpSessionListenersAndRegisterToClassloader() {
        // Both scan helpers already log and skip classes that fail to instantiate; this catch
        // covers anything else, and a throw from the first addAll also skips the session-listener
        // load.
        try {
            servletContextListenerList.addAll(AnnotationParsingUtil
                    .getConfiguredCustomServletContextListeners());
            httpSessionListenerList
                    .addAll(AnnotationParsingUtil.getConfiguredCustomHttpSessionListeners());
        } catch (Throwable e) {
            LOGGER.error("Exception occurred while initializing custom lsteners" , e);
        }
    }
}

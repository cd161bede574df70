/*
 * Is one registered context and session listener that passes each event on to custom listeners
 * loaded later through the middleware class loader. On context start it may register the events
 * websocket endpoint, keeps the event and registers itself as a class-loader observer. onInit then
 * loads the custom listeners and, on its first call only, replays contextInitialized to them with
 * the saved event. Session events are passed on while holding the class loader manager's read
 * lock, and onDestroy empties both lists. contextInitialized must come before the first onInit,
 * which relies on the saved event.
 */
package com.solvavo.middleware.servlet.listeners;

import com.wellato.workflow.schedule.timer.job.WorkflowSchedulerService;
import com.solvavo.middleware.api.events.EventsEndpoint;
import com.solvavo.middleware.api.events.impl.SchedulerService;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderObserver;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.servlet.utils.AnnotationParsingUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This class encompasses all the listeners configured in the server.
 * All the interface methods delegates the control to actual listeners configured
 */
public class KonyCompositeListener implements ServletContextListener, HttpSessionListener, MiddlewareClassloaderObserver {
    
    private static final Logger LOGGER = LogManager.getLogger(KonyCompositeListener.class);
    
    private final List<ServletContextListener> servletContextListenerList = new ArrayList<>();
    private final List<HttpSessionListener> httpSessionListenerList = new ArrayList<>();
    /**
     * Stays true until the first onInit, so later onInit calls load listeners but do not replay
     * contextInitialized.
     */
    private boolean isServerStartUp = Boolean.TRUE;
    /**
     * Held from contextInitialized until the first onInit replays it, then set to null.
     */
    private ServletContextEvent servletContextEvent;
    
    
    @Override
    public void sessionCreated(HttpSessionEvent se) {
        // The read lock is released in finally on every path; an exception from one listener skips
        // all listeners after it in the list.
        MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
        try {
            for (final HttpSessionListener httpSessionListener : httpSessionListenerList) {
                httpSessionListener.sessionCreated(se);
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while invoking sessionCreated() on http session listeners ", e);
            return;
        } finally {
            MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
        }
        
    }
    
    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        // Same locking and early-stop rule as sessionCreated.
        MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
        try {
            for (final HttpSessionListener httpSessionListener : httpSessionListenerList) {
                httpSessionListener.sessionDestroyed(se);
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while invoking sessionDestroyed() on http session isteners ", e);
            return;
        } finally {
            MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
        }
        
    }
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // The endpoint is registered before this object becomes a class-loader observer.
        registerWebsocketEndPoint(sce);
        this.servletContextEvent = sce;
        MiddlewareClassloaderFactory.getClassLoaderManager().register(this);
    }
    
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Not guarded: an exception from one listener stops the loop and skips
        // destroyWebsocketEventContext; after onDestroy the list is empty and nothing is called.
        for (ServletContextListener servletContextListener : servletContextListenerList) {
            servletContextListener.contextDestroyed(sce);
        }
        destroyWebsocketEventContext();
    }
    
    @Override
    public void onInit() {
        // Appends to both lists; unless onDestroy clears them first, a second onInit adds the same
        // listeners again.
        loadServletContextAndHttpSessionListenersAndRegisterToClassloader();
        if (isServerStartUp) {
            isServerStartUp = false;
            for (ServletContextListener servletContextListener : servletContextListenerList) {
                servletContextListener.contextInitialized(servletContextEvent);
            }
            // Dropped after the one replay, since later onInit calls never use it.
            servletContextEvent = null;
        }
    }
    
    @Override
    public void onDestroy() {
        httpSessionListenerList.clear();
        servletContextListenerList.clear();
    }
    
    /**
     * reads configured servlet context listeners and http session listeners
     */
    private void loadServletContextAndHttpSessionListenersAndRegisterToClassloader () {
        // Catches Throwable so class-loading errors are only logged; if the first addAll throws,
        // session listeners are not loaded either.
        try {
            servletContextListenerList.addAll(AnnotationParsingUtil.getConfiguredCustomServletContextListeners());
            httpSessionListenerList.addAll(AnnotationParsingUtil.getConfiguredCustomHttpSessionListeners());
        } catch (Throwable e) {
            LOGGER.error("Exception occurred while initializing custom lsteners", e);
        }
    }
    
    /**
     * registers web socket end point
     */
    private void registerWebsocketEndPoint(ServletContextEvent sce) {
        // The cast and unboxing assume the setting holds a Boolean; a null value throws
        // NullPointerException.
        final boolean clientEventsEnabled = (boolean) ServerProperties.CLIENT_EVENTS_ENABLED.getFromConfig();
        if (!clientEventsEnabled) {
            return;
        }
        final ServerContainer serverContainer = (ServerContainer) sce.getServletContext()
                .getAttribute(ServerContainer.class.getName());
        // addEndpoint is used only when the container exposes a ServerContainer in this context
        // attribute.
        if (serverContainer != null) {
            try {
                serverContainer.addEndpoint(EventsEndpoint.class);
            } catch (DeploymentException e) {
                LOGGER.error("Error occurred while registering websocket endpoint.", e);
            }
        } else {
            LOGGER.info("ServerContainer is null, proceeding with ServerEndpointConfig builder.");
            ServerEndpointConfig.Builder.create(EventsEndpoint.class, "/ServerEvents/Stream").build();
        }
    }
    
    /**
     * destroy web socket schedulers
     */
    private void destroyWebsocketEventContext() {
        // Uses the same setting as registerWebsocketEndPoint, so the schedulers are stopped only
        // when client events are enabled.
        final boolean clientEventsEnabled = (boolean) ServerProperties.CLIENT_EVENTS_ENABLED.getFromConfig();
        if (!clientEventsEnabled) {
            return;
        }
        SchedulerService.getInstance().destroy();
        WorkflowSchedulerService.getInstance().destroy();
    }
}

/*
 * Forwards servlet context and HTTP session lifecycle events to custom listeners that
 * AnnotationParsingUtil supplies and that are held in two lists. At context start it registers the
 * events websocket endpoint when client events are enabled, stores the start event and registers
 * itself with the classloader manager. The manager's onInit fills the lists and replays the stored
 * event, and its onDestroy empties them. Session callbacks hold the manager's read lock while
 * iterating, and shutdown sends contextDestroyed to each context listener before stopping the
 * event schedulers.
 */
package com.solvavo.middleware.servlet.listeners;

import com.wellato.mobilefabric.temenos.Logger;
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

public class KonyCompositeListener implements ServletContextListener, HttpSessionListener, MiddlewareClassloaderObserver {
	private static final Logger LOGGER = Logger.getLogger(KonyCompositeListener.class);
	
	private final List<ServletContextListener> servletContextListenerList= new ArrayList<>();
	private final List<HttpSessionListener> httpSessionListenerList= new ArrayList<>();

	/**
	 * Null until contextInitialized runs; onInit passes this same event to every loaded context
	 * listener.
	 */
	private ServletContextEvent servletContextEvent;
	
	@Override
	public void sessionCreated(HttpSessionEvent se) {
		MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
		// The catch sits outside the loop, so if one listener throws, the later listeners miss
		// this event; finally still releases the lock.
		try {
			for (HttpSessionListener httpSessionListener : httpSessionListenerList) {
				httpSessionListener.sessionCreated(se);
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Exception occurred while invoking sessionCreated() on http session listeners ", e);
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
			LOGGER.E().errorLog(Logger.T, "Exception occurred while invoking sessionDestroyed() on http session isteners ", e);
		} finally {
			MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
		}
	}
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		registerWebsocketEndPoint(sce);
		// Set before registering, so the event is already in place whenever the manager calls
		// onInit.
		this.servletContextEvent = sce;
		MiddlewareClassloaderFactory.getClassLoaderManager().register(this);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Unlike the session callbacks, this loop runs without the read lock and without a catch.
		for (ServletContextListener servletContextListener : servletContextListenerList) {
			servletContextListener.contextDestroyed(sce);
		}
		destroyWebsocketEventContext();
	}

	@Override
	public void onInit() {
		loadServletContextAndHttpSessionListenersAndRegisterToClassloader();
		// The stored event is delivered on each onInit, so listeners loaded by a reload are initialized too.
		for (ServletContextListener servletContextListener : servletContextListenerList) {
			servletContextListener.contextInitialized(servletContextEvent);
		}
	}

	@Override
	public void onDestroy() {
		// Emptying both lists lets the next onInit's addAll start fresh instead of appending
		// duplicates.
		httpSessionListenerList.clear();
		servletContextListenerList.clear();
	}
	
	private void loadServletContextAndHttpSessionListenersAndRegisterToClassloader() {
		// If the context listeners load but the session lookup throws, the context list stays
		// filled and the session list stays empty; Throwable is caught so onInit still runs.
		try {
			servletContextListenerList.addAll(AnnotationParsingUtil.getConfiguredCustomServletContextListeners());
			httpSessionListenerList.addAll(AnnotationParsingUtil.getConfiguredCustomHttpSessionListeners());
		} catch (Throwable e) {
			LOGGER.E().errorLog(Logger.T, "Exception occurred while initializing custom lsteners", e);
		}
	}
	
	private void registerWebsocketEndPoint(ServletContextEvent sce){
		// The config value is unboxed to boolean, so a null value here would throw.
		final boolean clientEventsEnabled = (boolean) ServerProperties.CLIENT_EVENTS_ENABLED.getFromConfig();
		if (!clientEventsEnabled) { 
			return;
		}
		// The container is read from the context attribute keyed by ServerContainer's class name;
		// when present, EventsEndpoint is added from its own annotations.
		ServerContainer serverContainer = (ServerContainer) sce.getServletContext().getAttribute(ServerContainer.class.getName());
		if (serverContainer != null) {
			try {
				serverContainer.addEndpoint(EventsEndpoint.class);
			} catch (DeploymentException e) {
				LOGGER.E().errorLog(Logger.T, "Error occurred while registering websocket endpoint.", e);
			}
		} else {
			LOGGER.I().infoLog(Logger.T, "ServerContainer is null, proceeding with ServerEndpointConfig builder.");
			ServerEndpointConfig.Builder.create(EventsEndpoint.class, "/ServerEvents/Stream")
												.build();
		}

	}

	private void destroyWebsocketEventContext() {
		// Checks the same flag as registration, so the schedulers are only destroyed when client
		// events are enabled.
		final boolean clientEventsEnabled = (boolean) ServerProperties.CLIENT_EVENTS_ENABLED.getFromConfig();
		if (!clientEventsEnabled) {
			return;
		}
		SchedulerService.getInstance().destroy();
		WorkflowSchedulerService.getInstance().destroy();
	}
}

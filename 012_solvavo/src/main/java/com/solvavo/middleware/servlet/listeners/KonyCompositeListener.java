/*
 * Forwards container lifecycle and session events to custom context and session listeners loaded
 * through `AnnotationParsingUtil`. It registers as a class-loader observer, and on reload replaces
 * both listener lists with a fresh load. Session callbacks run under the class-loader read lock,
 * so a reload holding the write side cannot swap the lists mid-iteration. Context callbacks take
 * no lock.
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

public class KonyCompositeListener implements ServletContextListener, HttpSessionListener,MiddlewareClassloaderObserver {

	private static final Logger LOGGER = Logger.getLogger(KonyCompositeListener.class);
	
	/**
	 * Replaced wholesale on reload; the lists are only cleared and refilled, never reassigned.
	 */
	private final List<ServletContextListener> servletContextListenerList = 
			new ArrayList<ServletContextListener>();
	
	private final List<HttpSessionListener> httpSessionListenerList = 
			new ArrayList<HttpSessionListener>();
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	@Override
	public void sessionCreated(HttpSessionEvent se) {
		MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
		try{
			// A listener that throws stops the loop, so later listeners miss this event; the
			// exception is logged and the lock is still released.
			for(HttpSessionListener httpSessionListener:httpSessionListenerList){
				httpSessionListener.sessionCreated(se);
			}
		}catch(Exception e){
			LOGGER.error("Exception occured while invoking sessionCreated() on http session listeners ",e);
		}finally{
			MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		MiddlewareClassloaderFactory.getClassLoaderManager().acquireReadLock();
		try{
			for(HttpSessionListener httpSessionListener:httpSessionListenerList){
				httpSessionListener.sessionDestroyed(se);
			}
		}catch(Exception e){
			LOGGER.error("Exception occured while invoking sessionDestroyed() on http session isteners ",e);
		}finally{
			MiddlewareClassloaderFactory.getClassLoaderManager().releaseReadLock();	
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// Listeners are loaded and the observer is registered before any context listener is told
		// the context has started.
		this.loadServletContextAndHttpSessionListenersAndRegisterToClassloader();
		MiddlewareClassloaderFactory.getClassLoaderManager().register(this);
		for(ServletContextListener servletContextListener:servletContextListenerList){
			servletContextListener.contextInitialized(sce);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Runs without the read lock or a catch, so an exception from one listener skips the rest
		// and reaches the container.
		for(ServletContextListener servletContextListener:servletContextListenerList){
			servletContextListener.contextDestroyed(sce);
		}		
	}
	

	@Override
	public void onUpdate(MiddlewareClassloaderEvent event) {
		//clear old references of servletContextListenerList and httpSessionListenerList
		//first clear the old listeners so that duplicate listeners should not be added in list
		this.httpSessionListenerList.clear();
		this.servletContextListenerList.clear();
		// Newly loaded context listeners do not receive `contextInitialized` here; they are only
		// called on later events.
		loadServletContextAndHttpSessionListenersAndRegisterToClassloader();
	}

	private void loadServletContextAndHttpSessionListenersAndRegisterToClassloader() {
		// One try covers both loads, so if the session listener lookup throws, the context
		// listeners already added stay in their list.
		try{
			servletContextListenerList.addAll( AnnotationParsingUtil.getConfiguredCustomServletContextListeners());
			httpSessionListenerList.addAll( AnnotationParsingUtil.getConfiguredCustomHttpSessionListeners());	
		}catch (Throwable e) {
			LOGGER.error("Exception occured while initializing custom lsteners", e);
		}
	}
}

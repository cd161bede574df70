/*
 * Hands out one shared MiddlwareClassloader, created lazily under a class-level lock. The class
 * named in the configuration is instantiated by reflection, and the default loader is used when no
 * name is set or loading fails. clear releases the current loader, so the next getClassLoader call
 * builds a new one.
 */
package com.solvavo.middleware.classloader;

import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MiddlewareClassloaderFactory {
	
	private static MiddlwareClassloader middlwareClassLoader = null;
	
	private static final Logger logger = Logger.getLogger(MiddlewareClassloaderFactory.class);
	
	public static MiddlwareClassloader getClassLoader() {
		
		logger.info("inside getClassLoader()");
		
		synchronized (MiddlewareClassloaderFactory.class) {
			
			if (middlwareClassLoader == null) {
				
				// The custom class name is read from KONY_SERVER_CLASSLOADER_MANAGER.
				String classLoaderName = ConfigUtility.getProperty(ClassLoaderProperties.CLASS_LOADER.getName());
				
				if(StringUtils.isNotBlank(classLoaderName)){
					Class<?> loadedClass;
					try {
						// Any failure here, including a class that is not a MiddlwareClassloader,
						// is only logged and falls through to the default.
						loadedClass = Class.forName(classLoaderName);
						middlwareClassLoader = (MiddlwareClassloader)loadedClass.newInstance();
						
					} catch (Exception e) {
						logger.error("unable load user defined custom class loader", e);
					}
				} 
				if (middlwareClassLoader == null) {
					
						logger.info("loading the default class loader");
						middlwareClassLoader = new MiddlewareDefaultClassloader();
				}		
				
				
			}
		}
		return middlwareClassLoader;
	}
	
	public static void clear() {
		logger.info("inside clear()");
		
		synchronized (MiddlewareClassloaderFactory.class) {
			if (middlwareClassLoader != null) {
				middlwareClassLoader.clear();
				middlwareClassLoader = null;	
			}
		}
		
	}
	
	
}

package com.solvavo.middleware.classloader;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This Factory class loads and returns appropriate implemetion of
 * MiddlwareClassloader
 * 
 * 
 */
public class MiddlewareClassloaderFactory {

	private static MiddlwareClassloader middlwareClassLoader = null;
	private static final Logger logger = Logger
			.getLogger(MiddlewareClassloaderFactory.class);

	/**
	 * This method loads the implementation class of MiddlwareClassloader
	 * named in the configuration. If none is configured or it cannot be
	 * instantiated, MiddlewareDefaultClassloader is used.
	 * 
	 * @return implemetion of MiddlwareClassloader
	 */
	public static MiddlwareClassloader getClassLoader() {
		logger.info("inside getClassLoader()");
		// Class-level lock makes creation and clear() mutually exclusive, so only one loader
		// instance exists at a time.
		synchronized (MiddlewareClassloaderFactory.class) {
			if (middlwareClassLoader == null) {
				String classLoaderName = ConfigUtility.getProperty(ClassLoaderProperties.CLASS_LOADER.getName());
				if (StringUtils.isNotBlank(classLoaderName)) {
					// A class that cannot be instantiated yields null and falls through to the
					// default loader instead of failing.
					middlwareClassLoader = (MiddlwareClassloader) ReflectionUtils.newInstanceQuietly(classLoaderName);
				}
				if (middlwareClassLoader == null) {
					logger.info("loading the default class loader");
					middlwareClassLoader = new MiddlewareDefaultClassloader();
				}
			}
		}
		return middlwareClassLoader;
	}

	/**
	 * This methods nullify the declared variable and forcefully removes all the
	 * jar files using <MwHome>/middleware/middleware-bootconfig/customlib location and removes all references of created
	 * objects
	 * 
	 */
	public static void clear() {
		logger.info("inside clear()");
		synchronized (MiddlewareClassloaderFactory.class) {
			if (middlwareClassLoader != null) {
				middlwareClassLoader.clear();
				// Nulled so the next getClassLoader() call builds a fresh loader.
				middlwareClassLoader = null;
			}
		}
	}

}

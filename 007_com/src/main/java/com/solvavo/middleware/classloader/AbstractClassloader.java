package com.solvavo.middleware.classloader;

import com.solvavo.middleware.common.MiddlewareValidationListener;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is an abstract class and it will be extended by
 * implementations of classloaders like {@link MiddlewareDefaultClassloader}
 * 
 * 
 */
public abstract class AbstractClassloader implements MiddlwareClassloader {

	private static final Logger logger = Logger
			.getLogger(MiddlewareClassloaderFactory.class);
	protected HashMap<String, Long> unloadedJars = new HashMap<String, Long>();

	private String defaultJarLocation = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultJarLocation() {
		// Built lazily once and cached; a blank value set through the setter is replaced by this
		// default on the next call.
		if (StringUtils.isBlank(defaultJarLocation)) {
			StringBuilder strb = new StringBuilder(
					MiddlewareValidationListener.MIDDLEWARE_HOME);
			strb.append("/").append("middleware/middleware-bootconfig/").append("customlib/");
			defaultJarLocation = strb.toString();
		}
		return defaultJarLocation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cleanDefalutjarsPath() {
		cleanCustomJarsPath(getDefaultJarLocation());
	}

	/**
	 * Cleans up the jars in the given directory and records the ones that could not be removed
	 * 
	 * @param jarsPath
	 */
	public void cleanCustomJarsPath(String jarsPath) {
		File file = null;
		try {
			file = new File(jarsPath);
			// Files that cannot be deleted, such as jars still held open, make this throw; the
			// error is logged at debug level only.
			FileUtils.cleanDirectory(file);
		} catch (Exception e) {
			logger.debug("Exception while cleaning up the jar folders", e);
		} finally {
			// Runs even after a failed cleanup, recording every file still present so later loads
			// can skip stale jars.
			storeUnloadedJars(file);
		}
	}
	/**
	 * Stores the name and last modified time of the files left in the given directory
	 * 
	 * @param file
	 */
	public void storeUnloadedJars(File file) {
		if (file != null) {
			File[] listFiles = file.listFiles();
			if (listFiles != null) {
				for (File tempFile : listFiles) {
					// The modification time is recorded so a jar replaced later with the same name
					// is no longer skipped.
					unloadedJars.put(tempFile.getName(), tempFile.lastModified());
				}
			}
		}
	}

	public void setDefaultJarLocation(String defaultJarLocation) {
		this.defaultJarLocation = defaultJarLocation;
	}


	public HashMap<String, Long> getUnloadedJars() {
		return unloadedJars;
	}

	public void setUnloadedJars(HashMap<String, Long> notAbleToDeleteFiles) {
		this.unloadedJars = notAbleToDeleteFiles;
	}

}

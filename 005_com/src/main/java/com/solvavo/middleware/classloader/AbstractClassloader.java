/*
 * Shared base for middleware class loaders: it supplies the default custom-jar folder under the
 * middleware home. It also records which files in that folder survive a cleanup, keyed by file
 * name with their last-modified time, so a subclass can skip jars that were not deleted and have
 * not changed since.
 */
package com.solvavo.middleware.classloader;

import com.solvavo.middleware.common.MiddlewareValidationListener;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractClassloader implements MiddlwareClassloader {
	
	private static final Logger logger = Logger.getLogger(MiddlewareClassloaderFactory.class);
	protected HashMap<String, Long> unloadedJars = new HashMap<String, Long>();
	private String defaultJarLocation = null;
	
	
	public String getDefaultJarLocation() {
		// Computed lazily from MIDDLEWARE_HOME; a blank value set through the setter is replaced
		// by the default on the next call.
		if (StringUtils.isBlank(defaultJarLocation)) {
			defaultJarLocation = new StringBuilder(MiddlewareValidationListener.MIDDLEWARE_HOME)
					.append("/middleware/middleware-bootconfig/customlib/").toString();
		}
		return defaultJarLocation;
	}
	
	/**
	 * Cleans the default jar folder and records the files that could not be deleted.
	 */
	public void cleanDefalutjarsPath(){
		
		 File file = null;
		try {
			file = new File(getDefaultJarLocation());
			FileUtils.cleanDirectory(file);
		} catch (Exception e) {
			logger.error("Exception while cleaning up the jar folders", e);
		} finally {
			// Runs in finally so the files still present are recorded even when cleanDirectory
			// throws partway.
			storeUnloadedJars(file);
		}
		
	}
	
	public void storeUnloadedJars(File file){
		
		if(file != null){
			File[] listFiles = file.listFiles();
		
			if(listFiles != null){
				for (File tempFile : listFiles) {
					// A name already recorded is overwritten with the newer modification time.
					unloadedJars.put(tempFile.getName(),tempFile.lastModified());
				}
				
			}
		}
		
		
	}

	public void setDefaultJarLocation(String defaultJarLocation) {
		this.defaultJarLocation = defaultJarLocation;
	}

	/**
	 * @return the unloaded jars
	 */
	public HashMap<String, Long> getUnloadedJars() {
		return unloadedJars;
	}

	/**
	 * @param notAbleToDeleteFiles the notAbleToDeleteFiles to set
	 */
	public void setUnloadedJars(HashMap<String, Long> notAbleToDeleteFiles) {
		this.unloadedJars = notAbleToDeleteFiles;
	}
	
	
}

/*
 * Supplies the shared parts of a class loader manager: a lazily resolved default jar folder under
 * the middleware home, and cleaning of a jar folder. After each cleaning it records the files that
 * folder still contains, as name-to-last-modified entries. Subclasses implement the rest of
 * MiddlewareClassloaderManager.
 */
package com.solvavo.middleware.classloader;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Common base of MiddlewareClassloaderManager implementations. Resolves the default jar location
 * and keeps track of the jars removed when cleaning a jars folder.
 */
public abstract class AbstractClassloader implements MiddlewareClassloaderManager {
    
    private static final Logger LOGGER = Logger.getLogger(MiddlewareClassloaderFactory.class);  
    /**
     * Maps file name to last-modified time; a repeated name overwrites its entry, and entries
     * accumulate across cleanings.
     */
    private final Map<String, Long> unloadedJars = new HashMap<>();
    private String defaultJarLocation;
    
    @Override
    public String getDefaultJarLocation() {
        // Resolved on first use and again whenever the stored value is blank, so setting a blank
        // location falls back to customlib under the middleware home.
        if(StringUtils.isBlank(defaultJarLocation)) {
            defaultJarLocation = ConfigPathUtil.getMiddlewareHome() + "/middleware/middleware-bootconfig/customlib/";
        }
        return defaultJarLocation;
    }
    
    @Override
    public void cleanDefaultJarsPath() {
        cleanCustomJarsPath(getDefaultJarLocation());
    }
    
    public void cleanCustomJarsPath(String jarsPath) {
    	File file = null;
        try {
            file = new File(jarsPath);
            // cleanDirectory deletes the folder's contents but keeps the folder itself; a missing
            // folder or failed deletion is logged at debug level only.
            FileUtils.cleanDirectory(file);
        } catch (Exception e) {
            LOGGER.D().debugLog(Logger.T, "Exception while cleaning up the jar folders", e);
        } finally {
        	// Runs even when cleaning fails, so any files left behind are recorded; after a
        	// complete clean the folder is empty and nothing is added.
        	storeUnloadedJars(file);
        }
    }
    
    public void storeUnloadedJars(File file) {
    	 if (file != null) {
         	// listFiles returns null when the path is not a readable directory, and that case is
         	// skipped.
         	File [] listFiles = file.listFiles();
         	if (listFiles != null) {
         		for(File tempFile : listFiles) {
         			unloadedJars.put(tempFile.getName() , tempFile.lastModified());
         		}
         	}
         }
	}

	public void setDefaultJarLocation(String defaultJarLocation) {
        this.defaultJarLocation = defaultJarLocation;
    }
 	
	public Map<String, Long> getUnloadedJars() {
		// Returns the live map, so callers see later entries and can change it.
		return unloadedJars;
	}
	
	protected String getResourcesLocation() {
    	return ConfigPathUtil.getMiddlewareHome() + "/middleware/middleware-bootconfig/resources/";
	}
    
}

package com.solvavo.middleware.classloader;

import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractClassloader implements MiddlewareClassloaderManager {

    private static final Logger LOGGER = LogManager.getLogger(MiddlewareClassloaderFactory.class);
    private final Map<String, Long> unloadedJars = new HashMap<>();
    private String defaultJarLocation;

    @Override
    public String getDefaultJarLocation() {
        // The location is computed lazily and cached; a blank value set through the setter falls
        // back to the default again.
        if (StringUtils.isBlank(defaultJarLocation)) {
            defaultJarLocation = new StringBuilder().append(ConfigPathUtil.getMiddlewareHome())
                .append("/middleware/middleware-bootconfig/customlib/")
                .toString();
        }
        return defaultJarLocation;
    }

    /**
     * Cleans all the jars from the default custom location
     */
    @Override
    public void cleanDefaultJarsPath() {
        cleanCustomJarsPath(getDefaultJarLocation());
    }

    /**
     * Cleans all the jars from the specified custom location.
     *
     * @param jarsPath directory
     */
    public void cleanCustomJarsPath(String jarsPath) {
        File file = null;
        try {
            file = new File(jarsPath);
            // cleanDirectory deletes the contents but keeps the directory; failures such as a
            // missing directory are logged only at debug.
            FileUtils.cleanDirectory(file);
        } catch (Exception e) {
            LOGGER.debug("Exception while cleaning up the jar folders", e);
        } finally {
            // Runs even after a failed clean, so any files that could not be deleted are recorded
            // as unloaded jars.
            storeUnloadedJars(file);
        }
    }

    /**
     * Store jar names and their last modified time
     *
     * @param file directory
     */
    public void storeUnloadedJars(File file) {
        if (file != null) {
            // listFiles returns null when the path is not a directory or cannot be read, which
            // leaves the map unchanged.
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File tempFile : listFiles) {
                    // Entries accumulate across calls; a file name seen again overwrites its
                    // earlier timestamp.
                    unloadedJars.put(tempFile.getName(), tempFile.lastModified());
                }
            }
        }
    }

    /**
     * @param defaultJarLocation the location of custom jars directory.
     */
    public void setDefaultJarLocation(String defaultJarLocation) {
        this.defaultJarLocation = defaultJarLocation;
    }

    /**
     * @return names and last modified times of the jars left in the directory after cleaning.
     */
    public Map<String, Long> getUnloadedJars() {
        // The live internal map is returned, so callers can change the recorded state.
        return unloadedJars;
    }

	/**
	 * @return returns the resources location
	 */
    protected String getResourcesLocation(){
    	 return new StringBuilder().append(ConfigPathUtil.getMiddlewareHome())
                 .append("/middleware/middleware-bootconfig/resources/")
                 .toString();
    }
}

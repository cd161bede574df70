/*
 * Provides the jar-folder handling shared by classloader managers. It resolves the custom-lib
 * folder under the middleware home lazily and empties a given jars folder. After each cleanup it
 * records, in unloadedJars, the name and last-modified time of every file that is still in the
 * folder. MiddlewareDefaultClassloaderManager reads that map while loading, so a leftover file is
 * skipped until its timestamp changes.
 */
package com.solvavo.middleware.classloader;

import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractClassloader implements MiddlewareClassloaderManager {

    private static final Logger logger = Logger.getLogger(MiddlewareClassloaderFactory.class);
    protected HashMap<String, Long> unloadedJars = new HashMap<>();
    private String defaultJarLocation = null;

    @Override
    public String getDefaultJarLocation() {
        // The path is built only when the field is blank, so a non-blank value passed to
        // setDefaultJarLocation is kept instead.
        if (StringUtils.isBlank(defaultJarLocation)) {
            defaultJarLocation = new StringBuilder(ConfigPathUtil.getMiddlewareHome())
                    .append("/middleware/middleware-bootconfig/customlib/").toString();
        }
        return defaultJarLocation;
    }

    @Override
    public void cleanDefalutjarsPath() {
        cleanCustomJarsPath(getDefaultJarLocation());
    }

    public void cleanCustomJarsPath(String jarsPath) {
        File file = null;
        try {
            file = new File(jarsPath);
            FileUtils.cleanDirectory(file);
        } catch (Exception e) {
            logger.debug("Exception while cleaning up the jar folders", e);
        } finally {
            // This runs in finally, so whatever survives a partial or failed cleanup is still
            // recorded. If new File threw, file stays null and nothing is recorded.
            storeUnloadedJars(file);
        }
    }

    public void storeUnloadedJars(File file) {
        if (file != null) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File tempFile : listFiles) {
                    // A file with the same name as an earlier entry overwrites that entry's
                    // timestamp.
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

    protected String getResourcesLocation() {
        return new StringBuilder(ConfigPathUtil.getMiddlewareHome())
                .append("/middleware/middleware-bootconfig/resources/").toString();
    }

}

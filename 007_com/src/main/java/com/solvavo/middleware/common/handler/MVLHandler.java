/*
 * Resolves where uploaded files are stored and builds the Commons FileUpload factory that writes
 * them there. prepareFileUploadDir falls back to the JVM temp directory when given null or an
 * empty string. createDiskFileItemFactory points a new DiskFileItemFactory at a given directory
 * and attaches the FileCleaningTracker kept in the servlet context, so temp files of discarded
 * uploads can be deleted.
 */
package com.solvavo.middleware.common.handler;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.log4j.Logger;

public final class MVLHandler {

    private static final Logger logger = Logger
            .getLogger(MVLHandler.class);

    /**
     * Returns the configured file upload directory, or the system temp
     * directory when none is configured.
     * 
     * @param fileUploadDir
     * @return
     */
    public static String prepareFileUploadDir(String fileUploadDir) {

        if (fileUploadDir != null && fileUploadDir.length() != 0) {
            logger.debug("Successfully found fileupload.dir property.");
        } else {
            logger.debug("Unable to find fileupload.dir property, file uploads will be written to System TEMP directory.");
            fileUploadDir = System.getProperty("java.io.tmpdir");
        }

        return fileUploadDir;
    }

    public static DiskFileItemFactory createDiskFileItemFactory(
            ServletContext servletContext, String fileUploadDir) {
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();

        // A null directory leaves the factory's own default repository in place; an empty string
        // is not null and would become new File("").
        if (fileUploadDir != null) {
            diskFileItemFactory.setRepository(new File(fileUploadDir));
        }

        FileCleaningTracker fileCleaningTracker = FileCleanerCleanup
                .getFileCleaningTracker(servletContext);
        diskFileItemFactory.setFileCleaningTracker(fileCleaningTracker);

        return diskFileItemFactory;
    }

    private MVLHandler() {
        // This a utility class. It SHOULD NOT be instantiated.
    }

}

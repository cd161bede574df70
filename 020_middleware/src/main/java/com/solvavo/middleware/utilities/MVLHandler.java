package com.solvavo.middleware.utilities;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper for MVL servlet.
 */
public final class MVLHandler {

    private static final Logger LOGGER = Logger.getLogger(MVLHandler.class);

    public static final String FILE_UPLOAD_DIR = "fileupload.dir";
    /**
     * The key names spell "extenesions" and "extenesion"; configuration files must use exactly
     * these names.
     */
    public static final String EXCLUDED_FILE_EXT = "excluded.file.extenesions";
    public static final String DEFAULT_EXCLUDED_FILE_EXT = "bat,sh,ini,jar,dll,exe,msi";
    public static final String EXCLUDED_FILE_EXT_SEPARATOR = "excluded.file.extenesion.separator";
    public static final String COMMA = ",";

    private MVLHandler() {

    }

    /**
     * From middleware Set the fileupload directory. If nothing then fall back to java's temp directory.
     * @param fileUploadDir the literal String value (not a filename).
     * @return the corrected file directory path.
     */
    public static String prepareFileUploadDir(String fileUploadDir) {
        // Blank input also means whitespace only, not just null or empty.
        if(StringUtils.isBlank(fileUploadDir)) {
            LOGGER.debug("Unable to find fileupload.dir property, file uploads will be written to System TEMP directory.");
            fileUploadDir = System.getProperty("java.io.tmpdir");
        }
        return fileUploadDir;
    }

    /**
     * From fileItemFactory Create a disk item factory. With the file cleaning tracker
     * @param servletContext servlet context from mvl (servlet)
     * @param fileUploadDir directory to use for uploads. Falls back to java default if null.
     * @return DiskFileIteFactory to use.
     */
    public static DiskFileItemFactory createDiskFileItemFactory(ServletContext servletContext, String fileUploadDir) {
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        // With a null directory the factory keeps its own default repository.
        if (fileUploadDir != null) {
            diskFileItemFactory.setRepository(new File(fileUploadDir));
        }
        // The tracker is taken from the servlet context so that temporary upload files are deleted
        // after their items are garbage collected. That works only if the FileCleanerCleanup
        // listener is registered.
        FileCleaningTracker fileCleaningTracker = FileCleanerCleanup.getFileCleaningTracker(servletContext);
        diskFileItemFactory.setFileCleaningTracker(fileCleaningTracker);
        return diskFileItemFactory;
    }

}

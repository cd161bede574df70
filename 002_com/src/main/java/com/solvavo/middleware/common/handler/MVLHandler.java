/*
 * Helpers for setting up Apache Commons FileUpload disk storage. The first resolves the directory
 * that uploads are written to, and falls back to the JVM temp directory when none is configured.
 * The second builds a DiskFileItemFactory that stores items in a given directory and hands
 * deletion of temporary files to the servlet context's cleaning tracker. The first method's result
 * can be passed as the second's directory argument.
 */
package com.solvavo.middleware.common.handler;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class MVLHandler {
	private static final Logger logger = Logger.getLogger(MVLHandler.class);

	public static String prepareFileUploadDir(String fileUploadDir) {
		// A null, empty or whitespace-only value counts as unset, so "  " yields the
		// java.io.tmpdir path.
		if (StringUtils.isBlank(fileUploadDir)) {
			logger.debug(
					"Unable to find fileupload.dir property, file uploads will be written to System TEMP directory.");
			fileUploadDir = System.getProperty("java.io.tmpdir");
		}
		return fileUploadDir;
	}

	public static DiskFileItemFactory createDiskFileItemFactory(ServletContext servletContext, String fileUploadDir) {
		// Create a factory for disk-based file items
		DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();

		// Set factory constraints
		if (fileUploadDir != null) {
			// When null is passed, the factory keeps its own default repository.
			diskFileItemFactory.setRepository(new File(fileUploadDir));
		}

		// Temporary files are cleaned up by the tracker registered with the servlet context
		FileCleaningTracker fileCleaningTracker = FileCleanerCleanup.getFileCleaningTracker(servletContext);
		diskFileItemFactory.setFileCleaningTracker(fileCleaningTracker);
		return diskFileItemFactory;
	}

	/**
	 * The private constructor keeps the class to static helpers only.
	 */
	private MVLHandler() {
	}

}

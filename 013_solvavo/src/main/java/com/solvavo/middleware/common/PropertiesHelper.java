/*
 * Loads java.util.Properties from a file path, a File or a classpath resource without throwing. A
 * missing source is logged at debug level and a read error at error level, and in either case the
 * caller still gets a Properties object, empty or partly filled. The file and resource loaders
 * open a stream and hand it to loadQuietlyAndCloseStream, which closes it after loadQuietly has
 * read it.
 */
package com.solvavo.middleware.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public final class PropertiesHelper {

	private static final Logger LOGGER = Logger.getLogger(PropertiesHelper.class);

	public static Properties loadQuietlyFromFile(String propertyFile) {
		return loadQuietlyFromFile(new File(propertyFile));
	}

	public static Properties loadQuietlyFromFile(File propertyFile) {
		try {
			return loadQuietlyAndCloseStream(new FileInputStream(propertyFile));
		} catch (FileNotFoundException e) {
			LOGGER.debug("Properties file " + propertyFile + " not found", e);
			return new Properties();
		}
	}

	public static Properties loadQuietlyFromResource(Class<?> clazz,String resourceName) {
		// The name resolves relative to the package of clazz unless it starts with '/', as
		// Class.getResourceAsStream defines.
		InputStream in = clazz.getResourceAsStream(resourceName);
		if (in == null) {
			LOGGER.debug("Properties resource " + resourceName + " not found");
			return new Properties();
		}
		return loadQuietlyAndCloseStream(in);
	}

	public static Properties loadQuietlyAndCloseStream(InputStream in) {
		try {
			return loadQuietly(in);
		} finally {
			// The finally block closes the stream even if loading throws an unchecked exception.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * This method never closes the stream; whoever opened it must close it.
	 */
	public static Properties loadQuietly(InputStream in) {
		Properties props = new Properties();
		try {
			props.load(in);
		} catch (IOException e) {
			LOGGER.error("Failed to load properties", e);
		}
		return props;
	}

	private PropertiesHelper() {
		
	}
}

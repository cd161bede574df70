package com.solvavo.middleware.common;

import com.wellato.mobilefabric.temenos.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 
 * <p>
 * This class contains a convenience methods for loading {@link Properties} from various sources. Although most of them are overloads of
 * same method, these overloads exist for following reasons
 * </p>
 * <ul>
 * <li>avoid throwing {@link IOException}</li>
 * <li>simplify and unify the way to load as a {@link Properties}</li>
 * </ul>
 * 
 * 
 *
 */
public final class PropertiesHelper {

	private static final Logger LOGGER = Logger.getLogger(PropertiesHelper.class);

	/**
	 * Never throws for a missing file; it returns empty properties and logs at debug level.
	 */
	public static Properties loadQuietlyFromFile(String propertyFile) {
		return loadQuietlyFromFile(new File(propertyFile));
	}

	public static Properties loadQuietlyFromFile(File propertyFile) {
		Properties p;
		try {
			p = loadQuietlyAndCloseStream(new FileInputStream(propertyFile));
		} catch (FileNotFoundException e) {
			LOGGER.D().debugLog(Logger.T, "Properties file {} not found", new Object[]{propertyFile});
			LOGGER.D().debugLog(Logger.T, "{}", e);
			p = new Properties();
		}
		return p;
	}

	/**
	 * getResourceAsStream gives null for a missing resource; empty properties are then
	 * returned and the absence is logged at debug level.
	 */
	public static Properties loadQuietlyFromResource(Class<?> clazz, String resourceName) {
		InputStream in = clazz.getResourceAsStream(resourceName);
		if (in == null) {
			LOGGER.D().debugLog(Logger.T, "Properties resource {} not found", new Object[]{resourceName});
			return new Properties();
		}
		return loadQuietlyAndCloseStream(in);
	}

	/**
	 * 
	 * @param in
	 *            InputStream
	 * @return loaded properties
	 */
	public static Properties loadQuietlyAndCloseStream(InputStream in) {
		// The stream is always closed, even when loading fails, and close errors are ignored.
		try {
			return loadQuietly(in);
		} finally {
			IOUtils.closeQuietly(in, null);
		}
	}

	/**
	 * Loads the properties from {@link InputStream}; a failure to read the
	 * stream is logged.
	 * 
	 * @param in
	 *            input stream
	 * @return {@link Properties} object
	 */
	public static Properties loadQuietly(InputStream in) {
		// On an IOException the properties read so far are still returned and the error is only
		// logged.
		Properties props = new Properties();
		try {
			props.load(in);
		} catch (IOException e) {
			LOGGER.E().errorLog(Logger.T, "Failed to load properties", e);
		}
		return props;
	}

	private PropertiesHelper() {
		// forbid to instantiate
	}
}

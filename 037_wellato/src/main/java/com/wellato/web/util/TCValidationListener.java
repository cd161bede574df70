/*
 * On web-application startup, works out configuration paths under the middleware home directory
 * and checks that middleware.properties and the device-detection XML exist and are readable. It
 * reports each result on standard output and lets startup carry on even when something is missing.
 * The paths are static, so the static getters read whatever the last startup set.
 * setTcDetectionFile copies the detection path into tcPropertiesPath, and
 * WAPDeviceDetectionUtility's static initializer reads that value exactly once. For that reason
 * the path must be set before that class is first touched, and contextInitialized touches it last.
 */
package com.wellato.web.util;

import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.Calendar;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class TCValidationListener implements ServletContextListener {

	public static final String MIDDLEWARE_HOME_PROPERTY = "middleware.home";

	public static final String MIDDLEWARE_HOME_CONFIG = "/middleware/middleware-bootconfig/";

	public static final String DEVICE_DB_DATASOURCE = "konycentral.datasource";

	/**
	 * Stays null when the home lookup returns null, and the derived paths then begin with the text
	 * "null".
	 */
	private static String middlewareHome = null;

	private static String middlewareProperties = null;

	/**
	 * Directory of the thin client configuration, always ending in "tc/".
	 */
	private static String thinClientConfig = null;
	private String tcDetectionFile = null;

	/**
	 * Static copy of the detection file path, read by WAPDeviceDetectionUtility when it loads its
	 * rules.
	 */
	private static String tcPropertiesPath = null;

	/**
	 * The steps run in order: resolve the home directory, derive the paths, check both files, then
	 * load the detection rules.
	 */
	public void contextInitialized(ServletContextEvent contextEvent) {
		logMessage(Calendar.getInstance().getTime().toString());
		String mwHome = ConfigPathUtil.getMiddlewareHome();
		logMessage("STARTING the validation of middleware environment");
		readMiddlewareHome(mwHome);
		// The paths are derived again here so they are set even when the home lookup failed.
		// Example: a home of "/opt/mw" gives
		// "/opt/mw/middleware/middleware-bootconfig/middleware.properties".
		middlewareProperties = middlewareHome + MIDDLEWARE_HOME_CONFIG + "middleware.properties";
		setThinClientConfig(middlewareHome + MIDDLEWARE_HOME_CONFIG + "tc/");
		setTcDetectionFile(thinClientConfig + "deviceDetectionLogic.xml");
		logMessage("Looking up for middleware.properties at " + middlewareProperties);
		readMiddlewareProperties();
		logMessage(" Looking for thin client devicedetection file " + tcDetectionFile);
		readTCProperties();
		// Calling the getter forces class initialization, so the XML is parsed during startup
		// using the path set above.
		WAPDeviceDetectionUtility.getDeviceDetection();

	}

	/**
	 * Only checks that the file exists and can be read; the file is not parsed here.
	 */
	private void readTCProperties() {
		try {
			File tcProps = new File(this.getTcDetectionFile());
			if (tcProps.exists() && tcProps.canRead()) {
				logMessage("TCValidationListener -  SUCCESSFULLY validated the availability the thin client device detection file at "
						+ tcDetectionFile);
			} else {
				logMessage("TCValidationListener -  FATAL ERROR : Unable to locate the file " + tcDetectionFile
						+ " . Please make sure its available and readable");

			}
		} catch (Exception e) {
			logMessage("TCValidationListener -  FATAL ERROR : Unable to locate the file " + tcDetectionFile
					+ " . Please make sure its available and readable");
			e.printStackTrace();
		}

	}

	/**
	 * For a non-null value, the home is recorded and the paths are set even when the directory is
	 * missing or unreadable; that case is only logged.
	 */
	private void readMiddlewareHome(String mwHome) {
		if (mwHome == null) {
			logMessage("TCValidationListener -  FATAL ERROR : Could not read the middleware.home system property. Please verify if the -Dmiddleware.home property is properly setup before the server is started.");
		} else {
			logMessage("TCValidationListener -  SUCCESSFULLY read the middleware.home property. Value : " + mwHome);

			thinClientConfig = mwHome + MIDDLEWARE_HOME_CONFIG + "tc/";
			setTcDetectionFile(thinClientConfig + "deviceDetectionLogic.xml");

			middlewareHome = mwHome;
			File mwHomeFolder = new File(mwHome);
			if (!mwHomeFolder.exists() || !mwHomeFolder.canRead()) {
				logMessage("FATAL ERROR : Unable to locate the directory " + middlewareHome
						+ " . Please make sure its available and readable");
			}
		}
	}

	/**
	 * Like readTCProperties, this only checks that the file exists and can be read.
	 */
	private void readMiddlewareProperties() {
		try {
			File mwProps = new File(middlewareProperties);
			if (mwProps.exists() && mwProps.canRead()) {
				logMessage("TCValidationListener -  SUCCESSFULLY validated the availability the middleware.properties at "
						+ middlewareProperties);
			} else {
				logMessage("TCValidationListener -  FATAL ERROR : Unable to locate the file " + middlewareProperties
						+ " . Please make sure its available and readable");

			}
		} catch (Exception e) {
			logMessage("TCValidationListener -  FATAL ERROR : Unable to locate the file " + middlewareProperties
					+ " . Please make sure its available and readable");
			e.printStackTrace();
		}

	}

	public void contextDestroyed(ServletContextEvent contextEvent) {
	}

	/**
	 * Writes to standard output rather than a logging framework.
	 */
	private static void logMessage(String message) {
		System.out.println(message);
	}

	public static String getTCPropertiesPath() {
		return tcPropertiesPath;
	}

	public static String getThinClientConfig() {
		return thinClientConfig;
	}

	public static void setThinClientConfig(String thinclientConfig) {
		TCValidationListener.thinClientConfig = thinclientConfig;
	}

	public String getTcDetectionFile() {
		return tcDetectionFile;
	}

	/**
	 * Updates both the instance field and the static copy, so the two always hold the same path.
	 */
	public void setTcDetectionFile(String tcDetectionFile) {
		this.tcDetectionFile = tcDetectionFile;
		tcPropertiesPath = tcDetectionFile;
	}
}

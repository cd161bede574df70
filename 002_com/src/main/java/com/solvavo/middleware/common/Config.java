/*
 * Holds middleware settings as string key/value pairs in one lazily created shared instance. The
 * first getInstance call builds the instance and fills defaults for upload, scan, buffer,
 * request-log threshold, rich-client deploy directory and reporting table-name case. Some defaults
 * come from system properties or from ConfigUtility. Callers then read or overwrite entries
 * through getParam and setParam on that same map.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class Config {
	private static final Logger LOGGER = Logger.getLogger(Config.class);

	private static Config cfg = null;
	private final HashMap<String, String> params = new HashMap<String, String>();

	public static final String REPORTING_TABLE_NAMES_CASE = "REPORTING_TABLE_NAMES_CASE";
	public static final String REQ_LOG_VIEW_THRESHOLD = "REQ_LOG_VIEW_THRESHOLD";

	// Scanner related
	public static final String VIEW = "/view/";
	public static final String SCAN_FILE_EXT = ".scn";
	public static final String SCAN_FILE_PREFIX = "request.";
	public static final String LOG_SCAN_SIZE = "logScanSize";
	public static final String BUFFER_SIZE = "bufferSize";
	public static final String SCANNED_FILE_PATH = "/tmp/scannedfiles/";
	public static final String _SAVE_POS = "._savePos";
	public static final String LOG_FILE = "middleware.log";

	// Deployment related
	public static final String RICHCLIENT_WARFILENAME = "richclient.warfilename";
	public static final String UPLOAD_DIR = "uploadDir";
	public static final String ARCHIVE_EXTENSION = "archiveExtension";
	public static final String APPLICATION_XML = "application.xml";
	public static final String WAP_SERVICEDEFXML = "wap.servicedefxml";
	public static final String WAP_WAR_FILE_NAME = "wap.warfilename";
	public static final String SMS_SERVICEDEFXML = "sms.servicedefxml";
	public static final String SMS_WAR_FILE_NAME = "sms.warfilename";
	public static final String APP_ID = "appid";

	public static final String DEPLOY_DIR = "deployDir";

	public static final String LOG_TOPIC = "LogTopic";

	public static final String RICH_CLIENT_DEPLOY_DIR = "richclient.deploy";

	private Config() {
	}

	/**
	 * Synchronized so that concurrent first calls create and initialize a single instance; cfg is
	 * assigned before init because init writes through cfg.
	 */
	public static synchronized Config getInstance() {
		if (cfg == null) {
			cfg = new Config();
			init();
		}
		return cfg;
	}

	static boolean initialized = false;

	/**
	 * Runs once, on a map that holds only the entries it sets itself, so each null check below
	 * applies its default.
	 */
	private static void init() {

		cfg.setParam(ARCHIVE_EXTENSION, "mwar");

		if (cfg.getParam(UPLOAD_DIR) == null) {
			String defaultTempDir = System.getProperty("java.io.tmpdir");
			String uploadDir = defaultTempDir;
			// A null tmpdir is stored as null; "/tmp" becomes "/tmp/", while "/tmp/" is kept
			// unchanged.
			if (defaultTempDir != null
					&& !defaultTempDir.endsWith(File.separator)) {
				uploadDir = defaultTempDir + File.separator;
			}
			cfg.setParam(UPLOAD_DIR, uploadDir);
			LOGGER.info("Upload Directory initialized to " + uploadDir);
		}

		if (cfg.getParam(SCANNED_FILE_PATH) == null) {
			String defaultTempDir = System.getProperty("java.io.tmpdir");
			// With tmpdir "/tmp" on Unix this gives "/tmp/scannedFiles/".
			String scanDir = defaultTempDir + File.separator + "scannedFiles" + File.separator;
			cfg.setParam(SCANNED_FILE_PATH, scanDir);
			LOGGER.info("Scanned Directory initialized to " + scanDir);
		}

		if (cfg.getParam(LOG_SCAN_SIZE) == null) {
			// 10 * 1024 = 10240; the 5120 buffer default is set only inside this branch.
			int size = 10 * 1024;
			cfg.setParam(LOG_SCAN_SIZE, String.valueOf(size));
			if (cfg.getParam(BUFFER_SIZE) == null) {
				int bufferSize = 5 * 1024;
				cfg.setParam(BUFFER_SIZE, String.valueOf(bufferSize));
			}
		}

		if (cfg.getParam(REQ_LOG_VIEW_THRESHOLD) == null) {
			cfg.setParam(REQ_LOG_VIEW_THRESHOLD, String.valueOf(10));
		}

		String rcDeployProp = ConfigUtility.getProperty(Config.RICH_CLIENT_DEPLOY_DIR);
		// With home "/opt/mw" and property "rc" this yields "/opt/mw/rc/" after the separator
		// check; with no property the value is "/var/apps", which has no trailing separator.
		String rcUploadDIR = rcDeployProp == null ? null : MiddlewareValidationListener.getMIDDLEWARE_HOME()
				+ "/" + rcDeployProp;
		rcUploadDIR = rcUploadDIR == null ? ("/var" + "/apps") : (rcUploadDIR
				.endsWith(File.separator) ? rcUploadDIR : rcUploadDIR
				+ File.separator);
		cfg.setParam(RICH_CLIENT_DEPLOY_DIR, rcUploadDIR);
		LOGGER.info("Setting the UpLoad Dir : " + rcUploadDIR);
		
		String tableCaseNames = "UPPER";
		tableCaseNames = ConfigUtility.getProperty("reporting.table.name.case");
		// Only a case-insensitive "lower" gives "LOWER"; null or any other value gives "UPPER".
		tableCaseNames = (tableCaseNames != null ? (tableCaseNames
				.equalsIgnoreCase("LOWER") ? "LOWER" : "UPPER") : "UPPER");
		cfg.setParam(Config.REPORTING_TABLE_NAMES_CASE, tableCaseNames);
		
	}

	public String getParam(String paramName) {
		return params.get(paramName);
	}

	public void setParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Returns the backing map itself, so changes made through it are seen by getParam.
	 */
	public HashMap<String, String> getAllProperties() {
		return params;
	}
}

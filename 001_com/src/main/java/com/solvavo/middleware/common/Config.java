/*
 * Holds process-wide string settings in one lazily created instance. The synchronized getInstance
 * builds the instance on its first call and runs init to fill defaults: archive extension, upload
 * and scanned-file directories from java.io.tmpdir, log scan and buffer sizes, a request log view
 * threshold, the rich client deploy directory and the reporting table name case. Callers then read
 * and change values through getParam and setParam on one shared HashMap.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class Config {

	private static final Logger LOGGER = Logger.getLogger(Config.class);
	private static Config cfg = null;

	/**
	 * Values are strings, so numeric settings are stored as decimal text and parsed by the reader.
	 */
	private final HashMap<String, String> params = new HashMap<String, String>();
	public static final String REPORTING_TABLE_NAMES_CASE = "REPORTING_TABLE_NAMES_CASE";
	public static final String REQ_LOG_VIEW_THRESHOLD = "REQ_LOG_VIEW_THRESHOLD";
	public static final String VIEW = "/view/";
	public static final String SCAN_FILE_EXT = ".scn";
	public static final String SCAN_FILE_PREFIX = "request.";
	public static final String LOG_SCAN_SIZE = "logScanSize";
	public static final String BUFFER_SIZE = "bufferSize";
	public static final String SCANNED_FILE_PATH = "/tmp/scannedfiles/";
	public static final String _SAVE_POS = "._savePos";
	public static final String LOG_FILE = "middleware.log";

	public static final String RICHCLIENT_WARFILENAME = "richclient.warfilename";
	public static final String UPLOAD_DIR = "uploadDir";
	public static final String ARCHIVE_EXTENSION = "archiveExtension";
	public static final String APPLICATION_XML = "application.xml";
	public static final String WAP_SERVICEDEFXML = "wap.servicedefxml";
	public static final String WAP_WAR_FILE_NAME = "wap.warfilename";
	public static final String SMS_SERVICEDEFXML = "sms.servicedefxml";
	public static final String SMS_WAR_FILE_NAME = "sms.warfilename";
	public static final String APP_ID = "appid";
	public static final String DEPLOY_DIR="deployDir";


	public static final String LOG_TOPIC = "LogTopic";
	
	
	public static final String RICH_CLIENT_DEPLOY_DIR="richclient.deploy";


	static boolean initialized = false;

	private Config() {

	}

	/**
	 * The null check and creation sit in one synchronized method, so concurrent first calls create
	 * and initialize only one instance.
	 */
	public static synchronized Config getInstance() {
		if (cfg == null) {
			cfg = new Config();
			init();
		}
		return cfg;
	}

	private static void init() {
		cfg.setParam(Config.ARCHIVE_EXTENSION, "mwar");
		// A temp dir such as /tmp becomes /tmp/ so file names can be appended directly; a value
		// already ending in the separator is kept as is.
		if (cfg.getParam(UPLOAD_DIR) == null) {
			String defaultTempDir = System.getProperty("java.io.tmpdir");

			String uploadDir = defaultTempDir;
			if (defaultTempDir != null) {
				if (!defaultTempDir.endsWith(File.separator)) {
					uploadDir = defaultTempDir + File.separator;
				}
			}

			cfg.setParam(UPLOAD_DIR, uploadDir);
			LOGGER.info("Upload Directory initialized to " + uploadDir);
		}
		
	    if (cfg.getParam(Config.SCANNED_FILE_PATH) == null) {

            String defaultTempDir = System.getProperty("java.io.tmpdir");

            // The SCANNED_FILE_PATH constant itself is the key; the stored value is tmpdir plus
            // scannedFiles and a separator, e.g. /tmp/scannedFiles/ for a tmpdir of /tmp.
            String scanDir = defaultTempDir + File.separator + "scannedFiles" + File.separator;

            cfg.setParam(Config.SCANNED_FILE_PATH, scanDir);
            LOGGER.info("Scanned Directory initialized to " + scanDir);
        }
		if (cfg.getParam(LOG_SCAN_SIZE) == null) {
			// The defaults are 10 * 1024 = 10240 and 5 * 1024 = 5120; the buffer size default is
			// applied only inside this branch, when the scan size was also unset.
			cfg.setParam(LOG_SCAN_SIZE, String.valueOf(10 * 1024));
			if (cfg.getParam(BUFFER_SIZE) == null) {
				cfg.setParam(BUFFER_SIZE, String.valueOf(5 * 1024));
			}
		}
		if (cfg.getParam(Config.REQ_LOG_VIEW_THRESHOLD) == null) {
			cfg.setParam(Config.REQ_LOG_VIEW_THRESHOLD, String.valueOf(10));
		}
		
		// A configured value such as apps is resolved under the middleware home as home/apps;
		// either result then gets a trailing separator.
		String rcUploadDIR=ConfigUtility.getProperty(RICH_CLIENT_DEPLOY_DIR);		
		// When the property is missing, the "/var/apps" fallback is used.
		rcUploadDIR=rcUploadDIR!=null?ConfigPathUtil.getMiddlewareHome()+"/"+rcUploadDIR:"/var/apps";
		rcUploadDIR=!rcUploadDIR.endsWith(File.separator)?rcUploadDIR+File.separator:rcUploadDIR;
		cfg.setParam(RICH_CLIENT_DEPLOY_DIR, rcUploadDIR);
		LOGGER.info("Setting the UpLoad Dir : "+rcUploadDIR);
		
        String tableCaseNames = "UPPER";
        // The UPPER assignment above is replaced at once; a missing property or any value other
        // than LOWER, compared ignoring case, yields UPPER.
        tableCaseNames = ConfigUtility.getProperty("reporting.table.name.case");
        tableCaseNames = tableCaseNames != null ? (tableCaseNames.equalsIgnoreCase("LOWER") ? "LOWER" : "UPPER") : "UPPER";
        cfg.setParam(REPORTING_TABLE_NAMES_CASE, tableCaseNames);
	}

	public String getParam(String paramName) {
		return params.get(paramName);
	}

	public void setParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Returns the backing map itself, so changes made through it are seen by later getParam calls.
	 */
	public HashMap<String, String> getAllProperties() {
		return params;
	}
}

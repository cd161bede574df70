package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * Synopsis: This class is to be used to friendly issue logging. It collects relevant information for reporting an issue by CSR
 * 
 * Detailed Description: When a issue is encountered, the user calls this class to friendly require relevant
 * information for the theCSR to easily figure out a solution 
 * 
 *
 */
public class CSRIssueLogger {
	public static final String SEPARATOR = "|";
	static final Logger logger = Logger.getLogger(CSRIssueLogger.class);
	public static final String ERROR_KEY = "e";
	public static final String ERROR_TEXT = "text";
	public static final String DOCKET_ID = "did";
	public static final String TIME_STAMP = "ts";
	public static final String SESSION_ID = "sid";
	public static final String ERROR_CODE = "ec";
	public static final String FORM_ID = "fid";
	private static final String DATE_FORMAT = "MMddyyHHmmss";
	long machineIP = 0;
	int machinePort = 0;
	private static CSRIssueLogger instance = new CSRIssueLogger();
	private static int COUNTER = 0;

	private CSRIssueLogger(){

	}

	/**
	 * Placeholder for synchronized date formatting; currently always returns null.
	 * @param dt
	 * @return
	 */
	public static synchronized  String  syncFormat(Date dt)
	{
		return null;
	}
	/**
	 * 
	 * Synopsis : Use this call to generate a friendly issue log.
	 * 
	 * Detailed Description: Using this method issues a-priori can be sent to CSRIssue log
	 * 
	 * @param docketID - the docket id
	 * @param errorCode - the error code
	 * @param sessionID - the session id
	 * @param timeStamp - the time of the issue
	 * @param message - description of the issue
	 */
	public static void logCSRIssue(String docketID, String errorCode, String sessionID, Date timeStamp, String message) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		Properties prop = new Properties();
		StringBuffer buffer = new StringBuffer();
		buffer.append("MW").append(SEPARATOR);
		buffer.append(errorCode).append(SEPARATOR);
		buffer.append(sessionID).append(SEPARATOR);
		buffer.append(format.format(timeStamp)).append(SEPARATOR);
		buffer.append(message).append(SEPARATOR);
		prop.put(DOCKET_ID, docketID);
		prop.put(ERROR_KEY, buffer.toString());
		buffer.delete(0, buffer.length());
		logCSRIssue(prop);
	}

	/**
	 * 
	 * Synopsis : Use this call to generate a friendly issue log.
	 * 
	 * Detailed Description: Using this method issues a-priori can be sent to CSRIssue log
	 * 
	 * @param props - the properties to log
	 */
	public static void logCSRIssue(Properties props) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			props.store(out, "CSR generated log");
			String log = new String(out.toByteArray());
			logger.error(log);
		} catch (IOException e) {
			MiddlewareUtils.maskTrace("Error storing the csr log message", e);		
		}
	}

	public CSRIssueLogger getInstance(){
		return instance;
	}
	
	public static synchronized String generateCSRID(){
		return "1";
	}
}

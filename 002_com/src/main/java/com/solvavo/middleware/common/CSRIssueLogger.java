package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.MaskUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides the single entry point to log messages in CSR format.
 *
 * <p>Call the <code>logCSRIssue</code> method from whichever part of the
 * MW platform you wish to log a CSR issue.</p>
 *
 */

public class CSRIssueLogger
{
    private static final Logger LOGGER = LogManager.getLogger(CSRIssueLogger.class);
    /***** The separator between values in the CSR log message *******/
    private static final String SEPARATOR = "|";
    private static final String ERROR_KEY = "e";
    private static final String DOCKET_ID = "did";
    private static final String DATE_FORMAT = "MMddyyHHmmss";
    private static CSRIssueLogger instance = new CSRIssueLogger();

    private CSRIssueLogger()
    {

    }

    /**
     * Creates the final log message formatted according to the CSR log format
     * and logs it at error level.
     * @param docketID The docket id associated with every CSR issue
     * @param errorCode The MW error code to uniquely identify an error
     * @param sessionID The sessionID
     * @param timeStamp The java date object associated with the logging of this message
     * @param message The message to be logged in CSR format
     */
    public static void logCSRIssue(String docketID, int errorCode, String sessionID, Date timeStamp, String message) {
        logCSRIssue(docketID, String.valueOf(errorCode), sessionID, timeStamp, message);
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
     * Logs the message in CSR format at error level.
     * @param props The properties object that contains a docket id and
     * an error message key: e=errormsgxxx|
     */
    private static void logCSRIssue(Properties props) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Properties.store escapes the values and adds a comment line and a date line, so the
            // logged text spans several lines.
            props.store(out,"CSR generated log");
            // Uses the platform default charset; store writes ISO 8859-1 with non-Latin-1
            // characters escaped, so the text decodes the same under any ASCII-compatible default.
            String log = new String(out.toByteArray());
            LOGGER.error(log);
        }
        catch (IOException e){
            MaskUtils.maskTrace("Error storing the csr log message",e);
        }
    }

    /**
     * Instance method returning the static singleton, so an instance is needed to call it.
     */
    public CSRIssueLogger getInstance()
    {
        return instance;
    }

    /**
     * Returns the CSRID.
     * @return CSRID
     */
    public static synchronized String generateCSRID() {
        // Always returns the fixed id "1".
        return "1";

    }


}

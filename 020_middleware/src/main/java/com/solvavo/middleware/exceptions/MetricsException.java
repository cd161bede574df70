/*
 * Metrics error whose code is one of six strings, 13501 to 13506. When the caller leaves the
 * message blank, the constructors fetch it from MWProperties under a key chosen by the code.
 */
package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.common.MWProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MetricsException extends MiddlewareException{

	private static final long serialVersionUID = -5705582510705208466L;

	private static final Logger LOGGER = Logger.getLogger(MetricsException.class);
	
	/**
	 * Each code here has a matching case in getErrorMessageKey; a new code needs a case there too,
	 * or it maps to the empty key.
	 */
	public static final String METRICS_DATEPARSE_ERROR = "13501" ;
	public static final String METRICS_TS_ERROR = "13502" ;
	public static final String METRICS_TSPARSE_ERROR = "13503" ;
	public static final String METRICS_DATE_NULL_ERROR = "13504" ;
	public static final String METRICS_NOTNULL_ERROR = "13505" ;
	public static final String METRICS_ERROR = "13506" ;
	
	public MetricsException(String status_, String message_){
		super(status_,getErrorMessage(status_, message_));	
		LOGGER.debug("Metrics exception created with error code and message.");
	}

	public MetricsException(String status_,String message_, Throwable t){
		// -1 stands for no HTTP status, and the cause is also logged at error level as the
		// exception is built.
		super(status_, getErrorMessage(status_, message_),-1, t);
		LOGGER.debug("Metrics exception created with error code, message and throwable.");
		LOGGER.error(t.toString(), t);
	}
	
	/**
	 * @deprecated use getMessage()
	 */
	@Deprecated
	public String getErrorMsg_() {
		return getMessage();
	}
	
	/**
	 * @deprecated use getErrorCode
	 */
	@Deprecated
	public String getErrorCode_(){
		return getErrorCode();
	}
	
	/**
	 * A code that is not all digits returns the empty key at once. "13504" maps to
	 * "metrics_date_null_error", while any other number, such as "14048", falls to the default and
	 * gives the empty key.
	 */
	public static String getErrorMessageKey(String errorcode){
		int ecode = 0;
		String key = "";
		if (!StringUtils.isNumeric(errorcode)) {
			return key;
		}
		ecode = Integer.parseInt(errorcode);
		switch (ecode) {
		case 13501:
			key = "metrics_dateparse_error";
			break;
		case 13502:
			key = "metrics_ts_error";
			break;
		case 13503:
			key = "metrics_tsparse_error";
			break;
		case 13504:
			key = "metrics_date_null_error";
			break;
		case 13505:
			key = "metrics_notnull_error";
			break;
		case 13506:
			key = "metrics_error";
			break;

		default:
			break;
		}
		return key;
	}
	
	private static String getErrorMessage(String errorCode, String errormessage){
		// A caller's non-blank message is used as given; only a blank one triggers the properties
		// lookup.
		if(StringUtils.isNotBlank(errormessage)) return errormessage;
		return MWProperties.getInstance().getErrorMessage(getErrorMessageKey(errorCode));
	}
}

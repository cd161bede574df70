/*
 * Middleware exception for codes 13501 to 13506 whose message can be filled in lazily: when the
 * stored message is blank, getErrorMsg_ maps the code to a property key and stores the looked-up
 * text. A cause passed in is kept in its own field rather than handed to the superclass.
 */
package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.common.MWProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MetricsException extends MiddlewareException {

	private static final long serialVersionUID = -5705582510705208466L;

	private static final Logger LOGGER = Logger.getLogger(MetricsException.class);

	public static final String METRICS_DATEPARSE_ERROR = "13501";
	public static final String METRICS_TS_ERROR = "13502";
	public static final String METRICS_TSPARSE_ERROR = "13503";
	public static final String METRICS_DATE_NULL_ERROR = "13504";
	public static final String METRICS_NOTNULL_ERROR = "13505";
	public static final String METRICS_ERROR = "13506";

	public MetricsException(String errorCode, String errorMsg) {
		super(errorCode, errorMsg);
		LOGGER.debug("Metrics exception created with error code and message.");
	}

	/**
	 * The throwable is not passed to super, so getCause and getRootException stay null; it must be
	 * non-null because its toString is logged.
	 */
	public MetricsException(String errorCode, String errorMsg, Throwable throwable) {
		super(errorCode, errorMsg);
		this.throwable = throwable;
		LOGGER.debug("Metrics exception created with error code, message and throwable.");
		LOGGER.error(throwable.toString(), throwable);
	}

	private Throwable throwable;

	/**
	 * Returns an empty string, not null, for non-numeric codes and for numbers outside 13501 to
	 * 13506.
	 */
	public static String getErrorMessageKey(final String errorCode) {
		if (StringUtils.isNumeric(errorCode)) {
			int code = Integer.parseInt(errorCode);
			switch (code) {
			case 13501:
				return "metrics_dateparse_error";
			case 13502:
				return "metrics_ts_error";
			case 13503:
				return "metrics_tsparse_error";
			case 13504:
				return "metrics_date_null_error";
			case 13505:
				return "metrics_notnull_error";
			case 13506:
				return "metrics_error";
			}
		}
		return "";
	}

	/**
	 * The looked-up text replaces the message, so later calls skip the lookup unless the message
	 * is still blank.
	 */
	public String getErrorMsg_() {
		if (StringUtils.isBlank(getMessage())) {
			setMessage(MWProperties.getInstnce().getErrorMessage(getErrorMessageKey(getErrorCode())));
		}
		return getMessage();
	}

	public String getErrorCode_() {
		return getErrorCode();
	}

	public Throwable getThrowable_() {
		return throwable;
	}
}

/*
 * A checked exception that carries a numeric error code, an HTTP status, its creation time and a
 * JSON detail string. It can be built from a code and message, an opstatus catalogue entry, a
 * jettison JSON middleware response, or a wrapped Throwable. Wrapping another DataAccessException
 * keeps that exception's code and detail. getJson turns the code, message, time and status into a
 * response object, deriving the status from the code when none was set.
 */
package com.solvavo.middleware.appservices.common.dataaccess.exception;

import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessException extends Exception {

	private static final long serialVersionUID = 1L;
	private int errCode;
	/**
	 * Creation time in epoch milliseconds, set by each constructor, which getJson formats as the
	 * timeStamp field.
	 */
	private final long millis;
	/**
	 * Stays empty when built from a jettison response; otherwise holds the given text or a JSON
	 * object with a stack trace.
	 */
	private String detailMessage = "";
	/**
	 * Zero means unset, and getJson then derives it from the error code.
	 */
	private int httpstatus;
	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by every exception, so
	 * formatting is done while holding its lock. The "hh" pattern is a 12-hour clock with no
	 * AM/PM marker.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS");

	private static final Logger logger = Logger.getLogger(DataAccessException.class);

	public int getHttpstatus() {
		return httpstatus;
	}

	public void setHttpstatus(int httpstatus) {
		this.httpstatus = httpstatus;
	}

	public long getTimeMillis() {
		return millis;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public DataAccessException(int errCode, String errMsg) {
		super(errMsg);
		this.millis = System.currentTimeMillis();
		this.errCode = errCode;
		JSONObject detailJSON = new JSONObject();
		try {
			// This is the stack of the new exception itself, so it shows where the exception was
			// constructed.
			detailJSON.put("stackTrace", Arrays.toString(this.getStackTrace()));
		} catch (JSONException e) {
			logger.error("JSON exception occured while converting middleware response to dae", e);
		}
		this.detailMessage = detailJSON.toString();
	}

	public DataAccessException(org.codehaus.jettison.json.JSONObject jsonObject, String message) {
		super(message);
		this.millis = System.currentTimeMillis();
		try {
			// Missing keys leave errCode and httpstatus at zero; a read error is logged, and any
			// values read before it are kept.
			if (jsonObject.has("opstatus")) {
				this.errCode = jsonObject.getInt("opstatus");
			}
			if (jsonObject.has("httpStatusCode")) {
				this.httpstatus = jsonObject.getInt("httpStatusCode");
				// A status that ObjectServiceUtil.isValidHttpCode rejects is replaced by 500.
				if (!ObjectServiceUtil.isValidHttpCode(this.httpstatus)) {
					this.httpstatus = 500;
				}
			}
		} catch (Exception ex) {
			logger.error("error occured while converting middleware response to dae", ex);
		}
	}

	public DataAccessException(int errCode, String errMsg, String detailMessage) {
		super(errMsg);
		this.millis = System.currentTimeMillis();
		this.errCode = errCode;
		this.detailMessage = detailMessage;
	}

	public DataAccessException(Throwable e, int errCode, String msg) {
		// String concatenation turns a null cause message into the text "null".
		super(msg + " due to " + e.getLocalizedMessage());
		this.millis = System.currentTimeMillis();
		// A wrapped DataAccessException passes on its own code and detail, so the errCode argument
		// is ignored; its httpstatus is not copied.
		if (e instanceof DataAccessException) {
			this.errCode = ((DataAccessException) e).getErrCode();
			this.detailMessage = ((DataAccessException) e).detailMessage;
		} else {
			JSONObject detailJSON = new JSONObject();
			try {
				detailJSON.put("stackTrace", Arrays.toString(e.getStackTrace()));
				detailJSON.put("message", e.getMessage());
			} catch (JSONException e1) {
				logger.error("JSON exception occured while converting middleware response to dae", e1);
			}
			this.detailMessage = detailJSON.toString();
			this.errCode = errCode;
		}
	}

	/**
	 * An error from the opstatus catalogue: its code is the error code and its message, filled
	 * with params, the message.
	 */
	public DataAccessException(Opstatus opstatus, Object... params) {
		this(opstatus.getCode(), opstatus.getMessage(params));
	}

	public DataAccessException(Throwable e, Opstatus opstatus, Object... params) {
		this(e, opstatus.getCode(), opstatus.getMessage(params));
	}

	public DataAccessException(Throwable e) {
		super(e.getLocalizedMessage());
		this.millis = System.currentTimeMillis();

		if (e instanceof DataAccessException) {
			this.errCode = ((DataAccessException) e).getErrCode();
			this.detailMessage = ((DataAccessException) e).detailMessage;
		} else {
			JSONObject detailJSON = new JSONObject();
			try {
				detailJSON.put("stackTrace", Arrays.toString(e.getStackTrace()));
				detailJSON.put("message", e.getMessage());
			} catch (JSONException e1) {
				logger.error("JSON exception occured while converting middleware response to dae", e1);
			}
			this.detailMessage = detailJSON.toString();

			if (e instanceof ControllerException) {
				ControllerException ex = (ControllerException) e;
				// A null controller error code maps to 500004; a non-numeric code makes parseInt
				// throw NumberFormatException out of this constructor.
				this.errCode = ex.getErrorCode() != null ? Integer.parseInt(ex.getErrorCode())
						: 500004;
				this.httpstatus = ex.getHttpStatusCode();
			} else {
				// Any other Throwable gets the generic code 500001.
				this.errCode = 500001;
			}
		}
	}

	public JSONObject getJson(String requestToken) {
		JSONObject jsonObject = new JSONObject();
		try {
			// For example, errCode 500001 with no status gives 500001 / 1000 = 500. The field is
			// assigned here, so later calls reuse that value, and an errCode of 0 gives a status
			// of 0.
			if (this.httpstatus == 0) {
				this.httpstatus = this.errCode / 1000;
			}
			jsonObject.put("errmsg", getMessage());
			jsonObject.put("opstatus", this.errCode);
			String timeStamp;
			synchronized (sdf) {
				timeStamp = sdf.format(new Date(this.millis));
			}
			jsonObject.put("timeStamp", timeStamp);
			jsonObject.put("httpStatusCode", this.httpstatus);
			// The requestToken key is left out entirely when no token is given.
			if (requestToken != null) {
				jsonObject.put("requestToken", requestToken);
			}

		} catch (JSONException ex) {
			logger.error("JSON exception occured while converting middleware response to dae", ex);
		}
		return jsonObject;
	}

}

/*
 * Checked exception that carries a numeric error code, a tenant code, its creation time and a JSON
 * detail string, and turns them into an error-response JSONObject through getJson. Constructors
 * either take these values directly, read opstatus and httpStatusCode from a Jettison JSON object,
 * or wrap another Throwable. When the wrapped cause is itself a DataAccessException, its code and
 * detail are carried over. The HTTP status is worked out from the error code only when getJson
 * finds it unset.
 */
package com.wellato.foundation.common.dataaccess.exception;

import com.wellato.foundation.common.util.AfnUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exception class for data access errors
 *
 */
public class DataAccessException extends Exception {

	/**
	 * generated long id
	 */
	private static final long serialVersionUID = 1L;

	private int errCode;

	private String tenantCode;

	private long millis;

	private String detailMessage = "";

	private int httpstatus;

	/**
	 * Shared by every instance and not thread-safe, so getJson formats under a lock on it.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS");

	private static final Logger logger = Logger.getLogger(DataAccessException.class);

	/**
	 * @return the httpstatus
	 */
	public int getHttpstatus() {
		return httpstatus;
	}

	/**
	 * @param httpstatus
	 *            the httpstatus to set
	 */
	public void setHttpstatus(int httpstatus) {
		this.httpstatus = httpstatus;
	}

	/**
	 * @return time in millis
	 */
	public long getTimeMillis() {
		return millis;
	}

	/**
	 * @return error code
	 */
	public int getErrCode() {
		return errCode;
	}

	/**
	 * @return tenant code
	 */
	public String getTenantCode() {
		return tenantCode;
	}

	public DataAccessException(int errCode, String errMsg, String tenantCode) {
		super(errMsg);
		this.millis = System.currentTimeMillis();
		this.errCode = errCode;
		this.tenantCode = tenantCode;

		JSONObject detailJSON = new JSONObject();
		try {
			// Captures where this exception was built, flattened into a single array string.
			detailJSON.put("stackTrace", Arrays.toString(this.getStackTrace()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.detailMessage = detailJSON.toString();
	}

	public DataAccessException(org.codehaus.jettison.json.JSONObject jsonObject, String msg) {
		super(msg);
		this.millis = System.currentTimeMillis();
		try {
			// Missing keys leave errCode at 0, httpstatus at 0, tenantCode null and detailMessage
			// empty.
			if (jsonObject.has("opstatus")) {
				this.errCode = jsonObject.getInt("opstatus");
			}
			if (jsonObject.has("httpStatusCode")) {
				this.httpstatus = jsonObject.getInt("httpStatusCode");
				// A status that AfnUtil rejects becomes 500.
				if (!AfnUtil.isValidHttpCode(this.httpstatus)) {
					this.httpstatus = 500;
				}
			}
		} catch (Exception ex) {
			// A failed read is logged, not thrown, so fields set before the failure keep their
			// values.
			logger.error("error occured while converting middleware response to dae", ex);
		}
	}

	public DataAccessException(int errCode, String errMsg, String detailMessage, String tenantCode) {
		super(errMsg);
		this.millis = System.currentTimeMillis();
		this.errCode = errCode;
		this.tenantCode = tenantCode;
		this.detailMessage = detailMessage;
	}

	public DataAccessException(Throwable e, int errCode, String msg, String tenantCode) {
		// The cause must be non-null; e.g. msg "load failed" and cause message "timeout" give
		// "load failed due to timeout".
		super(msg + " due to " + e.getLocalizedMessage());
		this.millis = System.currentTimeMillis();
		this.tenantCode = tenantCode;

		// A wrapped DataAccessException keeps its own code and detail, so the errCode argument is
		// ignored; its httpstatus is not copied.
		if (e instanceof DataAccessException) {
			this.errCode = ((DataAccessException) e).getErrCode();
			this.detailMessage = ((DataAccessException) e).detailMessage;
		} else {
			JSONObject detailJSON = new JSONObject();
			try {
				detailJSON.put("stackTrace", Arrays.toString(e.getStackTrace()));
				detailJSON.put("message", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			this.detailMessage = detailJSON.toString();
			this.errCode = errCode;
		}
	}

	public DataAccessException(Throwable e, String tenantCode) {
		super(e.getLocalizedMessage());
		this.millis = System.currentTimeMillis();
		this.tenantCode = tenantCode;
		if (e instanceof DataAccessException) {
			this.errCode = ((DataAccessException) e).getErrCode();
			this.detailMessage = ((DataAccessException) e).detailMessage;
		} else {
			JSONObject detailJSON = new JSONObject();
			try {
				detailJSON.put("stackTrace", Arrays.toString(e.getStackTrace()));
				detailJSON.put("message", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			this.detailMessage = detailJSON.toString();
			// Any other cause gets the internal-server-error code.
			this.errCode = DataAccessExceptionCode.CD_INTERNAL_SERVER_ERROR;
		}
	}

	public JSONObject getJson(String requestToken) {
		JSONObject jsonObject = new JSONObject();

		try {
			// With no status set, it comes from the error code by integer division, e.g. 404001 /
			// 1000 = 404. The field is overwritten, so later calls reuse this value.
			if (this.httpstatus == 0) {
				this.httpstatus = this.errCode / 1000;
			}
			jsonObject.put("errmsg", this.getMessage());
			jsonObject.put("opstatus", this.errCode);
			String timeStamp;
			synchronized (sdf) {
				timeStamp = sdf.format(new Date(millis));
			}
			jsonObject.put("timeStamp", timeStamp);
			// Left out when empty, as it is after the JSON constructor.
			if (this.detailMessage != null && !this.detailMessage.isEmpty()) {
				jsonObject.put("detailMessage", this.detailMessage);
			}
			jsonObject.put("httpStatusCode", this.httpstatus);

			// Added only when the caller passes a token.
			if (requestToken != null) {
				jsonObject.put("requestToken", requestToken);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}

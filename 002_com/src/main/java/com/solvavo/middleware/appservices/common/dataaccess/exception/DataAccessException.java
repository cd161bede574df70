/*
 * Carries a data access failure as a MiddlewareException with an opstatus and an HTTP status, and
 * turns it into a JSON error body through getJson. The Throwable-only constructor takes both codes
 * from the cause: a MiddlewareException passes its own codes on, and anything else gets
 * DATA_ACCESS_INTERNAL_SERVER_ERROR and 500.
 */
package com.solvavo.middleware.appservices.common.dataaccess.exception;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger(DataAccessException.class);
    /**
     * Taken when the exception is built, so the JSON timestamp shows when the error arose, not
     * when it was rendered.
     */
    private final long errorTimestamp = System.currentTimeMillis();

    public DataAccessException(Opstatus error, Object... params) {
        super(error, params);
    }

    public DataAccessException(Throwable t, Opstatus error, Object... params) {
        super(t, error, params);
    }

    public DataAccessException(Throwable t) {
        // t must be non-null, since its message and both codes are read while the superclass
        // arguments are built.
        super(toOpstatusCode(t), t.getMessage(), toHttpStatusCode(t), t);
    }

    public JSONObject getJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errmsg", getMessage());
            jsonObject.put("opstatus", getOpstatusCode());
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe; it formats in the JVM default time zone.
            jsonObject.put("timeStamp",
                new SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS").format(new Date(errorTimestamp)));
            jsonObject.put("httpStatusCode", getHttpStatusCode());
        } catch (JSONException ex) {
            LOGGER.error("JSON exception occurred while converting middleware response to dae", ex);
        }
        return jsonObject;
    }

    private static int toOpstatusCode(Throwable t) {
        return (t instanceof MiddlewareException) ? ((MiddlewareException)t).getOpstatusCode()
            : Opstatus.DATA_ACCESS_INTERNAL_SERVER_ERROR.getCode();
    }

    private static int toHttpStatusCode(Throwable t) {
        int status = 0;
        if (t instanceof MiddlewareException)
            status = ((MiddlewareException)t).getHttpStatusCode();
        // Zero or negative codes fall back to 500; for example, a MiddlewareException that reports
        // 0 yields 500.
        return status > 0 ? status : 500;
    }

}

/*
 * Wraps data-access failures as middleware exceptions that carry an opstatus code, an HTTP status
 * and their creation time, and can render all of these as a JSON error body. The constructor that
 * takes only a Throwable reuses the codes of a wrapped MiddlewareException. For any other
 * Throwable it falls back to the data-access internal-error opstatus and HTTP 500.
 */
package com.solvavo.middleware.appservices.common.dataaccess.exception;

import com.google.gson.JsonObject;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataAccessException extends MiddlewareException {

    private static final long serialVersionUID = 1L;
    /**
     * Captured when the object is constructed, not when it is thrown or serialized, so the JSON
     * timestamp marks construction time.
     */
    private final long errorTimestamp = System.currentTimeMillis();

    public DataAccessException(Opstatus error, Object... params) {
        super(error, params);
    }

    public DataAccessException(Throwable t, Opstatus error, Object... params) {
        super(t, error, params);
    }

    public DataAccessException(Throwable t) {
        super(toOpstatusCode(t),t.getMessage(), toHttpStatusCode(t), t);
    }

    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("errmsg", getMessage());
        jsonObject.addProperty("opstatus", getOpstatusCode());
        // The pattern gives day-month-year, a 12-hour clock hour and milliseconds. A new formatter
        // is built per call because SimpleDateFormat is not thread-safe.
        jsonObject.addProperty("timeStamp", new SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS").format(new Date(this.errorTimestamp)));
        jsonObject.addProperty("httpStatusCode", getHttpStatusCode());
        return jsonObject.toString();
    }

    private static int toOpstatusCode(Throwable t){
        return (t instanceof MiddlewareException) ? ((MiddlewareException)t).getOpstatusCode() 
        												: Opstatus.DATA_ACCESS_INTERNAL_SERVER_ERROR.getCode();
    }

    private static int toHttpStatusCode(Throwable t){
        int status = (t instanceof MiddlewareException) ? ((MiddlewareException)t).getHttpStatusCode() : 0;
        // Non-positive statuses become 500: a MiddlewareException reporting 404 keeps 404, one
        // reporting 0 yields 500, and any other Throwable also yields 500.
        return status > 0 ? status : 500;
    }
}

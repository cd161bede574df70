package com.wellato.api.gateway;

import com.wellato.api.auth.common.ResultCode;

/**
 * What went wrong in a gateway call, as reported to clients.
 */
public final class Error {

    private final String message;
    private final ResultCode resultCode;
    private final String details;
    private final int httpStatusCode;
    private final String requestId;
    private final Throwable cause;

    private Error(String message, ResultCode resultCode, String details, int httpStatusCode, String requestId,
            Throwable cause) {
        this.message = message;
        this.resultCode = resultCode;
        this.details = details;
        this.httpStatusCode = httpStatusCode;
        this.requestId = requestId;
        this.cause = cause;
    }

    /**
     * @param message text for the client; the result code's message when null
     * @param details more text for logs, or null
     * @param requestId id of the request, or null
     * @param cause underlying failure, or null
     */
    public static Error create(String message, ResultCode resultCode, String details, int httpStatusCode,
            String requestId, Throwable cause) {
        return new Error(message != null ? message : resultCode != null ? resultCode.getMessage() : null, resultCode,
                details, httpStatusCode, requestId, cause);
    }

    public String getMessage() {
        return message;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * The code sent to clients in the MFCode response header, null without a result code.
     */
    public String getMfCode() {
        return resultCode != null ? resultCode.getMfCode() : null;
    }

    public String getDetails() {
        return details;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "Error [mfcode=" + getMfCode() + ", status=" + httpStatusCode + ", message=" + message
                + (details != null ? ", details=" + details : "") + "]";
    }
}

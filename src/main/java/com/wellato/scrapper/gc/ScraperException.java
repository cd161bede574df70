package com.wellato.scrapper.gc;

/**
 * Failure of the screen scraper. The error code is the scraper opstatus (for example "11138"),
 * kept as text because it is reported as is to the caller.
 */
public class ScraperException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorMessage;

    public ScraperException(int errorCode, String errorMessage) {
        this(String.valueOf(errorCode), errorMessage, null);
    }

    public ScraperException(int errorCode, String errorMessage, Throwable cause) {
        this(String.valueOf(errorCode), errorMessage, cause);
    }

    public ScraperException(String errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public ScraperException(String errorCode, String errorMessage, Throwable cause) {
        super(errorCode + ": " + errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

package com.wellato.scrapper.gc;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Failure of the screen scraper with its opstatus (error code, e.g. 11138) and message. Codes given
 * as text are read as numbers; text that is not a number gives 0.
 */
public class ScraperException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final String errorMessage;

    public ScraperException(int errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public ScraperException(int errorCode, String errorMessage, Throwable cause) {
        super(errorCode + ": " + errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ScraperException(String errorCode, String errorMessage) {
        this(NumberUtils.toInt(errorCode == null ? null : errorCode.trim(), 0), errorMessage, null);
    }

    public ScraperException(String errorCode, String errorMessage, Throwable cause) {
        this(NumberUtils.toInt(errorCode == null ? null : errorCode.trim(), 0), errorMessage, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

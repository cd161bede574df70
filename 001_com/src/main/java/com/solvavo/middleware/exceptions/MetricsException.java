/*
 * Metrics-service exception carrying a 13501–13506 error code. A blank message is filled in when
 * read, from MWProperties through the code's message key. An optional throwable is stored in its
 * own field and logged at error level as soon as the exception is built.
 */
package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.common.MWProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class will be used to throw metrics service specific related exceptions
 * 
 */
public class MetricsException extends MiddlewareException {
    private static final long serialVersionUID = -5705582510705208466L;
    
    private final static Logger LOGGER = Logger.getLogger(MetricsException.class);
    
    // Generic APP: 13500 - 13599
    public static final String METRICS_DATEPARSE_ERROR = "13501";
    public static final String METRICS_TS_ERROR  = "13502";
    public static final String METRICS_TSPARSE_ERROR  = "13503";
    public static final String METRICS_DATE_NULL_ERROR = "13504";
    public static final String METRICS_NOTNULL_ERROR = "13505";
    public static final String METRICS_ERROR = "13506";

    /**
     * Set only by the three-argument constructor and null after the two-argument one.
     */
    private Throwable throwable;
    
    public MetricsException(final String errorCode, final String errorMsg) {
        super(errorCode, errorMsg);
        LOGGER.debug("Metrics exception created with error code and message.");
    }
    
    public MetricsException(final String errorCode, final String errorMsg, final Throwable throwable) {
        super(errorCode, errorMsg);
        this.throwable = throwable;
        LOGGER.debug("Metrics exception created with error code, message and throwable.");
        // throwable must not be null here, because toString is called on it.
        LOGGER.error(throwable.toString(),throwable);
    }
    
    /**
     * A code outside 13501–13506, or one not made of digits, falls through to "".
     */
    public static String getErrorMessageKey(final String errorCode) {
        if(StringUtils.isNumeric(errorCode)) {
            switch(Integer.parseInt(errorCode))
            {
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
     * An explicit message wins. Only a blank one (null, empty or whitespace) falls back to the
     * properties lookup; for example, code 13502 with no message reads key metrics_ts_error.
     */
    public String getErrorMsg_() {
        if(StringUtils.isBlank(getMessage())) {
            return MWProperties.getInstance().getErrorMessage(getErrorMessageKey(getErrorCode()));
        }
        return getMessage();
    }
    
    public String getErrorCode_() {
        return getErrorCode();
    }
    public Throwable getThrowable_() {
        return this.throwable;
    }

}

/*
 * Records a request failure so that an error page can report it, and later turns that record into
 * a status code and a user-facing message. logAndthrow must run first on the same request: it logs
 * the exception, stores it and the current servlet path as request attributes, and rethrows it.
 * getErrorCode then reads the stored exception to pick a status code, and getErrorMessage uses
 * that code and the stored path to choose the text.
 */
package com.wellato.web.util;

import com.wellato.web.exception.ChannelNotFoundException;

import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.springframework.web.client.HttpClientErrorException;

public final class AppErrorUtil {

    private static final Logger LOGGER = LogManager.getLogger(AppErrorUtil.class);

    // Common Strings
    static final String STORE_NOT_FOUND = "Your Enterprise App Store is not published yet. "
            + "Please try again after some time. If problem persists, "
            + "please contact your system administrator.";

    /**
     * @param context
     * @param request
     * @param exception
     * @throws Exception
     */
    public static void logAndthrow(String context, HttpServletRequest request, Exception exception) throws Exception {
        LOGGER.error(new ParameterizedMessage("Error in getting {}", context), exception);
        request.setAttribute("GenericException", exception);
        request.setAttribute("OriginalServletPath", request.getServletPath());
        // The exception is rethrown so normal error handling continues, with both attributes
        // already set for the error page to read.
        throw exception;
    }

    /**
     * @param httpRequest
     * @return Http response code
     */
    public static int getErrorCode(HttpServletRequest httpRequest) {
        Object exception = httpRequest.getAttribute("GenericException");
        if (exception instanceof HttpClientErrorException) {
            return ((HttpClientErrorException) exception).getStatusCode().value();
        } else if (exception instanceof ChannelNotFoundException) {
            return HttpStatus.SC_NOT_FOUND;
        }
        // Neither known exception type was stored, so this falls back to the servlet container's
        // error status attribute, which the cast unboxes.
        return (int) httpRequest.getAttribute("javax.servlet.error.status_code");
    }

    public static String getErrorMessage(HttpServletRequest request, int httpErrorCode) {
        // This check runs before the switch so store paths get their own message, e.g. 404 on
        // "/Store/" gives STORE_NOT_FOUND, while 404 on "/app" gives "HTTP Status Code: 404. Not
        // Found".
        if (httpErrorCode == HttpStatus.SC_NOT_FOUND && isStoreApi(request)) {
            return STORE_NOT_FOUND;
        }
        switch (httpErrorCode) {
            case HttpStatus.SC_NOT_FOUND:
            case HttpStatus.SC_UNAUTHORIZED:
            case HttpStatus.SC_BAD_REQUEST:
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                return String.format("HTTP Status Code: %d. %s", httpErrorCode,
                        EnglishReasonPhraseCatalog.INSTANCE.getReason(httpErrorCode, Locale.US));
            // Any other code, e.g. 403 or 503, gets this generic text.
            default:
                return "Oops! Something went wrong.";
        }
    }

    private static boolean isStoreApi(HttpServletRequest request) {
        // A missing attribute becomes "", which matches none of the three store paths, so the
        // result is false.
        String originalPath = Optional.ofNullable(request.getAttribute("OriginalServletPath")).map(v -> v.toString())
                .orElse("");
        return StringUtils.equalsAnyIgnoreCase(originalPath, "/store", "/store/", "/store/index.html");
    }
    
    private AppErrorUtil() {
    }
}

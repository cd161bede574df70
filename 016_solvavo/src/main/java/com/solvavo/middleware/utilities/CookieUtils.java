/*
 * Copies cookies sent with a request into the session as EIS cookies. The Cookie header of the
 * request and the one in the supplied header map are merged into one string, split on "; ", and
 * each piece is scanned for name=value pairs. Domain, Path and Secure pairs become attributes, and
 * the last other pair, except cacheid, becomes the cookie stored in the session.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CookieUtils {

    private static final Logger LOGGER = LogManager.getLogger(CookieUtils.class);
    /**
     * Used both to join the two headers and to split the merged string.
     */
    private static final String COOKIE_SEPERATOR = "; ";
    /*
     * RE pattern for a name=value pair; the value is any run of characters other than a semicolon.
     */
    private static final Pattern COOKIE_PATTERN = Pattern
            .compile("([^=]+)=([^\\;]*);?\\s?");

    public static void checkCookiesInRequest(DataControllerRequest dcRequest, 
            Map<String, String> headerMap) {
        String hcookie = dcRequest.getHeader("Cookie");
        String rcookie = headerMap.get("Cookie");
        String kookie = "";
        if (StringUtils.isBlank(hcookie) && StringUtils.isNotBlank(rcookie)) {
            kookie = rcookie;
        } else if (StringUtils.isNotBlank(hcookie) && StringUtils.isBlank(rcookie)) {
            kookie = hcookie;
        } else if (StringUtils.isNotBlank(hcookie) && StringUtils.isNotBlank(rcookie)) {
            // If the request header already ends with ";" the two are joined without a separator,
            // so "a=1;" and "b=2" give "a=1;b=2"; that stays one piece after the split, and the
            // pattern still finds both pairs. If both headers are blank nothing is parsed.
            kookie = (hcookie.endsWith(";")) ? hcookie + rcookie
                    : hcookie + COOKIE_SEPERATOR + rcookie;
        }

        if (StringUtils.isNotBlank(kookie)) {

            // Passing false means no session is created here.
            Session session = dcRequest.getSession(false);

            String[] cookies = kookie.split(COOKIE_SEPERATOR);

            for (String cookie : cookies) {

                parseCookieString(cookie, session);
            }
        }

    }

    /**
     * Within one piece a later plain pair overwrites an earlier one, so only the last name=value
     * pair is stored.
     */
    private static void parseCookieString(String cookies, Session session) {
        Matcher matcher = COOKIE_PATTERN.matcher(cookies);

        String cookieKey = null;
        String cookieValue = null;

        String domain = "";
        String path = "/";
        boolean secure = false;
        /*
         *  Cookie Pattern: #cookie-name=cookie-value; Domain=#domain-value; Path=#path-value; Max-Age=#expiration; HttpOnly; Secure;
         */
        while (matcher.find()) {

            int groupCount = matcher.groupCount();
            if (LOGGER.isDebugEnabled()) {
                for (int groupIndex = 0; groupIndex <= groupCount; groupIndex++) {
                    LOGGER.debug("group[{}]={}", groupIndex, matcher.group(groupIndex));
                }
            }

            String key = matcher.group(1);
            String value = matcher.group(2);

            if ("domain".equalsIgnoreCase(key)) {

                domain = value;
            } else if ("path".equalsIgnoreCase(key)) {

                path = value;
            } else if ("secure".equalsIgnoreCase(key)) {

                // The pattern needs an "=", so a bare Secure flag is never matched; secure is true
                // only for a pair such as "secure=true".
                secure = Boolean.valueOf(value);
            } else if (!"cacheid".equalsIgnoreCase(key)) {

                cookieKey = key;
                cookieValue = value;
            }
        }

        /*
         * cookieKey and value must be present and then we will add to session object,
         */
        if (StringUtils.isNotBlank(cookieKey) && StringUtils.isNotBlank(cookieValue)) {

            /*
             * if either domain or path is present then cookie must be treated as custom cookie
             */
            if (StringUtils.isNotBlank(domain) || StringUtils.isNotBlank(path)) {

                // Path defaults to "/", so this branch runs unless a Path= pair with an empty
                // value was seen and no domain was given.
                session.addEISCookie(cookieKey, cookieValue, path, domain, secure);
            } else {
                session.addEISCookie(cookieKey, cookieValue);
            }

        }
    }

    private CookieUtils() {

    }

}

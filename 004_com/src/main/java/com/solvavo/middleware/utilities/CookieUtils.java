/*
 * Merges the request's Cookie header with a "Cookie" entry from a header map, splits the merged
 * string on "; " and parses each piece with a regex into a name, a value and domain, path and
 * secure attributes, which are stored on the request's existing session. toStore later copies the
 * session's stored cookies into an Apache HttpClient BasicCookieStore for outbound calls.
 * cloneCookie copies one cookie and rewrites its domain against the host of the target request.
 * The class keeps no mutable state; the session is the only place cookies are held between these
 * steps.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.cookie.impl.MWBasicClientCookie;
import com.solvavo.middleware.session.Session;

import java.net.URI;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public final class CookieUtils {

    private static final Logger LOGGER = Logger.getLogger(CookieUtils.class);
    private static final String COOKIE_SEPERATOR = "; ";
    /**
     * Group 1 is everything up to '=' and group 2 is everything up to the next ';' (possibly
     * empty); an optional ';' and one whitespace are consumed, so "SID=abc; Path=/x" gives (SID,
     * abc) then (Path, /x).
     */
    private static final Pattern COOKIE_PATTERN = Pattern.compile("([^=]+)=([^\\;]*);?\\s?");

    public static void checkCookiesInRequest(DataControllerRequest dcRequest, Map<String, String> headerMap) {
        String hcookie = dcRequest.getHeader("Cookie");
        String rcookie = headerMap.get("Cookie");
        // Stays empty when both sources are blank, so nothing is parsed.
        String kookie = "";
        if ((StringUtils.isBlank(hcookie)) && (StringUtils.isNotBlank(rcookie))) {
            kookie = rcookie;
        } else if ((StringUtils.isNotBlank(hcookie)) && (StringUtils.isBlank(rcookie))) {
            kookie = hcookie;
        } else if ((StringUtils.isNotBlank(hcookie)) && (StringUtils.isNotBlank(rcookie))) {
            // When both are present they are joined with "; " unless the header already ends in
            // ";", so "a=1;" plus "b=2" gives "a=1; b=2".
            kookie = (hcookie.endsWith(";")) ? hcookie + " " + rcookie : hcookie + COOKIE_SEPERATOR + rcookie;
        }
        if (StringUtils.isNotBlank(kookie)) {
            // The session is not created here; with no session, cookies are not stored.
            Session session = dcRequest.getSession(false);
            // Pieces joined by ";" with no space stay together here; the regex then finds each
            // pair inside the piece.
            String[] cookies = kookie.split(COOKIE_SEPERATOR);
            for (String cookie : cookies) {
                parseCookieString(cookie, session);
            }
        }
    }

    /**
     * Domain, path and secure are matched case-insensitively and cacheid pairs are skipped; any
     * other pair becomes the cookie, so if a piece holds several, only the last is kept. For
     * example, "ID=7;Path=/app;secure=true" gives ID=7 with path /app and secure true, and domain
     * stays empty.
     */
    private static void parseCookieString(String cookies, Session session) {
        Matcher matcher = COOKIE_PATTERN.matcher(cookies);
        String cookieKey = null, cookieValue = null;
        String domain = StringUtils.EMPTY;
        String path = "/";
        boolean secure = false;
        while (matcher.find()) {
            logIfDebugEnabled(matcher);
            String key = matcher.group(1);
            String value = matcher.group(2);
			if ("domain".equalsIgnoreCase(key)) { // dont trim the value of cookie
                domain = value;
            } else if ("path".equalsIgnoreCase(key)) {
                path = value;
            } else if ("secure".equalsIgnoreCase(key)) {
                // Boolean.valueOf is true only for "true" in any case; a bare "Secure" has no '='
                // and never matches the pattern, so secure stays false.
                secure = Boolean.valueOf(value);
            } else if (!"cacheid".equalsIgnoreCase(key)) {
                cookieKey = key;
                cookieValue = value;
            }
        }
        // Runs once per piece even when no cookie name was found; addEisCookie then stores
        // nothing.
        addEisCookie(session, cookieKey, cookieValue, domain, path, secure);
    }

    /**
     * A null session gives an empty store; each value is logged only through the masking helper.
     */
    public static CookieStore toStore(Session session) {
        CookieStore cookieStore = new BasicCookieStore();
        if (session != null) {
            session.getEISCookies().forEach(cookie -> {
				cookieStore.addCookie(cookie);
				MaskUtils.logDebugWithMasking("Cookies in request", "cookies", cookie.getValue());
			});
		}
        return cookieStore;
    }

    public static MWBasicClientCookie cloneCookie(Cookie cookie, final HttpUriRequest uriRequest) {
        try {
            // The cookie must be an MWBasicClientCookie instance for this cast; when cloning is
            // unsupported, null is returned and callers must handle it.
            MWBasicClientCookie clonedCookie = (MWBasicClientCookie) ((MWBasicClientCookie) cookie).clone();
            clonedCookie.setDomain(getConsolidatedFromEndpointAndCookieDomain(uriRequest, clonedCookie.getDomain()));
            return clonedCookie;
        } catch (CloneNotSupportedException cnse) {
            LOGGER.E().errorLog(Logger.T, "Cloning cookie failed {}", cookie.getName());
            return null;
        }
    }

    private static String getConsolidatedFromEndpointAndCookieDomain(final HttpUriRequest uriRequest, String cookiedomain) {
        String endpointDomian = null;
        if ( uriRequest != null ) {
            endpointDomian = getDomainForURL(uriRequest);
        }
        if( cookiedomain != null && endpointDomian != null && endpointDomian.endsWith(cookiedomain) ) {
            return cookiedomain;
        }
        return endpointDomian;
    }

    private static String getDomainForURL(final HttpUriRequest uriRequest) {
        final int beginIndex=4;
        URI uri = uriRequest.getURI();
        String host = uri.getHost();
        return host.startsWith("www.") ? host.substring(beginIndex) : host;
    }

    private static void logIfDebugEnabled(Matcher matcher) {
        int groupCount = matcher.groupCount();
        // Logs groups 0 to groupCount, where group 0 is the whole match.
        if (LOGGER.D().isDebugEnabled())
            for (int groupIndex = 0; groupIndex <= groupCount; groupIndex++)
                LOGGER.D().debugLog(Logger.T, "group[{}]={}", groupIndex, matcher.group(groupIndex));
    }

    private static void addEisCookie(Session session, String cookieKey, String cookieValue, String domain, String path, boolean secure) {
        // Because path defaults to "/", the five-argument form is used unless the piece sets an
        // empty path and no domain; for example, "a=1;path=" takes the two-argument form.
        if (session != null && StringUtils.isNotBlank(cookieKey) && StringUtils.isNotBlank(cookieValue)) {
            if (StringUtils.isNotBlank(domain) || StringUtils.isNotBlank(path)) {
                session.addEISCookie(cookieKey, cookieValue, path, domain, secure);
            } else {
                session.addEISCookie(cookieKey, cookieValue);
            }
        }
    }

    /**
     * Private constructor prevents instances; every member is static.
     */
    private CookieUtils() {
    }

}

package com.solvavo.middleware.common;

import com.solvavo.middleware.common.MiddlewareValidationListener.CACHEID_TRANSPORT_MODE;
import com.solvavo.middleware.utilities.ConfigUtility;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * HttpServlet Response wrapper class that transports the cacheid either as a cookie or as a url parameter. The
 * transport is taken from the request header "x-kony-cookie-transport-mode" or the kvp "cacheid.transport", whose
 * values are PARAM_ONLY, COOKIE_ONLY or EITHER.
 * 
 * 
 */
public class KHttpServletResponseWrapper extends HttpServletResponseWrapper {

  private static final Logger LOGGER = Logger.getLogger(KHttpServletResponseWrapper.class);
  private HttpServletResponse response = null;
  private HttpServletRequest request = null;
  

  public KHttpServletResponseWrapper(javax.servlet.http.HttpServletResponse response) {
    super(response);
    this.response = response;
  }

  /**
   * Sets request
   * 
   * @param request
   */
  public void setRequest(HttpServletRequest request) {
    this.request = request;
    request.setAttribute("isCookieSupported",
        isCookieSupported(request.getHeader("x-kony-cookie-transport-mode")));
  }

  /**
   * Encodes CacheId to the outgoing Url
   * 
   * @param urlStr
   */
  @Override
  public String encodeURL(String urlStr) {
    String cacheId = (String) request.getAttribute("cacheid");
    String cacheIdEncodedURL = encodeCacheId(urlStr, cacheId);
    LOGGER.debug("Cached encoded URL: " + cacheIdEncodedURL);
    return super.encodeURL(cacheIdEncodedURL);
  }

  /**
   * Encodes CacheId to the outgoing Url
   * 
   * @param urlStr
   */
  @Override
  public String encodeRedirectURL(String urlStr) {

    String cacheId = (String) request.getAttribute("cacheid");
    String cacheIdEncodedURL = encodeCacheId(urlStr, cacheId);
    LOGGER.debug("Cached encoded URL: " + cacheIdEncodedURL);
    return super.encodeRedirectURL(cacheIdEncodedURL);
  }

  /**
   * Prepares the CacheId to be stored as cookie. If the cookie path is defined
   * in the kvp "cacheid.cookie.path" then the value of the property would be used as the path. Else
   * the Application context path would be used as the path.
   * User could set the kvp "is.cacheid.cookie.secure [true|false]" to make the cookie secure. MW
   * sets default value as false.
   * 
   * @return String
   */
  public String getcacheIdCookieString(String cacheId) {
    StringBuilder cacheIdCookie = new StringBuilder();

    cacheIdCookie.append("cacheid");
    cacheIdCookie.append("=");
    cacheIdCookie.append(cacheId);
    // Setting path to cookie
    String contextPath = ConfigUtility.getProperty("cacheid.cookie.path");
    if (StringUtils.isNotBlank(contextPath)) {
      cacheIdCookie.append("; Path=").append(contextPath);
    } else {
      cacheIdCookie.append("; Path=").append(request.getContextPath());
    }

    boolean isSecureCookie = ConfigUtility.getBoolean("is.cacheid.cookie.secure", false);
    if (isSecureCookie) {
      cacheIdCookie.append("; Secure");
    }
    cacheIdCookie.append("; HttpOnly");

    return cacheIdCookie.toString();
  }

  /**
   * Sets the CacheId to cookie
   * 
   * @param request
   */
  public void addCacheIdCookie(HttpServletRequest request) {

    String cacheId = (String) request.getAttribute("cacheid");
    if (!response.isCommitted() && cacheId != null
        && isCookieSupported(request.getHeader("x-kony-cookie-transport-mode"))) {
      response.addHeader("Set-Cookie", getcacheIdCookieString(cacheId));
    }
  }

  /**
   * Encodes cacheId into the url when the configured transport allows passing it as a parameter.
   * 
   * @param urlStr
   * @param cacheId
   * @return
   */
  public String encodeCacheId(String urlStr, String cacheId) {
    StringBuilder url = new StringBuilder(urlStr);
    if ((cacheId != null) && isEncodeable()) {
      if (url.indexOf("?") > 0) {

        if (url.indexOf("cacheid") != -1) {

          int cacheIdParamIndex = url.indexOf("cacheid");
          int fromIndex = cacheIdParamIndex + "cacheid".length() + 1;
          int endIndex = url.indexOf("&", fromIndex) > 0 ? url.indexOf("&", fromIndex) : url.length();

          // Check if '&' exists. If yes, replace cacheid alone, else replace till end of String
          url.replace(fromIndex, endIndex, cacheId);
        } else {
          url.append("&").append("cacheid").append("=").append(cacheId);
        }
      } else {
        url.append("?").append("cacheid").append("=").append(cacheId);
      }

    }
    return url.toString();
  }

  /**
   * Checks whether cookie is supported or not based on cookie transport mode configured
   * 
   * @return boolean status of support
   */
  private boolean isCookieSupported(String cookieTransportMode) {
    CACHEID_TRANSPORT_MODE transportMode = null;
    boolean isCookieSupported = true;

    if (StringUtils.isNotBlank(cookieTransportMode)) {
      transportMode = CACHEID_TRANSPORT_MODE.valueOf(cookieTransportMode);
    }
    if (transportMode == null) {
      transportMode = getCookieTransport();
    }
    switch (transportMode) {
      case PARAM_ONLY:
        isCookieSupported = false;
        break;
      case COOKIE_ONLY:
        isCookieSupported = true;
        break;
      case EITHER:
        if (request.getParameter("cacheid") == null) {
          Cookie cookies[] = request.getCookies();
          if (cookies != null) {
            for (Cookie cookie : cookies) {
              if ("cacheid".equalsIgnoreCase(cookie.getName())) {
                isCookieSupported = true;
                break;
              }
            }
          } else {
            isCookieSupported = true;
          }
        } else {
          isCookieSupported = false;
        }
        break;
      default:
        break;

    }
    return isCookieSupported;
  }

  /**
   * Decides whether the cacheid is passed as a url parameter, based on the configured transport and, for EITHER, on
   * the absence of request cookies.
   * 
   * @return
   */
  private boolean isEncodeable() {

    boolean isEncodeable = true;
    switch (getCookieTransport()) {
      case PARAM_ONLY:
        isEncodeable = true;
        break;
      case COOKIE_ONLY:
        isEncodeable = false;
        break;
      case EITHER:
        Cookie[] cookies = request.getCookies();
        isEncodeable = !(cookies != null && cookies.length > 0);
        break;
      default:
        break;
    }
    LOGGER.debug("Cache id will be transferred as parameter: " + isEncodeable);
    return isEncodeable;
  }

  /**
   * Returns the value of kvp "cacheid.transport"
   * 
   * @return
   */
  private CACHEID_TRANSPORT_MODE getCookieTransport() {

    String cookieModeStr = ConfigUtility.getProperty("cacheid.transport");
    if (StringUtils.isNotBlank(cookieModeStr)) {
      try {
        return CACHEID_TRANSPORT_MODE.valueOf(cookieModeStr);
      } catch (Exception e) {
        LOGGER
            .error("Incorrect value specified for the property " + "cacheid.transport"
                + " valid values are: " + CACHEID_TRANSPORT_MODE.COOKIE_ONLY + " or "
                + CACHEID_TRANSPORT_MODE.PARAM_ONLY + " or " + CACHEID_TRANSPORT_MODE.EITHER);
      }
    }

    return CACHEID_TRANSPORT_MODE.PARAM_ONLY;
  }
}

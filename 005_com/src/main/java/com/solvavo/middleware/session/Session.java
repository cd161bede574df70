package com.solvavo.middleware.session;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.cookie.Cookie;

public interface Session extends Serializable {
  public Object getAttribute(String s);
  public long getCreationTime();
  public String getId();
  public long getLastAccessedTime();
  public long getMaxInactiveInterval();
  public void invalidate();
  public void removeAttribute(String s);
  public void setAttribute(String s, Object o);
  public void setMaxInactiveInterval(int i);
  public boolean containsKey(String s);
  
  public Enumeration getAttributeNames();
  
  
  // Get the EIS Cookies from the session.
  List<Cookie> getEISCookies();
  
  // Retreive the Eis Cookie based on the name
  Cookie getEISCookieByName(String name);
  
  // Retreive the Eis Cookie based on the name, domain and path
  Cookie getEISCookieByName_Domain_Path(String name, String domain, String path);

  // Add the given cookies into the session
  void addEISCookies(List<Cookie> cookieList);
  
  /**
   * A cookie with the same name, domain and path replaces the stored one. An expired cookie is not
   * stored.
   */
  void addEISCookie(Cookie cookie);
  
  /**
   * Builds a cookie with no domain, path or expiry date.
   */
  void addEISCookie(String name, String value);
  
  void addEISCookie(String name, String value, String path, String domain, boolean secure);
  
  /**
   * A null expiryDate gives a cookie that never counts as expired.
   */
  void addEISCookie(String name, String value, String path, String domain, boolean secure, Date expiryDate);
  
  //Remove the cookie from session based on the name, domain and path
  void removeEISCookieFromSession(Cookie cookie);
  
  //Remove the cookies from session based on the name, domain and path
  void removeEISCookiesFromSession(List<Cookie> cookies);


}

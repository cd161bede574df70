/*
 * Adapts a servlet HttpSession to the Session interface. Attribute, id, timing and invalidation
 * calls pass straight to the wrapped session, while the cookie methods keep a list of Apache
 * HttpClient cookies in the session attribute "KCookie". Every add overload builds or takes a
 * Cookie and funnels into addEISCookie(Cookie), which drops a stored cookie with the same name,
 * domain and path before adding. Lookups scan that same list, and the remove methods use the same
 * identity comparator as the add path.
 */
package com.solvavo.middleware.session.impl;

import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.SynchronizedSerializableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Logger;

public class HttpSessionImpl implements Session {
  private static Logger logger = Logger.getLogger(HttpSessionImpl.class);
  HttpSession session_ = null;
        /**
         * Decides cookie identity for replace and remove: CookieIdentityComparator treats cookies
         * as equal when name, domain and path match, so two cookies that differ only in value or
         * expiry count as one.
         */
        private final Comparator<Cookie> cookieComparator;

  public HttpSessionImpl(HttpSession session) {
    session_ = session;
                cookieComparator = new CookieIdentityComparator();
                // As in the other sessions, the "KCookie" list is there before any cookie call.
                if (session_.getAttribute("KCookie") == null) {
                        session_.setAttribute("KCookie", new SynchronizedSerializableList<Cookie>());
                }
  }

  public Object getAttribute(String s) {
    return session_.getAttribute(s);
  }

  public long getCreationTime() {
    return session_.getCreationTime();
  }

  public String getId() {
    return session_.getId();
  }

  public long getLastAccessedTime() {
    return session_.getLastAccessedTime();
  }

  public long getMaxInactiveInterval() {
    return session_.getMaxInactiveInterval();
  }

  public void invalidate() {
    session_.invalidate();
  }

  public Enumeration getAttributeNames() {
    return session_.getAttributeNames();
  }

  public void removeAttribute(String s) {
    session_.removeAttribute(s);
  }

  public void setAttribute(String s, Object o) {
    session_.setAttribute(s, o);
  }

  public void setMaxInactiveInterval(int i) {
    session_.setMaxInactiveInterval(i);
  }

  /**
   * Scans every attribute name linearly with equals; a null key returns false without touching the
   * session.
   */
  public boolean containsKey(String s) {
    if (s == null)
      return false;
    else {
      Enumeration enu = session_.getAttributeNames();
      while (enu.hasMoreElements()) {
        if (s.equals(enu.nextElement()))
          return true;
      }
    }
    return false;
  }

  @Override
  public List<Cookie> getEISCookies() {
	  List<Cookie> cookies = null;
	  
	  if(session_ != null){
		  // Returns the stored list itself.
		  cookies = (List<Cookie>)session_.getAttribute("KCookie");
	  }
	  return cookies;
  }
  
  /**
   * Returns the first cookie whose name equals the argument, ignoring domain and path. The cookie
   * is reset to null after each miss, so a loop that ends without a break yields null. Example:
   * with list [a, b], name "b" returns b at i=1, name "c" returns null, and a null name never
   * matches.
   */
  public Cookie getEISCookieByName(String name){
	  Cookie cookie = null;
	  if(session_ != null){
		  List<Cookie> cookies = (List<Cookie>)session_.getAttribute("KCookie");
		  for(int i=0; cookies != null && i<cookies.size(); i++){
			  cookie = cookies.get(i);
			  if(name != null && name.equals(cookie.getName())){
				  break;
			  }
			  else{
				  cookie = null;
			  }
		  }
	  }
	  return cookie;
  }
  
  @Override
  public Cookie getEISCookieByName_Domain_Path(String name, String domain,
		String path) {
	  Cookie cookie = null;
	  if(session_ != null){
		  List<Cookie> cookies = (List<Cookie>)session_.getAttribute("KCookie");
		  for(int i=0; cookies != null && i<cookies.size(); i++){
			  cookie = cookies.get(i);
			  // Matching is exact string equality on each field, unlike the comparator used by add
			  // and remove, so a cookie stored with a null domain or path can never be found here.
			  if(name != null && name.equals(cookie.getName()) && domain!= null && domain.equals(cookie.getDomain()) && path != null && path.equals(cookie.getPath())){
				  break;
			  }
			  else{
				  cookie = null;
			  }
		  }
	  }
	  return cookie;
  }
  
  @Override
  public void  addEISCookies(List<Cookie> cookieList){
	  // Cookies are added one by one in list order, so when two entries share an identity the
	  // later one wins.
	  if(cookieList != null) {
		  	for (Cookie cooky : cookieList) {
		  		addEISCookie(cooky);
		  	}
	  }
  }
  
  @Override
  public void addEISCookie(Cookie cookie){
	  if(cookie != null && session_ != null){
		  List<Cookie> cookies = (List<Cookie>)session_.getAttribute("KCookie");
		  if(cookies == null){
			  cookies = new ArrayList<Cookie>();
			  session_.setAttribute("KCookie", cookies);
		  }
		                        // Removal happens before the expiry check, so adding an expired
		                        // cookie deletes the stored cookie of the same identity and adds
		                        // nothing. Example: with "sid" stored for domain d and path /,
		                        // adding "sid" for d and / with a past expiry leaves the list one
		                        // shorter.
		                        Iterator<Cookie> it = cookies.iterator();
                                while (it.hasNext()) {
                                        if (cookieComparator.compare(cookie, it.next()) == 0) {
                                                it.remove();
                                                // Only the first match is removed; because each add
                                                // removes a match before adding, a list filled only
                                                // through this method holds at most one cookie per
                                                // identity.
                                                break;
                                        }
                                }
                                // isExpired is checked against the current time; a
                                // BasicClientCookie with no expiry date is not expired, so the two
                                // shorter overloads always add.
                                if (cookie.isExpired(new Date())) {
                                        if(logger.isDebugEnabled()) logger.debug(cookie.getName() + "Cookie got expired. So not adding to the session");
                                        return;
                                }
                                cookies.add(cookie);
	  }
  }
  
  @Override
  public void addEISCookie(String name, String value){
	  BasicClientCookie cookie = new BasicClientCookie(name, value);
	  addEISCookie(cookie);
  }
  
  @Override
  public void addEISCookie(String name, String value, String path, String domain, boolean secure){
	  // A null domain or path is stored as given, and getEISCookieByName_Domain_Path cannot match
	  // it later.
	  BasicClientCookie cookie = new BasicClientCookie(name, value);
	  cookie.setDomain(domain);
	  cookie.setPath(path);
	  cookie.setSecure(secure);
	  addEISCookie(cookie);
  }
  
  @Override
  public void addEISCookie(String name, String value, String path, String domain, boolean secure, Date expiryDate){
	  BasicClientCookie cookie = new BasicClientCookie(name, value);
	  cookie.setDomain(domain);
	  cookie.setPath(path);
	  cookie.setSecure(secure);
	  // A past expiryDate makes this call delete any stored cookie of the same identity instead of
	  // adding one.
	  cookie.setExpiryDate(expiryDate);
	  addEISCookie(cookie);
  }
  
  //Remove the cookie from session based on the name, domain and path
  public void removeEISCookieFromSession(Cookie cookie){	  
	  if(session_ != null){
		  List<Cookie> cookies = (List<Cookie>)session_.getAttribute("KCookie");
		  if(cookies == null){
			  return;
	      }
		  
		  Iterator<Cookie> it = cookies.iterator();
		  while(it.hasNext()) {
				// Uses the same identity comparator as addEISCookie, so the argument's value and
				// expiry play no part; only the first match is removed.
				if (cookieComparator.compare(cookie, it.next()) == 0) {
					it.remove();
					break;
				}
			}
	  }
  }
  
  //Remove the cookies from session based on the name, domain and path
  public void removeEISCookiesFromSession(List<Cookie> cookies){
	  // A null or empty list does nothing; each entry removes at most one stored cookie.
	  if(cookies != null && !cookies.isEmpty()) {
		  	for (Cookie cooky : cookies) {
		  		removeEISCookieFromSession(cooky);
		  	}
	  }
  }
}

/*
 * Implements Session in memory with a HashMap, so no servlet container is needed. Attributes live
 * in the map; the id is the fixed "sessionID" and the creation, access and interval values are 0.
 * Cookies are kept under "KCookie" as in the servlet-backed session, but the list is created only
 * on the first addEISCookie call, so getEISCookies returns null until then. addEISCookie replaces
 * a cookie with equal name, domain and path and skips expired ones.
 */
package com.solvavo.middleware.session.impl;

import com.solvavo.middleware.session.Session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SessionImpl implements Session {
	/**
	 * Raw map from attribute name to value; it also holds the "KCookie" list, so that name shows
	 * up in getAttributeNames.
	 */
	HashMap session_ = new HashMap();
        private final Comparator<Cookie> cookieComparator = new CookieIdentityComparator();
	
	public SessionImpl(){
	}

	public Object getAttribute(String s) {		
		return session_.get(s);
	}

	public long getCreationTime() {
		return 0;
	}

	public String getId() {
		return "sessionID";
	}

	public long getLastAccessedTime() {
		return 0;
	}
	
	/**
	 * Copies the current keys into a Vector, so the returned enumeration is a snapshot that later
	 * map changes do not affect; 10 is only the initial capacity.
	 */
	public Enumeration getAttributeNames() {
		Vector v = new Vector(10);
		if(session_ == null) return v.elements();
		Iterator it = session_.keySet().iterator();
		while(it.hasNext()){
			v.add(it.next());
		}
		return v.elements();
	}

	public long getMaxInactiveInterval() {
		return 0;
	}

	public void invalidate() {
		
	}

	public void removeAttribute(String s) {
		session_.remove(s);
	}

	public void setAttribute(String s, Object o) {
		session_.put(s, o);
	}

	public void setMaxInactiveInterval(int i) {
			
	}

	/**
	 * A direct map lookup rather than a scan; a null key returns false without reaching the map.
	 */
	public boolean containsKey(String key){
		if(key==null)
			return false;
		else
			return session_.containsKey(key);
	}

	@Override
	public List<Cookie> getEISCookies() {
		List<Cookie> cookies = null;
		  
		  if(session_ != null){
			  cookies = (List<Cookie>)session_.get("KCookie");
		  }
		  return cookies;
	}
	
	@Override
	public Cookie getEISCookieByName(String name){
		  Cookie cookie = null;
		  if(session_ != null){
			  List<Cookie> cookies = (List<Cookie>)session_.get("KCookie");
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
			  List<Cookie> cookies = (List<Cookie>)session_.get("KCookie");
			  for(int i=0; cookies != null && i<cookies.size(); i++){
				  cookie = cookies.get(i);
				  // All three fields must be equal by String.equals, so a null domain or path,
				  // whether in the arguments or in the stored cookie, never matches.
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
		  if(cookieList != null) {
			  	for (Cookie cooky : cookieList) {
			  		addEISCookie(cooky);
			  	}
		  }
	}
	  
	  @Override
	  public void addEISCookie(Cookie cookie){
		  if(session_ != null){
			  List<Cookie> cookies = (List<Cookie>)session_.get("KCookie");
			  // The list is created here even when cookie is null, so a call with null still makes
			  // getEISCookies return an empty list instead of null.
			  if(cookies == null){
				  cookies = new ArrayList<Cookie>();
				  session_.put("KCookie", cookies);
			  }
			  
			  if(cookie != null && cookies != null) {
					Iterator<Cookie> it = cookies.iterator();
					while (it.hasNext()) {
						// The cookie is not in the list so add it otherwise
						// replace it by removing it from the list.
						if (cookieComparator.compare(cookie, it.next()) == 0) {
							it.remove();
							break;
						}
					}
				  // The matching cookie has already been removed, so an expired cookie acts as a
				  // delete. Example: after storing "sid", adding "sid" with the same domain and
				  // path and a past expiry leaves no "sid" in the list.
				  if(!cookie.isExpired(new Date()))
					  cookies.add(cookie);
			  }
		  }
	  }
	  
	  @Override
	  public void addEISCookie(String name, String value){
		  BasicClientCookie cookie = new BasicClientCookie(name, value);
		  addEISCookie(cookie);
	  }
	  
	  @Override
	  public void addEISCookie(String name, String value, String path, String domain, boolean secure){
		  BasicClientCookie cookie = new BasicClientCookie(name, value);
		  cookie.setDomain(domain);
		  cookie.setPath(path);
		  cookie.setSecure(secure);
		  addEISCookie(cookie);
	  }
	  
	  @Override
	  public void addEISCookie(String name, String value, String path, String domain, boolean secure, Date expiryDate){
		  // With a null expiryDate the cookie never expires and is always added.
		  BasicClientCookie cookie = new BasicClientCookie(name, value);
		  cookie.setDomain(domain);
		  cookie.setPath(path);
		  cookie.setSecure(secure);
		  cookie.setExpiryDate(expiryDate);
		  addEISCookie(cookie);
	  }
	  
	  public void removeEISCookieFromSession(Cookie cookie){	  
	  }
	  
	  public void removeEISCookiesFromSession(List<Cookie> cookies){
	  }
	

	private static final long serialVersionUID = 3977722213267289288L;
}

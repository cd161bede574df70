/*
 * Keeps a session's client cookies for an external system in one list, stored as a session
 * attribute under KCOOKIE, and offers add, lookup and remove operations on it. Every method
 * reaches that list through getCookiesCore, which reads it with the subclass's getAttribute. A
 * subclass must therefore store a list there before any cookie call, or the first synchronized
 * block fails with a NullPointerException. Writers lock the list itself. Adding first removes the
 * cookie with the same identity and then appends the new one. Readers search a copied snapshot, so
 * they never hold the lock while iterating.
 */
package com.solvavo.middleware.session.impl;

import com.solvavo.middleware.session.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;
import org.apache.http.impl.cookie.BasicClientCookie;

public abstract class AbstractSessionImpl implements Session {

    private static final long serialVersionUID = -1967176900863944419L;
    /**
     * Attribute key under which the cookie list lives; SessionImpl stores a synchronized list here
     * when it is constructed.
     */
    protected static final String KCOOKIE = "KCookie";

    @SuppressWarnings("unchecked")
	public void addEISCookie(Cookie cookieFromHttpResponse) {
        if(cookieFromHttpResponse != null) {
            
            List<Cookie> kCookie = (List<Cookie>)getCookiesCore();
            // removeEISCookieFromSession locks this same list again, which works because Java
            // monitors are reentrant. Holding the lock across both steps keeps another thread from
            // adding a duplicate in between.
            synchronized (kCookie) {
                // always remove the old matching cookie first
                removeEISCookieFromSession(cookieFromHttpResponse);
                
                // since the expiry of the cookie has been set already, just check if
                // the Date() is after that already for the cookie. If so, don't add it
                if(!cookieFromHttpResponse.isExpired(new Date())) {
                    // BasicClientCookie.isExpired is false when no expiry date is set, so
                    // addEISCookie(name, value) always stores its cookie. An already expired
                    // cookie is not added, but its older match has still been removed, so it works
                    // as a delete.
                    kCookie.add(cookieFromHttpResponse);
                }
            }

        }
    }
    
    @SuppressWarnings("unchecked")
	public List<Cookie> getEISCookies() {
        List<Cookie> eisCookies = (List<Cookie>)getCookiesCore();
        synchronized(eisCookies) {
            // Copies the list while holding its lock, so callers can iterate the result without
            // locking or risking concurrent modification.
            return Collections.unmodifiableList(new ArrayList<Cookie>(eisCookies));
        }
        
    }
    
	public Cookie getEISCookieByName(String cookieName) {
        List<Cookie> eisCookies = getEISCookies();
		Iterator<Cookie> cookieIter = eisCookies.iterator();
		Cookie cookie;
        while(cookieIter.hasNext()) {
			cookie = (Cookie)cookieIter.next();
			// StringUtils.equals is null-safe: a null name matches a cookie whose name is null.
			// The first match in list order wins, and null comes back when nothing matches.
			if (StringUtils.equals(cookieName, cookie.getName())) {
				return cookie;
			}
		}
		return null;
    }


	public Cookie getEISCookieByName_Domain_Path(String cookieName, String domain, String path) {
        List<Cookie> eisCookies = getEISCookies();
		Iterator<Cookie> cookieIter = eisCookies.iterator();
		Cookie cookie;
        while(cookieIter.hasNext()) {
			cookie = (Cookie)cookieIter.next();
			// Matches name, domain and path exactly, including case, unlike the identity
			// comparator used when removing.
			if (StringUtils.equals(cookieName, cookie.getName()) && StringUtils.equals(domain, cookie.getDomain()) && StringUtils.equals(path, cookie.getPath())) {
				return cookie;
			}
		}
		return null;
    }

    public void addEISCookies(List<Cookie> cookies) {
        if (cookies != null) {
            Iterator<Cookie> cookieIter = cookies.iterator();
            Cookie cookie;
            while (cookieIter.hasNext()) {
                cookie = (Cookie) cookieIter.next();
                addEISCookie(cookie);
            }
        }
    }
    
    public void addEISCookie(String name, String value) {
        addEISCookie(name, value, null, null, false);
    }
    
    public void addEISCookie(String name, String value, String path, String domain, boolean secure) {
        addEISCookie(name, value, path, domain, secure, null);
    }
    
    /**
     * Null path, domain or expiry are passed through as they are; a null expiry makes the cookie
     * one that never expires here.
     */
    public void addEISCookie(String name, String value, String path, String domain, boolean secure, Date expiredDate) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setSecure(secure);
        cookie.setExpiryDate(expiredDate);
        
        addEISCookie(cookie);
    }
    
    public void removeEISCookieFromSession(Cookie cookieFromHR) {
        // HttpClient's CookieIdentityComparator returns 0 when name, domain and path identify the
        // same cookie.
        CookieIdentityComparator cookieComp = new CookieIdentityComparator();
        
        List<Cookie> currentCookieList = getCookiesCore();
        synchronized(currentCookieList) {
            Iterator<Cookie> cookieIter = currentCookieList.iterator();
            Cookie cookieFromSession ;
            while (cookieIter.hasNext()) {
                cookieFromSession = (Cookie)cookieIter.next();
                if (cookieComp.compare(cookieFromHR, cookieFromSession) == 0) {
                    cookieIter.remove();
                    // Stops after the first match. Because each add removes its match first, the
                    // list keeps at most one cookie per identity, as long as cookies enter only
                    // through addEISCookie.
                    break;
                }
            }
        }
    }
    
    public void removeEISCookiesFromSession(List<Cookie> cookiesFromRes) {
        if(cookiesFromRes != null) {
            Iterator<Cookie> cookieIter = cookiesFromRes.iterator();
            Cookie cookie;
            while(cookieIter.hasNext()) {
                cookie = (Cookie) cookieIter.next();
                removeEISCookieFromSession(cookie);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    protected List<Cookie> getCookiesCore() {
    	return (List<Cookie>) this.getAttribute(KCOOKIE);
    }
}

/*
 * Stores the session's outbound cookies in a list kept under the session attribute "KCookie",
 * reached through getCookiesCore, and locks that list for every change and snapshot. Every add
 * path copies its input into an MWBasicClientCookie and ends in addEISCookie(Cookie), which
 * removes any stored cookie with the same identity and then appends the new one unless it has
 * already expired. Lookups scan a copy, so no lock is held while searching. getAttribute must
 * already return a list, since synchronizing on null throws.
 */
package com.solvavo.middleware.session.impl;

import com.solvavo.middleware.cookie.impl.MWBasicClientCookie;
import com.solvavo.middleware.session.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;

public abstract class AbstractSessionImpl implements Session {
  
  private static final long serialVersionUID = -1967176900863944419L;

  public AbstractSessionImpl() {
    super();
  }
  
    public void addEISCookie(Cookie ckie) {
        if (ckie == null) {
            return;
        }
        List<Cookie> cookies = getCookiesCore();
        // Removal and append share one lock, so other threads never see both the old and new
        // cookie. Removal runs first, so re-adding a cookie whose expiry is already past deletes
        // the stored one without adding anything.
        synchronized (cookies) {
            removeEISCookieFromSession(ckie);
            if (!ckie.isExpired(new Date()))
            cookies.add(ckie);
        }
    }

    @Override
    public List<Cookie> getEISCookies() {
        List<Cookie> cookies = getCookiesCore();
        synchronized (cookies) {
            // The copy is made under the lock; the returned list cannot be changed and does not
            // show later adds.
            return Collections.unmodifiableList(new ArrayList<Cookie>(cookies));
        }
    }

    /**
     * Returns the first name match regardless of domain or path, or null if none; a null name
     * matches only cookies with a null name.
     */
    public Cookie getEISCookieByName(String name) {
        for (Cookie cookie : getEISCookies()) {
            if (StringUtils.equals(name, cookie.getName())) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * All three values must match exactly, and null matches only null.
     */
    public Cookie getEISCookieByName_Domain_Path(String name, String domain, String path) {
        for (Cookie cookie : getEISCookies()) {
            if (StringUtils.equals(name, cookie.getName()) && StringUtils.equals(domain, cookie.getDomain())
                    && StringUtils.equals(path, cookie.getPath())) {
                return cookie;
            }
        }
        return null;
    }

    @Override
    public void addEISCookies(List<Cookie> cookieList) {
        if (cookieList == null) {
            return;
        }
        for (Cookie cookie : cookieList) {
            // Each cookie is copied, so the session does not keep the caller's instance.
            MWBasicClientCookie mwCookie = getMiddlewareCookie(cookie);
            addEISCookie(mwCookie);
        }
    }

    @Override
    public void addEISCookie(String name, String value) {
        addEISCookie(name, value, null, null, false);
    }

    @Override
    public void addEISCookie(String name, String value, String path, String domain, boolean isSecure) {
        addEISCookie(name, value, path, domain, isSecure, null);
    }

    public void addEISCookie(String name, String value, String path, String domain, boolean isSecure, Date expiryDate) {
        MWBasicClientCookie mwCookie = getMiddlewareCookie(name, value, path, domain, isSecure, expiryDate);
        addEISCookie(mwCookie);
    }

    public void removeEISCookieFromSession(Cookie cookie) {
        CookieIdentityComparator cookieComparator = new CookieIdentityComparator();
        List<Cookie> cookies = getCookiesCore();
        synchronized (cookies) {
            Iterator<Cookie> cookieIterator = cookies.iterator();
            while (cookieIterator.hasNext()) {
                Cookie sessionCookie = cookieIterator.next();
                // Identity is name, domain and path as judged by CookieIdentityComparator; only
                // the first match is removed, which is enough because addEISCookie never stores
                // two cookies with the same identity.
                int isEqual = cookieComparator.compare(cookie, sessionCookie);
                if (isEqual == 0) {
                    cookieIterator.remove();
                    break;
                }
            }
        }
    }

    public void removeEISCookiesFromSession(List<Cookie> cookieList) {
        if (cookieList == null) {
            return;
        }
        for (Cookie cookie : cookieList) {
            removeEISCookieFromSession(cookie);
        }
    }

    @SuppressWarnings("unchecked")
    protected List<Cookie> getCookiesCore() {
        // Whatever is stored under "KCookie" is assumed to be a list of cookies; anything else
        // fails with ClassCastException.
        return (List<Cookie>) getAttribute("KCookie");
    }
    
    private MWBasicClientCookie getMiddlewareCookie(Cookie cookie) {
      MWBasicClientCookie mwCookie = getMiddlewareCookie(cookie.getName(), cookie.getValue(),
              cookie.getPath(), cookie.getDomain(), cookie.isSecure(), cookie.getExpiryDate());
      // Comment and version are copied here because the six-argument builder does not set them.
      mwCookie.setComment(cookie.getComment());
      mwCookie.setVersion(cookie.getVersion());
      return mwCookie;
    }

    private MWBasicClientCookie getMiddlewareCookie(String name, String value, String path, String domain,
                                                    boolean isSecure, Date expiresDate) {
        MWBasicClientCookie mwCookie = new MWBasicClientCookie(name, value);
        mwCookie.setDomain(domain);
        mwCookie.setPath(path);
        mwCookie.setSecure(isSecure);
        mwCookie.setExpiryDate(expiresDate);
        return mwCookie;
    }
}

/*
 * Adapts a servlet HttpSession to the Session interface. Attribute and lifecycle calls go straight
 * to the wrapped session. The class also keeps a cookie jar as a List<Cookie> stored under the
 * "KCookie" attribute. Every add goes through addEISCookie(Cookie): it creates the list on first
 * use, drops any stored cookie with the same identity, and appends the new cookie unless it has
 * already expired. Lookups and removals read that same attribute. After the first add the list is
 * changed in place, and setAttribute is not called again.
 */
package com.solvavo.middleware.session.impl;

import com.solvavo.middleware.session.Session;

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

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(HttpSessionImpl.class);
	/**
	 * Wrapped container session. The cookie methods check it for null and then return null or do
	 * nothing, but the attribute and lifecycle methods call it directly.
	 */
	private HttpSession session_ = null;
	/**
	 * Two cookies compare as 0 when their name, domain and path match, so a new value for the same
	 * cookie replaces the old one instead of sitting beside it.
	 */
	private final Comparator<Cookie> cookieComparator;

	public HttpSessionImpl(HttpSession session) {
		session_ = session;
		cookieComparator = new CookieIdentityComparator();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getAttribute(java.lang.String)
	 */
	@Override
	public Object getAttribute(String name) {
		return session_.getAttribute(name);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getCreationTime()
	 */
	@Override
	public long getCreationTime() {
		return session_.getCreationTime();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getId()
	 */
	@Override
	public String getId() {
		return session_.getId();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getLastAccessedTime()
	 */
	@Override
	public long getLastAccessedTime() {
		return session_.getLastAccessedTime();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getMaxInactiveInterval()
	 */
	@Override
	public long getMaxInactiveInterval() {
		return session_.getMaxInactiveInterval();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#invalidate()
	 */
	@Override
	public void invalidate() {
		session_.invalidate();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getAttributeNames()
	 */
	@Override
	public Enumeration<?> getAttributeNames() {

		return session_.getAttributeNames();

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#removeAttribute(java.lang.String)
	 */
	@Override
	public void removeAttribute(String name) {
		session_.removeAttribute(name);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#setAttribute(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	public void setAttribute(String name, Object value) {
		session_.setAttribute(name, value);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#setMaxInactiveInterval(int)
	 */
	@Override
	public void setMaxInactiveInterval(int interval) {
		session_.setMaxInactiveInterval(interval);
	}

	@Override
	public boolean containsKey(String key) {
		// A null key is answered false without scanning the names.
		if (key == null) {
			return false;
		}

		// HttpSession offers no direct containment test, so this walks every attribute name, and
		// the cost grows with the number of attributes.
		Enumeration<?> enu = session_.getAttributeNames();
		while (enu.hasMoreElements()) {
			// Uses key.equals on each element, so only names equal to the key as a String can
			// match.
			if (key.equals(enu.nextElement())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the list of cookies, which can be sent and reused for servers.
	 *
	 * @return cookies which should be used for next server request.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Cookie> getEISCookies() {
		// Returns whatever is stored under "KCookie", or null if no cookie has been added yet.
		if (session_ != null) {
			return (List<Cookie>) session_.getAttribute("KCookie");
		} else {
			return null;
		}
	}

	@Override
	public Cookie getEISCookieByName(String name) {
		Cookie cookie;
		if (session_ != null) {
			List<Cookie> cookies = (List<Cookie>) session_.getAttribute("KCookie");
			// Returns the first match by name alone. A replaced cookie is removed and then
			// appended, so it moves to the end. For example, if "sid" exists for two domains, the
			// one added or replaced least recently is returned.
			for (int i = 0; cookies != null && i < cookies.size(); i++) {
				cookie = cookies.get(i);
				if (name != null && name.equals(cookie.getName())) {
					return cookie;
				}
			}
		}
		return null;
	}

	@Override
	public Cookie getEISCookieByName_Domain_Path(String name, String domain, String path) {
		Cookie cookie;
		if (session_ != null) {
			List<Cookie> cookies = (List<Cookie>) session_.getAttribute("KCookie");
			for (int i = 0; cookies != null && i < cookies.size(); i++) {
				cookie = cookies.get(i);
				// All three arguments must be non-null and equal exactly, so a cookie stored with
				// a null domain or path can only be found by name.
				if (name != null && name.equals(cookie.getName()) && domain != null
						&& domain.equals(cookie.getDomain()) && path != null && path.equals(cookie.getPath())) {
					return cookie;
				}
			}
		}
		return null;
	}

	@Override
	public void addEISCookies(List<Cookie> cookieList) {
		// A null list is ignored. Each element goes through the single-cookie path, so a later
		// element with the same identity as an earlier one overrides it.
		if (cookieList != null) {
			for (Cookie cooky : cookieList) {
				addEISCookie(cooky);
			}
		}
	}

	/**
	 * Updates/adds the new cookie as part of the session. If a cookie with
	 * the same identity already exists then it replaces it with the new one
	 *
	 * @param cookie
	 *            new cookie
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void addEISCookie(Cookie cookie) {

		// A null cookie or a missing session is ignored silently.
		if (cookie == null || session_ == null) {
			return;
		}
		List<Cookie> cookies = (List<Cookie>) session_.getAttribute("KCookie");
		// The list is created once and stored. Later calls change that same list without storing
		// it again.
		if (cookies == null) {
			cookies = new ArrayList<Cookie>();
			session_.setAttribute("KCookie", cookies);
		}

		// See if we already have this cookie
		Iterator<Cookie> it = cookies.iterator();while (it.hasNext()) {
			// At most one identity match is removed. Each add removes its match before appending,
			// so the list holds at most one cookie per identity.
			if (cookieComparator.compare(cookie, it.next()) == 0) {
				it.remove();
				break;
			}
		}

		// Add the new cookie to the list of cookies we are managing.
		// If the cookie already expired then don't add that to the session
		if (!cookie.isExpired(new Date())) {
			cookies.add(cookie);
		} else {
			// The matching cookie was already removed above. An expired cookie therefore deletes
			// the stored cookie of the same identity and adds nothing.
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(cookie.getName() + "Cookie got expired. So not adding to the session");
			}
		}
	}

	@Override
	public void addEISCookie(String name, String value) {
		// No expiry date is set, so isExpired is false and the cookie is always stored. Domain and
		// path stay null, which makes it findable only by name.
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		addEISCookie(cookie);
	}

	@Override
	public void addEISCookie(String name, String value, String path, String domain, boolean secure) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath(path);
		cookie.setSecure(secure);
		addEISCookie(cookie);
	}

	@Override
	public void addEISCookie(String name, String value, String path, String domain, boolean secure, Date expiryDate) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath(path);
		cookie.setSecure(secure);
		// An expiryDate already in the past turns this call into a removal of the stored cookie
		// with the same name, domain and path.
		cookie.setExpiryDate(expiryDate);
		addEISCookie(cookie);
	}

	@Override
	public void removeEISCookieFromSession(Cookie cookie) {

		if (session_ == null) {
			return;
		}
		List<Cookie> cookies = (List<Cookie>) session_.getAttribute("KCookie");
		// With no cookie list there is nothing to remove.
		if (cookies == null) {
			return;
		}

		Iterator<Cookie> it = cookies.iterator();while (it.hasNext()) {
			// Matches by identity only, so the value of the passed cookie does not matter. Only
			// the first match is removed, since adds keep at most one per identity.
			if (cookieComparator.compare(cookie, it.next()) == 0) {
				it.remove();				return;
			}
		}
	}

	@Override
	public void removeEISCookiesFromSession(List<Cookie> cookieList) {
		// A null or empty list is ignored. Each element is removed through the single-cookie path.
		if (cookieList != null && !cookieList.isEmpty()) {
			for (Cookie cookie : cookieList) {
				removeEISCookieFromSession(cookie);
			}
		}
	}
}

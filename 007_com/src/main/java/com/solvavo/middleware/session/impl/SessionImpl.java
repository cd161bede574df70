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

/**
 * In-memory Session for use outside an HTTP request: attributes sit in a plain HashMap, and the id
 * and times are fixed values.
 */
public class SessionImpl implements Session {

	/**
	 * Never null, because it is final and set here, so the session_ null checks below never pass.
	 */
	private final HashMap<String, Object> session_ = new HashMap<String, Object>();
	private final Comparator<Cookie> cookieComparator;

	public SessionImpl() {
		cookieComparator = new CookieIdentityComparator();
	}

	private static final long serialVersionUID = 3977722213267289288L;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getAttribute(java.lang.String)
	 */
	@Override
	public Object getAttribute(String name) {
		return session_.get(name);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getCreationTime()
	 */
	@Override
	public long getCreationTime() {
		// No real creation, access or timeout times exist; 0 is returned for all of them.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getId()
	 */
	@Override
	public String getId() {
		// Every instance reports the same id, so the id cannot tell two sessions apart.
		return "sessionID";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getLastAccessedTime()
	 */
	@Override
	public long getLastAccessedTime() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getAttributeNames()
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Enumeration<?> getAttributeNames() {

		// The keys are copied into a Vector, so removing attributes while walking the enumeration
		// does not affect it.
		Vector v = new Vector(10);
		if (session_ == null) {
			return v.elements();
		}
		Iterator<?> it = session_.keySet().iterator();
		while (it.hasNext()) {
			v.add(it.next());
		}
		return v.elements();

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#getMaxInactiveInterval()
	 */
	@Override
	public long getMaxInactiveInterval() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#invalidate()
	 */
	@Override
	public void invalidate() {
		// Nothing to do for a non-HTTP session.
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#removeAttribute(java.lang.String)
	 */
	@Override
	public void removeAttribute(String name) {
		session_.remove(name);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#setAttribute(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	public void setAttribute(String name, Object value) {
		session_.put(name, value);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvavo.middleware.session.Session#setMaxInactiveInterval(int)
	 */
	@Override
	public void setMaxInactiveInterval(int interval) {
		// Max inactive interval doesn't apply to this implementation.
	}

	@Override
	public boolean containsKey(String key) {
		if (key == null) {
			return false;
		}

		// HashMap lookup; a null key is refused above even though HashMap itself accepts one.
		return session_.containsKey(key);
	}

	/**
	 * Returns the list of cookies, which can be sent and reused for servers.
	 *
	 *
	 * @return cookies which should be used for next server request.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Cookie> getEISCookies() {
		if (session_ != null) {
			// Returns the live list, or null before the first addEISCookie call.
			return (List<Cookie>) session_.get("KCookie");
		} else {
			return null;
		}
	}

	@Override
	public Cookie getEISCookieByName(String name) {
		Cookie cookie;
		if (session_ != null) {
			List<Cookie> cookies = (List<Cookie>) session_.get("KCookie");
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
			List<Cookie> cookies = (List<Cookie>) session_.get("KCookie");
			for (int i = 0; cookies != null && i < cookies.size(); i++) {
				cookie = cookies.get(i);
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

		if (session_ == null) {
			return;
		}
		// Unlike HttpSessionImpl, the empty list is created before the null-cookie check, so even
		// addEISCookie(null) leaves an empty "KCookie" entry.
		List<Cookie> cookies = (List<Cookie>) session_.get("KCookie");
		if (cookies == null) {
			cookies = new ArrayList<Cookie>();
			session_.put("KCookie", cookies);
		}

		// The list is never null here; only the cookie check has any effect.
		if (cookie == null || cookies == null) {
			return;
		}

		// See if we already have this cookie
		Iterator<Cookie> it = cookies.iterator();while (it.hasNext()) {
			if (cookieComparator.compare(cookie, it.next()) == 0) {
				it.remove();
				break;
			}
		}
		// Add the new cookie to the list of cookies we are managing.
		// If the cookie already expired then don't add that to the session
		if (!cookie.isExpired(new Date())) {
			cookies.add(cookie);
		}

	}

	@Override
	public void addEISCookie(String name, String value) {
		// Builds a name/value cookie with no domain, path or expiry and stores it through the
		// identity-replace path.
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
		cookie.setExpiryDate(expiryDate);
		addEISCookie(cookie);
	}

	@Override
	public void removeEISCookieFromSession(Cookie cookie) {

		// This is a NON HTTP Session. No need to remove EIS cookie.

	}

	@Override
	public void removeEISCookiesFromSession(List<Cookie> cookieList) {
		// This is a NON HTTP Session. No need to remove EIS cookie.
	}

}

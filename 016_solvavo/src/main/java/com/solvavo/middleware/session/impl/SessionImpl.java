/*
 * Gives an in-memory session whose attributes live in a HashMap, with a fixed id, zero times and
 * no-op lifecycle methods. The no-argument constructor stores a synchronized list under KCOOKIE,
 * which the inherited cookie methods need. An optional listener sees each attribute set through
 * setAttribute before it is stored.
 */
package com.solvavo.middleware.session.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.function.BiConsumer;

import org.apache.http.cookie.Cookie;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionImpl extends AbstractSessionImpl {
	private static final Logger LOGGER = LogManager.getLogger(SessionImpl.class);
	private static final long serialVersionUID = 3977722213267289288L;
	/**
	 * A plain HashMap with no locking of its own; only the cookie list stored in it is
	 * synchronized.
	 */
	private final HashMap<String, Object> _session = new HashMap<String, Object>();
	private BiConsumer<String, Object> testSessionAttributeListener;


    public SessionImpl() {
        setAttribute(KCOOKIE, Collections.synchronizedList(new ArrayList<Cookie>()));
    }

	public SessionImpl(BiConsumer<String, Object> testSessionAttributeListener) {
    	this();
    	// The listener is assigned after this() has already stored the cookie list, so it never
    	// hears about KCOOKIE.
    	this.testSessionAttributeListener = testSessionAttributeListener;
    }

	public Object getAttribute(String name) {
        return _session.get(name);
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

    @Override
    public Enumeration<String> getAttributeNames() {
       return  _session == null ? Collections.emptyEnumeration() : Collections.enumeration(_session.keySet());
    }

    public long getMaxInactiveInterval() {
        return 0;
    }

    public void invalidate() {
    }
    
    public void removeAttribute(String s) {
        _session.remove(s);
    }

    public void setAttribute(String s, Object obj) {
    	if(null != testSessionAttributeListener) {
    		LOGGER.debug("Adding the session parameter [{} : {}] into the test response", s, obj);
    		testSessionAttributeListener.accept(s, obj);
    	}
        _session.put(s, obj);
    }

    public void setMaxInactiveInterval(int i) {
    }

    @Override
    public boolean containsKey(String key) {
        // Returns false for a null key without a lookup, even though HashMap itself would accept a
        // null key.
        return key != null && _session.containsKey(key);
    }

}

/*
 * Keeps session attributes in an in-memory map and fills the rest of the session contract with
 * fixed values: the id is always "sessionID", the time getters return 0, and invalidate and
 * setMaxInactiveInterval do nothing. Each setAttribute call first hands the pair to an optional
 * listener and then stores it.
 */
package com.solvavo.middleware.session.impl;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.utilities.SynchronizedSerializableList;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.function.BiConsumer;

public class SessionImpl extends AbstractSessionImpl {
    private static final Logger LOGGER = Logger.getLogger(SessionImpl.class);
    private static final long serialVersionUID = 3977722213267289288L;

    /**
     * A plain HashMap with no synchronization: a put under an existing name replaces the old
     * value, and a null name can be stored as a key.
     */
    private final HashMap<String, Object> session = new HashMap<>();
    private BiConsumer<String, Object> testSessionAttributeListener;

    public SessionImpl() {
        // The listener constructor calls this() before it assigns its field, so the listener is
        // still null here and is never told about this initial "KCookie" entry.
        this.setAttribute("KCookie", new SynchronizedSerializableList());
    }

    public SessionImpl(BiConsumer<String, Object> sessionAttributeListener) {
        this();
        this.testSessionAttributeListener = sessionAttributeListener;
    }

    @Override
    public Object getAttribute(String name) {
        return this.session.get(name);
    }

    public long getCreationTime() {
        return 0L;
    }

    @Override
    public String getId() {
        return "sessionID";
    }

    public long getLastAccessedTime() {
        return 0L;
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return session == null ? Collections.emptyEnumeration() : Collections.enumeration(session.keySet());
    }

    public long getMaxInactiveInterval() {
        return 0L;
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void removeAttribute(String name) {
        this.session.remove(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        if (this.testSessionAttributeListener != null) {
            LOGGER.D().debugLog(Logger.T, "Adding the session parameter [{} : {}] into the test response", name, value);
            this.testSessionAttributeListener.accept(name, value);
        }
        this.session.put(name, value);
    }

    public void setMaxInactiveInterval(int interval) {

    }

    @Override
    public boolean containsKey(String key) {
        // A null key returns false without consulting the map.
        return (key != null && this.session.containsKey(key));
    }
}

/*
 * Wraps a container HttpSession, passing every call through while keeping, per attribute name, the
 * last value set or a removal marker. Writes update the container session first and then the
 * tracked map; reads, invalidate and the session metadata only delegate. A caller copies the
 * changes into a target map with updateTrackedAttributesToMap and then clears them with
 * resetTrackedAttributes; without the reset the same changes are applied again on the next update.
 */
package com.solvavo.middleware.core.request;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Session handed out by the middleware request wrapper. It passes everything to the container
 * session and records which attributes were set or removed since the last
 * {@link #resetTrackedAttributes()}, so only those changes are written back to the distributed
 * session cache.
 */
@SuppressWarnings("deprecation")
public class MWManagedSession implements HttpSession {

    private static final Logger LOGGER = LogManager.getLogger(MWManagedSession.class);

    /** Marks a removed attribute in the tracked changes. */
    private static final Object REMOVED = new Object();

    /**
     * Volatile so a session swapped in by setActualSession is seen by threads already holding this
     * wrapper.
     */
    private volatile HttpSession actualSession;
    /**
     * Last change per name wins: setting "a" then removing it leaves the marker, while removing
     * then setting leaves the value.
     */
    private final Map<String, Object> trackedAttributes = new HashMap<>();

    public MWManagedSession(HttpSession actualSession) {
        this.actualSession = actualSession;
    }

    public HttpSession getActualSession() {
        return actualSession;
    }

    /**
     * Points this wrapper at another container session; the tracked changes are kept.
     */
    public void setActualSession(HttpSession actualSession) {
        this.actualSession = actualSession;
    }

    /**
     * Forgets the changes tracked so far.
     */
    public void resetTrackedAttributes() {
        synchronized (trackedAttributes) {
            trackedAttributes.clear();
        }
    }

    /**
     * Applies the tracked changes to the map: set attributes are put, removed ones removed.
     */
    public void updateTrackedAttributesToMap(Map<String, Object> valueMap) {
        synchronized (trackedAttributes) {
            for (Map.Entry<String, Object> entry : trackedAttributes.entrySet()) {
                // Identity test against the private marker, so no stored attribute value can be
                // mistaken for a removal.
                if (entry.getValue() == REMOVED) {
                    valueMap.remove(entry.getKey());
                } else {
                    valueMap.put(entry.getKey(), entry.getValue());
                }
            }
            // The count covers removals too; the map is not cleared here.
            LOGGER.debug("Applied {} tracked session attribute changes", trackedAttributes.size());
        }
    }

    @Override
    public long getCreationTime() {
        return actualSession.getCreationTime();
    }

    @Override
    public String getId() {
        return actualSession.getId();
    }

    @Override
    public long getLastAccessedTime() {
        return actualSession.getLastAccessedTime();
    }

    @Override
    public ServletContext getServletContext() {
        return actualSession.getServletContext();
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        actualSession.setMaxInactiveInterval(interval);
    }

    @Override
    public int getMaxInactiveInterval() {
        return actualSession.getMaxInactiveInterval();
    }

    @Override
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return actualSession.getSessionContext();
    }

    @Override
    public Object getAttribute(String name) {
        return actualSession.getAttribute(name);
    }

    @Override
    public Object getValue(String name) {
        return getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return actualSession.getAttributeNames();
    }

    @Override
    public String[] getValueNames() {
        return actualSession.getValueNames();
    }

    @Override
    public void setAttribute(String name, Object value) {
        // The container call comes first, so if it throws, nothing is tracked.
        actualSession.setAttribute(name, value);
        // A null value is tracked as a removal, matching the servlet rule that setting null acts
        // like removeAttribute.
        track(name, value != null ? value : REMOVED);
    }

    @Override
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        actualSession.removeAttribute(name);
        track(name, REMOVED);
    }

    @Override
    public void removeValue(String name) {
        removeAttribute(name);
    }

    @Override
    public void invalidate() {
        // Invalidation is not tracked and leaves the tracked changes in place.
        actualSession.invalidate();
    }

    @Override
    public boolean isNew() {
        return actualSession.isNew();
    }

    private void track(String name, Object value) {
        // A null name is dropped, so it never reaches the target map.
        if (name == null) {
            return;
        }
        synchronized (trackedAttributes) {
            trackedAttributes.put(name, value);
        }
    }
}

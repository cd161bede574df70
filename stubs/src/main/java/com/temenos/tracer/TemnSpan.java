/*
 * Stand-in: a small working replacement for the outside tracer library's span (no registry serves it).
 * A span has a name, a start time, string tags and an end time once finished; no trace is sent anywhere.
 */
package com.temenos.tracer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TemnSpan {

    private final String name;
    private final long startMillis;
    private final Map<String, String> tags = new LinkedHashMap<>();
    private long endMillis = -1L;

    public TemnSpan(final String name) {
        this.name = name;
        this.startMillis = System.currentTimeMillis();
    }

    /** Sets a tag on the span; a later tag with the same key replaces the earlier one. */
    public synchronized TemnSpan tag(final String key, final String value) {
        if (key != null) {
            tags.put(key, value);
        }
        return this;
    }

    /** Ends the span; only the first call sets the end time. */
    public synchronized void finish() {
        if (endMillis < 0) {
            endMillis = System.currentTimeMillis();
        }
    }

    public synchronized boolean isFinished() {
        return endMillis >= 0;
    }

    public String getName() {
        return name;
    }

    public synchronized Map<String, String> getTags() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(tags));
    }

    /** Time from start to finish, or to now while the span is open. */
    public synchronized long getDurationMillis() {
        return (endMillis >= 0 ? endMillis : System.currentTimeMillis()) - startMillis;
    }
}

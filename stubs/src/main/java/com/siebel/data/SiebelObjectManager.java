/*
 * Stand-in: a small working replacement for the Siebel Java data bean library (no registry serves it).
 * There is no Siebel server behind this stand-in: each connect string gets one in-memory object manager
 * that holds the records of its business components for the life of this JVM. It also keeps the open
 * sessions, so that a session id handed out by detach can be attached to again.
 */
package com.siebel.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class SiebelObjectManager {

    /** Error codes of this stand-in. NOT_LOGGED_IN is the code callers read as "no session is open". */
    static final int NOT_LOGGED_IN = 8716495;
    static final int LOGIN_FAILED = 8716401;
    static final int NO_SUCH_SESSION = 8716402;
    static final int NO_CURRENT_RECORD = 8716403;
    static final int FIELD_NOT_ACTIVE = 8716404;
    static final int BAD_SEARCH_EXPR = 8716405;
    static final int NO_SUCH_SERVICE = 8716406;
    static final int RELEASED = 8716407;

    private static final Map<String, SiebelObjectManager> MANAGERS = new ConcurrentHashMap<>();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private final String connectString;
    private final Map<String, List<Row>> busComps = new HashMap<>();
    private long lastRowId;

    private SiebelObjectManager(final String connectString) {
        this.connectString = connectString;
    }

    static SiebelObjectManager forConnectString(final String connectString) {
        return MANAGERS.computeIfAbsent(connectString.trim(), SiebelObjectManager::new);
    }

    String getConnectString() {
        return connectString;
    }

    /** The held records of one business component (the same list on every call). */
    synchronized List<Row> rowsOf(final String busCompName) {
        return busComps.computeIfAbsent(busCompName, k -> new ArrayList<>());
    }

    /** A new row id in the Siebel style, for example 1-2BZ. */
    synchronized String nextRowId() {
        lastRowId++;
        return "1-" + Long.toString(lastRowId, 36).toUpperCase();
    }

    static String openSession(final SiebelObjectManager manager, final String user, final String lang) {
        final String id = UUID.randomUUID().toString();
        SESSIONS.put(id, new Session(id, manager, user, lang));
        return id;
    }

    static Session findSession(final String id) {
        return id == null ? null : SESSIONS.get(id);
    }

    static boolean closeSession(final String id) {
        return SESSIONS.remove(id) != null;
    }

    /** An open session on one object manager. */
    static final class Session {
        final String id;
        final SiebelObjectManager manager;
        final String user;
        final String lang;

        Session(final String id, final SiebelObjectManager manager, final String user, final String lang) {
            this.id = id;
            this.manager = manager;
            this.user = user;
            this.lang = lang;
        }
    }

    /** One held record: its field values and, per multi-value field, its child records. */
    static final class Row {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, List<Row>> mvgRows = new HashMap<>();

        List<Row> mvgRowsOf(final String field) {
            return mvgRows.computeIfAbsent(field, k -> new ArrayList<>());
        }
    }
}

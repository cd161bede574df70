/*
 * Stand-in: a small working replacement for the Siebel Java data bean library (no registry serves it).
 * The data bean opens a session on the connect string's in-memory object manager (see
 * SiebelObjectManager: there is no Siebel server, so no password is checked by a server and the records
 * live only in this JVM). detach hands out the session id, attach takes a session up again, logoff ends it.
 */
package com.siebel.data;

import org.apache.commons.lang3.StringUtils;

public class SiebelDataBean {

    private SiebelObjectManager.Session session;

    public SiebelDataBean() {
    }

    /** Opens a new session on the object manager of the connect string (siebel://host:port/...). */
    public boolean login(final String connectString, final String userName, final String password, final String lang)
            throws SiebelException {
        if (StringUtils.isBlank(connectString) || !connectString.trim().toLowerCase().startsWith("siebel://")) {
            throw new SiebelException(SiebelObjectManager.LOGIN_FAILED, "Invalid connect string: " + connectString);
        }
        if (StringUtils.isBlank(userName) || StringUtils.isEmpty(password)) {
            throw new SiebelException(SiebelObjectManager.LOGIN_FAILED, "User name and password are required");
        }
        final SiebelObjectManager manager = SiebelObjectManager.forConnectString(connectString);
        final String id = SiebelObjectManager.openSession(manager, userName, StringUtils.defaultIfEmpty(lang, "enu"));
        session = SiebelObjectManager.findSession(id);
        return true;
    }

    /** Takes up an open session by the id that detach handed out. */
    public boolean attach(final String sessionId) throws SiebelException {
        final SiebelObjectManager.Session found = SiebelObjectManager.findSession(sessionId);
        if (found == null) {
            throw new SiebelException(SiebelObjectManager.NO_SUCH_SESSION, "No open session with id " + sessionId);
        }
        session = found;
        return true;
    }

    /** Lets go of the session without ending it and returns its id, which attach and logoff take later. */
    public String detach() throws SiebelException {
        final SiebelObjectManager.Session current = requireSession();
        session = null;
        return current.id;
    }

    /** Ends the session. */
    public boolean logoff() throws SiebelException {
        final SiebelObjectManager.Session current = requireSession();
        session = null;
        SiebelObjectManager.closeSession(current.id);
        return true;
    }

    public SiebelBusObject getBusObject(final String name) throws SiebelException {
        return new SiebelBusObject(requireSession().manager, name);
    }

    public SiebelService getService(final String name) throws SiebelException {
        requireSession();
        if (!SiebelService.isAvailable(name)) {
            throw new SiebelException(SiebelObjectManager.NO_SUCH_SERVICE,
                    "Business service '" + name + "' is not available (no Siebel server behind this stand-in)");
        }
        return new SiebelService(name);
    }

    private SiebelObjectManager.Session requireSession() throws SiebelException {
        // A session may have been ended through another bean attached to the same id.
        if (session == null || SiebelObjectManager.findSession(session.id) == null) {
            session = null;
            throw new SiebelException(SiebelObjectManager.NOT_LOGGED_IN, "Not logged in");
        }
        return session;
    }
}

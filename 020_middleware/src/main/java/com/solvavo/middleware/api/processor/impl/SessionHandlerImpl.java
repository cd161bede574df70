/*
 * Thin adapter from the SessionHandler interface to one HttpSession. It reads and writes session
 * attributes directly, so values last as long as the servlet container keeps that session.
 */
package com.solvavo.middleware.api.processor.impl;

import com.solvavo.middleware.api.processor.SessionHandler;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SessionHandlerImpl implements SessionHandler {
    
    private static final Logger LOGGER = Logger.getLogger(SessionHandlerImpl.class);
    
    private final HttpSession session;
    
    public SessionHandlerImpl(HttpSession session) {
        this.session = session;
    }
    
    @Override
    public void setAttribute(String key, Object value) {
        // String.format renders the value with toString, or as "null" for a null value.
        LOGGER.debug(String.format("Adding the key [%s] with value [%s] to session.", key, value));
        session.setAttribute(key, value);
    }
    
    @Override
    public Object getAttribute(String key) {
        return session.getAttribute(key);
    }
}

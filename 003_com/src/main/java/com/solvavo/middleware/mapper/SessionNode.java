/*
 * Adapts a Session so the mapper reads and writes its attributes as keyed nodes. Reads wrap
 * whatever getAttribute returns in an ObjectNodePrimitive without a null check, so an absent key
 * still yields a node. Writes accept only ObjectNodePrimitive elements and drop other element
 * types. getKeys copies the attribute names into a new set, so changing that set leaves the
 * session untouched.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.solvavo.middleware.session.Session;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link SessionNode} is accessor for the Session datastructure present in the service input
 * 
 *
 */
public class SessionNode extends AbstractNode {

    private final Session session;

    public SessionNode(Session session) {
        this.session = session;
    }

    @Override
    public NodeElement getValue(String key) {
        Object sessionAttributeValue = session.getAttribute(key);
        return new ObjectNodePrimitive(sessionAttributeValue);
    }

    @Override
    public void setValue(String nodeName, NodeElement nodeElement) {
        if (nodeElement instanceof ObjectNodePrimitive) {
            Object nodeValue = ((ObjectNodePrimitive) nodeElement).getValue();
            session.setAttribute(nodeName, nodeValue);
        }
    }

    @Override
    public void remove(final String key) {
    	if (session.containsKey(key)) {
    		session.removeAttribute(key);
    	}
    }

    @Override
    public Set<String> getKeys() {
        Enumeration<String> sessionKeyEnum = session.getAttributeNames();
        return new HashSet<>(Collections.list(sessionKeyEnum));
    }
}

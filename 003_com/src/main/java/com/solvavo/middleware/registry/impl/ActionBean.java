/*
 * Serializable holder of one action string, with equality and hash code both based on that string
 * alone. The nested Actions enum lists the three action kinds, and nameEquals matches a string to
 * one of them.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.mobilefabric.util.EqualsHelper;

import java.io.Serializable;

public class ActionBean implements Serializable {

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 1L;
    
    private String           action;
    
    public ActionBean(String action){
        this.action = action;
    }
    
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public static enum Actions {
        CREATE, UPDATE, DELETE;
        
        public boolean nameEquals(String other) {
            // Ignores case, so "create" and "Create" both match CREATE.
            return name().equalsIgnoreCase(other);
        }
    }
    
    @Override
    public int hashCode() {
        return EqualsHelper.buildHashCode(new Object[] {action});
    }
    
    @Override
    public boolean equals(Object obj) {

        // A non-null result from preCheckEquals settles the comparison; otherwise obj is cast and
        // compared on action alone.
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (null != preCheck) {
            return preCheck.booleanValue();
        }

        ActionBean other = (ActionBean) obj;
        return EqualsHelper.checkEquals(true, new Object[] {action, other.action});
    }
    
}

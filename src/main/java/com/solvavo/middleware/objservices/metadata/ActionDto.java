package com.solvavo.middleware.objservices.metadata;

import java.io.Serializable;

/**
 * Base of the published metadata entries: the change ("action", e.g. CREATE, UPDATE, DELETE, or
 * empty) an entry stands for in an incremental metadata response.
 */
public class ActionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;

    public ActionDto(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

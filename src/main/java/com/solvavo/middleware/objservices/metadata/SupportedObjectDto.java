package com.solvavo.middleware.objservices.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An object that an operation works on, with its actions on child objects and, for get
 * operations, the OData expand path of the children.
 */
public class SupportedObjectDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String expand;
    private List<ActionsDto> actions = new ArrayList<>();

    public SupportedObjectDto(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }

    public List<ActionsDto> getActions() {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }
}

/*
 * Holds one namespace's name and its object list; the action string is handed to the superclass
 * constructor, so each instance is built with an action and then filled in through the setters.
 */
package com.solvavo.middleware.objservices.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * One namespace (object group) of the object service metadata with its objects.
 */
public class NamespaceDto extends ActionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<ObjectDto> objects;

    public NamespaceDto(String action) {
        super(action);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null until setObjects is called, since the list is not created lazily.
     */
    public List<ObjectDto> getObjects() {
        return objects;
    }

    public void setObjects(List<ObjectDto> objects) {
        this.objects = objects;
    }
}

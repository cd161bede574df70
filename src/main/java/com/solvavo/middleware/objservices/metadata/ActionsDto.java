package com.solvavo.middleware.objservices.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Actions of a supported object in an operation: the action types (e.g. create, update) and the
 * child objects the actions reach.
 */
public class ActionsDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> type = new ArrayList<>();
    private List<SupportedObjectDto> supportedObjects = new ArrayList<>();

    public List<String> getType() {
        if (type == null) {
            type = new ArrayList<>();
        }
        return type;
    }

    public List<SupportedObjectDto> getSupportedObjects() {
        if (supportedObjects == null) {
            supportedObjects = new ArrayList<>();
        }
        return supportedObjects;
    }
}

package com.solvavo.middleware.objservices.runtime.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * One parent-child relationship between two objects: the relationship name, the parent and child
 * object names and the key fields, where the parent field at an index matches the child field at
 * the same index.
 */
public class ParentChildType {

    private final String relationshipName;
    private final String parentObjectName;
    private final String childObjectName;
    private final List<String> parentFieldTypes = new ArrayList<>();
    private final List<String> childFieldTypes = new ArrayList<>();

    public ParentChildType(String relationshipName, String parentObjectName, String childObjectName) {
        this.relationshipName = relationshipName;
        this.parentObjectName = parentObjectName;
        this.childObjectName = childObjectName;
    }

    /**
     * Adds one key field pair of the relationship.
     *
     * @param parentField field of the parent object
     * @param childField  field of the child object that holds the parent's value
     */
    public void addFields(String parentField, String childField) {
        parentFieldTypes.add(parentField);
        childFieldTypes.add(childField);
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public String getParentObjectName() {
        return parentObjectName;
    }

    public String getChildObjectName() {
        return childObjectName;
    }

    public List<String> getParentFieldTypes() {
        return parentFieldTypes;
    }

    public List<String> getChildFieldTypes() {
        return childFieldTypes;
    }

    @Override
    public String toString() {
        return "ParentChildType[" + relationshipName + ": " + parentObjectName + parentFieldTypes + " -> "
                + childObjectName + childFieldTypes + "]";
    }
}

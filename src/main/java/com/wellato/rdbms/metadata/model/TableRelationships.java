/*
 * Describes one link from a table to a child table. The child and the column pairs are fixed at
 * construction, while the relationship name and the cascade-delete flag can be set later and
 * default to null and false.
 */
package com.wellato.rdbms.metadata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A relationship of a table to a child table, joined on column pairs.
 */
public class TableRelationships {

    private final AnnotatedTable targetTable;
    private final List<RelationshipKeys> relationshipKeys;
    private String relationshipName;
    private boolean cascadeDelete;

    public TableRelationships(AnnotatedTable targetTable, List<RelationshipKeys> relationshipKeys) {
        this.targetTable = targetTable;
        // A null key list becomes an empty one, so callers can iterate without a check; a given
        // list is kept as is, not copied.
        this.relationshipKeys = relationshipKeys == null ? new ArrayList<RelationshipKeys>() : relationshipKeys;
    }

    public AnnotatedTable getTargetTable() {
        return targetTable;
    }

    public List<RelationshipKeys> getRelationshipKeys() {
        return relationshipKeys;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    public void setCascadeDelete(boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }
}

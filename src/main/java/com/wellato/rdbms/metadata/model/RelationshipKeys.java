package com.wellato.rdbms.metadata.model;

/**
 * One column pair of a relationship: the column of the parent table and the column of the child
 * table that must hold the same value.
 */
public class RelationshipKeys {

    private final ColumnMetadata sourceColumn;
    private final ColumnMetadata targetColumn;

    public RelationshipKeys(ColumnMetadata sourceColumn, ColumnMetadata targetColumn) {
        this.sourceColumn = sourceColumn;
        this.targetColumn = targetColumn;
    }

    public ColumnMetadata getSourceColumn() {
        return sourceColumn;
    }

    public ColumnMetadata getTargetColumn() {
        return targetColumn;
    }
}

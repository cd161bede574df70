/*
 * Holds a table's metadata and keeps the table name in the inherited entity name, so getTableName
 * and getName read the same value. The column and relationship lists are never null: they start
 * empty, and each setter replaces null with a new empty list, so the lookups below can scan them
 * without checks.
 */
package com.wellato.rdbms.metadata.model;

import java.util.ArrayList;
import java.util.List;

import com.wellato.adapter.metadata.model.EntityMetadata;

/**
 * Metadata of a database table as an entity: schema, table name, columns and relationships to
 * child tables. The entity name is the table name.
 */
public class AnnotatedTable extends EntityMetadata {

    private String schemaName;
    private List<ColumnMetadata> columnMetadata = new ArrayList<>();
    private List<TableRelationships> relatedTableList = new ArrayList<>();

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return getName();
    }

    public void setTableName(String tableName) {
        setName(tableName);
    }

    public List<ColumnMetadata> getColumnMetadata() {
        return columnMetadata;
    }

    public void setColumnMetadata(List<ColumnMetadata> columnMetadata) {
        // The given list is stored as is, not copied, so later changes made by the caller show up
        // in getColumnMetadata and in the lookups.
        this.columnMetadata = columnMetadata == null ? new ArrayList<ColumnMetadata>() : columnMetadata;
    }

    /** The column of the given name (exact match first, then ignoring case), or null. */
    public ColumnMetadata getColumn(String columnName) {
        // Remembers the first case-insensitive match while it keeps looking for an exact one. With
        // columns ID then id, asking for id returns the second column and asking for Id returns
        // ID. Columns with a null name are skipped, and a null name matches nothing, so the result
        // is null.
        ColumnMetadata caseInsensitive = null;
        for (ColumnMetadata column : columnMetadata) {
            if (column.getName() != null && column.getName().equals(columnName)) {
                return column;
            }
            if (caseInsensitive == null && column.getName() != null && column.getName().equalsIgnoreCase(columnName)) {
                caseInsensitive = column;
            }
        }
        return caseInsensitive;
    }

    public List<ColumnMetadata> getPrimaryKeyColumns() {
        // Builds a new list on each call, in column order; it is empty when no column is primary.
        List<ColumnMetadata> keys = new ArrayList<>();
        for (ColumnMetadata column : columnMetadata) {
            if (column.isPrimary()) {
                keys.add(column);
            }
        }
        return keys;
    }

    public List<TableRelationships> getRelatedTableList() {
        return relatedTableList;
    }

    public void setRelatedTableList(List<TableRelationships> relatedTableList) {
        this.relatedTableList = relatedTableList == null ? new ArrayList<TableRelationships>() : relatedTableList;
    }
}

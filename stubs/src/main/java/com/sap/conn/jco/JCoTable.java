/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * A table: rows of the same columns and a cursor on the current row, which setValue, getStructure,
 * getTable and getRecordFieldIterator work on.
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JCoTable extends JCoRecord {

    private final Set<String> columns = new LinkedHashSet<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int row = -1;

    JCoTable(final String name) {
        super(name);
    }

    @Override
    Map<String, Object> currentValues() {
        if (row < 0 || row >= rows.size()) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND, "NO_CURRENT_ROW",
                    "Table " + getName() + " has no current row");
        }
        return rows.get(row);
    }

    @Override
    void fieldAdded(final String fieldName) {
        columns.add(fieldName);
    }

    @Override
    Iterable<String> fieldNames() {
        return columns;
    }

    /** Adds empty rows at the end and makes the first of them the current row. */
    public void appendRows(final int count) {
        if (count <= 0) {
            return;
        }
        final int first = rows.size();
        for (int i = 0; i < count; i++) {
            rows.add(new LinkedHashMap<>());
        }
        row = first;
    }

    /** Moves to the next row; false (staying put) when the current row is the last one. */
    public boolean nextRow() {
        if (row + 1 < rows.size()) {
            row++;
            return true;
        }
        return false;
    }

    public void setRow(final int index) {
        if (index < 0 || index >= rows.size()) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND, "ROW_OUT_OF_RANGE",
                    "Table " + getName() + " has no row " + index + " (" + rows.size() + " rows)");
        }
        row = index;
    }

    public int getNumRows() {
        return rows.size();
    }

    public JCoMetaData getMetaData() {
        return new JCoMetaData(getName(), columns);
    }

    public JCoRecordFieldIterator getRecordFieldIterator() {
        currentValues();
        return new JCoRecordFieldIterator(fieldList());
    }
}

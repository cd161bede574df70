/*
 * Stand-in: a small working replacement for the Siebel Java data bean library (no registry serves it).
 * A business component over the records its object manager holds (see SiebelObjectManager): queries
 * filter and sort the held records, the cursor walks the result, field changes are kept on the current
 * record until writeRecord (or a move to another record) commits them, deleteRecord removes the record at
 * once, and a multi-value group component works on the child records of the current record.
 */
package com.siebel.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.siebel.data.SiebelObjectManager.Row;

public class SiebelBusComp {

    /** View mode that shows every record. This stand-in holds no owners or positions, so every mode shows all. */
    public static final int AllView = 3;

    private final SiebelObjectManager manager;
    private final String name;
    /** The held records this component works on (the object manager's list, or a record's MVG list). */
    private final List<Row> heldRows;

    private final Set<String> activeFields = new LinkedHashSet<>();
    private final Map<String, String> searchSpecs = new LinkedHashMap<>();
    private String searchExpr;
    private String sortSpec;

    private List<Row> result = new ArrayList<>();
    private int position = -1;
    /** Uncommitted field values of the current record, or null when nothing is pending. */
    private Map<String, String> pending;
    /** The new record made by newRecord that is not yet written, or null. */
    private Row newRow;
    private boolean released;

    SiebelBusComp(final SiebelObjectManager manager, final String name, final List<Row> heldRows) {
        this.manager = manager;
        this.name = name;
        this.heldRows = heldRows;
    }

    public boolean activateField(final String fieldName) throws SiebelException {
        checkNotReleased();
        activeFields.add(fieldName);
        return true;
    }

    /** Activates every field named by the set's properties. */
    public boolean activateMultipleFields(final SiebelPropertySet fields) throws SiebelException {
        final Enumeration<String> names = fields.getPropertyNames();
        while (names.hasMoreElements()) {
            activateField(names.nextElement());
        }
        return true;
    }

    /** Clears the search specs, search expression and sort spec and the last query's result. */
    public boolean clearToQuery() throws SiebelException {
        checkNotReleased();
        searchSpecs.clear();
        searchExpr = null;
        sortSpec = null;
        dropCursor();
        return true;
    }

    /** A blank spec clears the field's spec. */
    public boolean setSearchSpec(final String fieldName, final String spec) throws SiebelException {
        checkNotReleased();
        if (StringUtils.isBlank(spec)) {
            searchSpecs.remove(fieldName);
        } else {
            searchSpecs.put(fieldName, spec);
        }
        return true;
    }

    public boolean setSearchExpr(final String expression) throws SiebelException {
        checkNotReleased();
        searchExpr = StringUtils.isBlank(expression) ? null : expression;
        return true;
    }

    public boolean setSortSpec(final String spec) throws SiebelException {
        checkNotReleased();
        sortSpec = StringUtils.isBlank(spec) ? null : spec;
        return true;
    }

    /** Accepted for any mode: with no owners or positions held, every view mode shows all records. */
    public boolean setViewMode(final int mode) throws SiebelException {
        checkNotReleased();
        return true;
    }

    /** Selects the held records that meet every search spec and the search expression, in sort order. */
    public boolean executeQuery(final boolean forwardOnly) throws SiebelException {
        checkNotReleased();
        final List<SiebelSearch.Condition> conditions = new ArrayList<>();
        for (final Map.Entry<String, String> spec : searchSpecs.entrySet()) {
            conditions.add(SiebelSearch.fieldSpec(spec.getKey(), spec.getValue()));
        }
        if (searchExpr != null) {
            conditions.add(SiebelSearch.parse(searchExpr));
        }
        final Comparator<Map<String, String>> order = sortSpec == null ? null : SiebelSearch.sortSpec(sortSpec);
        commitPending();
        final List<Row> selected = new ArrayList<>();
        synchronized (manager) {
            for (final Row row : heldRows) {
                boolean all = true;
                for (final SiebelSearch.Condition condition : conditions) {
                    if (!condition.matches(row.fields)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    selected.add(row);
                }
            }
        }
        if (order != null) {
            selected.sort((a, b) -> order.compare(a.fields, b.fields));
        }
        result = selected;
        position = -1;
        return true;
    }

    public boolean firstRecord() throws SiebelException {
        checkNotReleased();
        commitPending();
        position = result.isEmpty() ? -1 : 0;
        return position == 0;
    }

    public boolean nextRecord() throws SiebelException {
        checkNotReleased();
        commitPending();
        if (position + 1 < result.size()) {
            position++;
            return true;
        }
        position = result.size();
        return false;
    }

    /** The current record's value ("" when it has none); the field must be active (Id always is). */
    public String getFieldValue(final String fieldName) throws SiebelException {
        final Row row = currentRow();
        if (!"Id".equals(fieldName) && !activeFields.contains(fieldName)) {
            throw new SiebelException(SiebelObjectManager.FIELD_NOT_ACTIVE,
                    "Field '" + fieldName + "' is not active in business component " + name);
        }
        if (pending != null && pending.containsKey(fieldName)) {
            return StringUtils.defaultString(pending.get(fieldName));
        }
        synchronized (manager) {
            return SiebelSearch.value(row.fields, fieldName);
        }
    }

    /** Sets a value on the current record; it is committed by writeRecord. */
    public boolean setFieldValue(final String fieldName, final String value) throws SiebelException {
        currentRow();
        if ("Id".equals(fieldName)) {
            throw new SiebelException(SiebelObjectManager.FIELD_NOT_ACTIVE, "Field 'Id' is read only");
        }
        if (pending == null) {
            pending = new LinkedHashMap<>();
        }
        pending.put(fieldName, value);
        return true;
    }

    /** Sets every property of the set as a field value on the current record. */
    public boolean setMultipleFieldValues(final SiebelPropertySet values) throws SiebelException {
        final Enumeration<String> names = values.getPropertyNames();
        while (names.hasMoreElements()) {
            final String fieldName = names.nextElement();
            if (!"Id".equals(fieldName)) {
                setFieldValue(fieldName, values.getProperty(fieldName));
            }
        }
        return true;
    }

    /** Makes a new record with a new Id the current one, after (or before) the current position. */
    public boolean newRecord(final boolean insertAfter) throws SiebelException {
        checkNotReleased();
        commitPending();
        final Row row = new Row();
        row.fields.put("Id", manager.nextRowId());
        int at = position < 0 ? 0 : Math.min(position, result.size());
        if (insertAfter && position >= 0 && position < result.size()) {
            at = position + 1;
        }
        result = new ArrayList<>(result);
        result.add(at, row);
        position = at;
        newRow = row;
        pending = new LinkedHashMap<>();
        return true;
    }

    /**
     * Commits the current record's pending values (and a new record). True when there was nothing to
     * commit; false when the record was deleted by someone else in the meantime.
     */
    public boolean writeRecord() throws SiebelException {
        checkNotReleased();
        return commitPending();
    }

    /** Deletes the current record at once; nextRecord then moves to the record that followed it. */
    public boolean deleteRecord() throws SiebelException {
        final Row row = currentRow();
        pending = null;
        if (row == newRow) {
            newRow = null;
        } else {
            synchronized (manager) {
                removeSame(heldRows, row);
            }
        }
        result = new ArrayList<>(result);
        result.remove(position);
        position--;
        return true;
    }

    /** A component over the child records of the current record's multi-value field. */
    public SiebelBusComp getMVGBusComp(final String fieldName) throws SiebelException {
        final Row row = currentRow();
        if (row == newRow) {
            throw new SiebelException(SiebelObjectManager.NO_CURRENT_RECORD,
                    "Write the new record before using its multi-value field " + fieldName);
        }
        final List<Row> children;
        synchronized (manager) {
            children = row.mvgRowsOf(fieldName);
        }
        return new SiebelBusComp(manager, name + "." + fieldName, children);
    }

    public void release() {
        released = true;
        dropCursor();
    }

    private boolean commitPending() {
        if (pending == null && newRow == null) {
            return true;
        }
        final Row row = position >= 0 && position < result.size() ? result.get(position) : null;
        final Map<String, String> values = pending;
        pending = null;
        synchronized (manager) {
            if (row != null && row == newRow) {
                newRow = null;
                if (values != null) {
                    row.fields.putAll(values);
                }
                heldRows.add(row);
                return true;
            }
            newRow = null;
            if (row == null || values == null) {
                return true;
            }
            if (!containsSame(heldRows, row)) {
                return false;
            }
            row.fields.putAll(values);
            return true;
        }
    }

    private Row currentRow() throws SiebelException {
        checkNotReleased();
        if (position < 0 || position >= result.size()) {
            throw new SiebelException(SiebelObjectManager.NO_CURRENT_RECORD,
                    "No current record in business component " + name);
        }
        return result.get(position);
    }

    private void dropCursor() {
        result = new ArrayList<>();
        position = -1;
        pending = null;
        newRow = null;
    }

    private void checkNotReleased() throws SiebelException {
        if (released) {
            throw new SiebelException(SiebelObjectManager.RELEASED, "Business component " + name + " was released");
        }
    }

    private static boolean containsSame(final List<Row> rows, final Row row) {
        for (final Row r : rows) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    private static void removeSame(final List<Row> rows, final Row row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                rows.remove(i);
                return;
            }
        }
    }
}

/*
 * Runs reads, inserts, updates, deletes and binary reads and writes over one JDBC connection,
 * shaping the SQL from table metadata and binding every value as a parameter. read builds a SELECT
 * from the criteria's fields, filters and ordering, pages the rows in query, and then fetches
 * related rows for each entity through expand. create inserts a row and then its children; update,
 * delete, readBinary and writeBinary pick one row through appendKeyCondition. Request values are
 * turned into the column's Java type by convert when bound, and readValue turns binary results
 * into Base64 text. The optional listener hears of each statement before it runs and, when it
 * succeeds, gets its row count afterwards.
 */
package com.wellato.rdbms.controller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.criteria.filter.FilterOperation;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.RelationshipKeys;
import com.wellato.rdbms.metadata.model.TableRelationships;

/**
 * Reads and writes the rows of one table over JDBC. Every value goes into the statement as a
 * parameter; table and column names come from the table metadata (a name the metadata does not know
 * is refused) and are quoted. Rows become {@link Entity} objects named after the table, with one field
 * per column.
 */
public class TableController {

    private static final Logger LOGGER = LogManager.getLogger(TableController.class);
    /**
     * Used only for tables that have no column metadata, where column() accepts a field name that
     * looks like a plain identifier.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

    /** Receives each statement before it runs (for events); may be null. */
    public interface StatementListener {
        /**
         * Receives the parameters as collected; for writes they are converted to column types only
         * later, when bound.
         */
        void beforeExecute(String sql, List<Object> parameters);

        /**
         * Called only after the statement succeeded: for reads with the number of entities
         * returned, for writes with the update count.
         */
        void afterExecute(String sql, int rowCount);
    }

    private final Connection connection;
    private final StatementListener listener;
    /**
     * JDBC reports a single space when the driver does not support quoting, which trimming turns
     * into the empty string so quoteName leaves names bare; a driver that fails to answer gets a
     * double quote.
     */
    private final String quote;

    public TableController(Connection connection, StatementListener listener) throws DataAdapterException {
        this.connection = connection;
        this.listener = listener;
        String q;
        try {
            q = StringUtils.trimToEmpty(connection.getMetaData().getIdentifierQuoteString());
        } catch (SQLException e) {
            q = "\"";
        }
        this.quote = q;
    }

    // ---- read ------------------------------------------------------------------------------

    /** The rows matching the criteria (all rows without one), with the related rows it expands. */
    public EntityList read(AnnotatedTable table, Criteria criteria) throws DataAdapterException {
        List<Object> parameters = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        // With no criteria or no selected fields every column is read.
        List<String> select = criteria == null ? new ArrayList<String>() : criteria.getSelectFields();
        if (select.isEmpty()) {
            sql.append('*');
        } else {
            List<String> columns = new ArrayList<>();
            for (String field : select) {
                columns.add(column(table, field));
            }
            // the key columns and relationship source columns are needed to read the expanded rows
            for (ColumnMetadata key : table.getPrimaryKeyColumns()) {
                String quoted = quoteName(key.getName());
                if (!columns.contains(quoted)) {
                    columns.add(quoted);
                }
            }
            // criteria is non-null here, because a null one gives an empty select list.
            TreeNode<String> expandTree = criteria.getExpandTree();
            if (expandTree != null) {
                for (TreeNode<String> child : expandTree.getChildren()) {
                    TableRelationships relationship = relationship(table, child.getData());
                    // An unknown relationship is skipped here but refused with a 400 error once
                    // expand runs.
                    if (relationship == null) {
                        continue;
                    }
                    for (RelationshipKeys keys : relationship.getRelationshipKeys()) {
                        String quoted = quoteName(keys.getSourceColumn().getName());
                        if (!columns.contains(quoted)) {
                            columns.add(quoted);
                        }
                    }
                }
            }
            sql.append(StringUtils.join(columns, ", "));
        }
        sql.append(" FROM ").append(tableName(table));
        if (criteria != null && !criteria.getFilters().isEmpty()) {
            List<String> conditions = new ArrayList<>();
            for (IFilter filter : criteria.getFilters()) {
                // Each filter appends its parameters in the order its placeholders appear, which
                // keeps parameters and SQL aligned; top-level filters are joined with AND.
                conditions.add(condition(table, filter, parameters));
            }
            sql.append(" WHERE ").append(StringUtils.join(conditions, " AND "));
        }
        if (criteria != null && !criteria.getOrderByFields().isEmpty()) {
            List<String> orders = new ArrayList<>();
            for (ColumnOrder order : criteria.getOrderByFields()) {
                orders.add(column(table, order.getColumnName()) + (order.isAscending() ? " ASC" : " DESC"));
            }
            sql.append(" ORDER BY ").append(StringUtils.join(orders, ", "));
        }
        // No skip means 0 and no top means -1, which query treats as no limit.
        long skip = criteria == null || criteria.getSkip() == null ? 0L : criteria.getSkip();
        long top = criteria == null || criteria.getTop() == null ? -1L : criteria.getTop();
        EntityList result = query(table, sql.toString(), parameters, skip, top);
        TreeNode<String> expand = criteria == null ? null : criteria.getExpandTree();
        if (expand != null && !expand.getChildren().isEmpty()) {
            // Each returned entity gets its own child queries, so N rows with one expanded
            // relationship issue N more statements.
            for (Entity entity : result.getEntities()) {
                expand(table, entity, expand);
            }
        }
        return result;
    }

    private void expand(AnnotatedTable table, Entity parent, TreeNode<String> node) throws DataAdapterException {
        for (TreeNode<String> child : node.getChildren()) {
            TableRelationships relationship = relationship(table, child.getData());
            if (relationship == null) {
                // Unlike read's column selection, an unknown relationship name here fails the
                // request.
                throw new DataAdapterException("Cannot expand " + child.getData() + ": no such relationship of "
                        + table.getName(), null, 400, 0);
            }
            EntityList children = readChildren(parent, relationship);
            // Children are stored under the relationship's name, or the target table's name when
            // it has none.
            parent.setRelatedEntities(relationshipName(relationship), children);
            for (Entity entity : children.getEntities()) {
                // The child tree node drives the next level against the target table, so nested
                // expand paths are followed to any depth.
                expand(relationship.getTargetTable(), entity, child);
            }
        }
    }

    private EntityList readChildren(Entity parent, TableRelationships relationship) throws DataAdapterException {
        AnnotatedTable target = relationship.getTargetTable();
        List<Object> parameters = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        for (RelationshipKeys keys : relationship.getRelationshipKeys()) {
            // Each target column must equal the parent's value of the paired source column; a null
            // parent value binds SQL NULL, and "= NULL" matches no row, so that parent gets no
            // children.
            conditions.add(column(target, keys.getTargetColumn().getName()) + " = ?");
            parameters.add(parent.getFieldValue(keys.getSourceColumn().getName()));
        }
        String sql = "SELECT * FROM " + tableName(target)
                + (conditions.isEmpty() ? "" : " WHERE " + StringUtils.join(conditions, " AND "));
        // Child reads are never paged.
        return query(target, sql, parameters, 0L, -1L);
    }

    private EntityList query(AnnotatedTable table, String sql, List<Object> parameters, long skip, long top)
            throws DataAdapterException {
        EntityList result = new EntityList();
        fireBefore(sql, parameters);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, table, parameters);
            // The driver may stop at skip + top rows, since later rows are never used; e.g. skip
            // 20 and top 10 fetch at most 30 rows and the loop drops the first 20. A sum beyond
            // the int range leaves the driver unlimited.
            if (top >= 0 && skip + top <= Integer.MAX_VALUE) {
                statement.setMaxRows((int) (skip + top));
            }
            try (ResultSet rows = statement.executeQuery()) {
                ResultSetMetaData meta = rows.getMetaData();
                long index = 0;
                while (rows.next()) {
                    if (index++ < skip) {
                        continue;
                    }
                    // With top 0 the loop keeps nothing, even when skip is also 0 and
                    // setMaxRows(0) put no limit on the driver.
                    if (top >= 0 && result.size() >= top) {
                        break;
                    }
                    Entity entity = new Entity(table.getName());
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String label = meta.getColumnLabel(i);
                        // When the metadata knows the label, the field takes the metadata's name
                        // for the column; otherwise the driver's label is kept.
                        ColumnMetadata column = table.getColumn(label);
                        entity.setFieldValue(column != null ? column.getName() : label, readValue(rows, i));
                    }
                    result.addEntity(entity);
                }
            }
        } catch (SQLException e) {
            throw failure("Read from " + table.getName(), e);
        }
        fireAfter(sql, result.size());
        return result;
    }

    // ---- write -----------------------------------------------------------------------------

    /**
     * Inserts the entity (the fields it carries that the table may be given on create), fills in
     * generated keys, then inserts its related entities with the relationship keys copied from it.
     */
    public Entity create(AnnotatedTable table, Entity entity) throws DataAdapterException {
        List<String> columns = new ArrayList<>();
        List<Object> parameters = new ArrayList<>();
        List<ColumnMetadata> types = new ArrayList<>();
        for (ColumnMetadata column : table.getColumnMetadata()) {
            Object value = entity.getFieldValue(column.getName());
            if (column.isLastModified() && value == null) {
                value = new Timestamp(System.currentTimeMillis());
            } else if (!entity.hasField(column.getName()) || column.isCalculated()
                    || (column.isAutoGenerated() && value == null)) {
                continue;
            }
            columns.add(quoteName(column.getName()));
            parameters.add(value);
            // columns, parameters and types grow together, so the i-th value is bound with the
            // i-th column's type.
            types.add(column);
        }
        if (columns.isEmpty()) {
            throw new DataAdapterException("Nothing to create in " + table.getName(), null, 400, 0);
        }
        String sql = "INSERT INTO " + tableName(table) + " (" + StringUtils.join(columns, ", ") + ") VALUES ("
                + StringUtils.repeat("?", ", ", columns.size()) + ")";
        List<ColumnMetadata> generated = new ArrayList<>();
        for (ColumnMetadata column : table.getColumnMetadata()) {
            if (column.isAutoGenerated() && entity.getFieldValue(column.getName()) == null) {
                generated.add(column);
            }
        }
        fireBefore(sql, parameters);
        int count;
        try (PreparedStatement statement = generated.isEmpty() ? connection.prepareStatement(sql)
                : connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, types, parameters);
            count = statement.executeUpdate();
            if (!generated.isEmpty()) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (keys.next()) {
                        int available = keys.getMetaData().getColumnCount();
                        // Keys are matched by position: the i-th returned column fills the i-th
                        // generated column, stopping at the shorter of the two, so with generated
                        // columns id and seq and one returned key only id is set.
                        for (int i = 0; i < generated.size() && i < available; i++) {
                            entity.setFieldValue(generated.get(i).getName(), readValue(keys, i + 1));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw failure("Create in " + table.getName(), e);
        }
        fireAfter(sql, count);
        // Runs after the parent's generated keys are filled in, so a generated id is copied into
        // each child's relationship columns before the child is inserted; unknown relationships
        // and null lists are skipped.
        for (Map.Entry<String, EntityList> related : entity.getRelatedEntityMap().entrySet()) {
            TableRelationships relationship = relationship(table, related.getKey());
            if (relationship == null || related.getValue() == null) {
                continue;
            }
            for (Entity child : related.getValue().getEntities()) {
                for (RelationshipKeys keys : relationship.getRelationshipKeys()) {
                    child.setFieldValue(keys.getTargetColumn().getName(),
                            entity.getFieldValue(keys.getSourceColumn().getName()));
                }
                // Recursive, so a child's own related entities are inserted as well.
                create(relationship.getTargetTable(), child);
            }
        }
        return entity;
    }

    /**
     * Updates the row with the entity's key. With partial, only the fields the entity carries are
     * set; otherwise every updatable column is, missing fields becoming null.
     *
     * @return the entity, or null when no row has its key
     */
    public Entity update(AnnotatedTable table, Entity entity, boolean partial) throws DataAdapterException {
        List<String> assignments = new ArrayList<>();
        List<Object> parameters = new ArrayList<>();
        List<ColumnMetadata> types = new ArrayList<>();
        for (ColumnMetadata column : table.getColumnMetadata()) {
            if (column.isPrimary() || column.isCalculated() || column.isAutoGenerated()) {
                continue;
            }
            Object value = entity.getFieldValue(column.getName());
            // A last-modified column left null is set to the current time even when it is not
            // updatable or, with partial, not carried.
            if (column.isLastModified() && value == null) {
                value = new Timestamp(System.currentTimeMillis());
            } else if (!column.isUpdatable() || (partial && !entity.hasField(column.getName()))) {
                continue;
            }
            assignments.add(quoteName(column.getName()) + " = ?");
            parameters.add(value);
            types.add(column);
        }
        if (assignments.isEmpty()) {
            throw new DataAdapterException("Nothing to update in " + table.getName(), null, 400, 0);
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName(table)).append(" SET ")
                .append(StringUtils.join(assignments, ", "));
        // The key values are appended after the SET values, matching the placeholder order; a
        // missing key field gives a 400 error.
        appendKeyCondition(table, entity.getFields(), sql, parameters, types);
        int count = execute(table, sql.toString(), types, parameters);
        // An update count of 0 means no row had the key.
        return count == 0 ? null : entity;
    }

    /**
     * Deletes the row with the given key (and first, for relationships with cascade delete, its
     * related rows). A table with a soft delete column only gets its flag set.
     *
     * @return the deleted row's key fields as an entity, or null when no row has the key
     */
    public Entity delete(AnnotatedTable table, Map<String, Object> key) throws DataAdapterException {
        ColumnMetadata softDelete = null;
        ColumnMetadata lastModified = null;
        // If several columns are marked soft delete the last one wins; a column marked both ways
        // serves only as the soft delete flag.
        for (ColumnMetadata column : table.getColumnMetadata()) {
            if (column.isSoftDelete()) {
                softDelete = column;
            } else if (column.isLastModified()) {
                lastModified = column;
            }
        }
        List<Object> parameters = new ArrayList<>();
        List<ColumnMetadata> types = new ArrayList<>();
        StringBuilder sql;
        if (softDelete != null) {
            sql = new StringBuilder("UPDATE ").append(tableName(table)).append(" SET ")
                    .append(quoteName(softDelete.getName())).append(" = ?");
            // Soft delete sets the flag to true and stamps the last-modified column, leaving
            // related rows untouched.
            parameters.add(Boolean.TRUE);
            types.add(softDelete);
            if (lastModified != null) {
                sql.append(", ").append(quoteName(lastModified.getName())).append(" = ?");
                parameters.add(new Timestamp(System.currentTimeMillis()));
                types.add(lastModified);
            }
        } else {
            Map<String, Object> parentRow = null;
            for (TableRelationships relationship : table.getRelatedTableList()) {
                if (relationship.isCascadeDelete()) {
                    // The row is read once, and only when some relationship cascades, because a
                    // relationship's source columns need not be part of the key; children are
                    // deleted before the parent row.
                    if (parentRow == null) {
                        parentRow = readRow(table, key);
                    }
                    // Each cascading relationship removes its child rows with one DELETE; the
                    // children's own relationships are not visited here.
                    deleteChildren(relationship, parentRow);
                }
            }
            sql = new StringBuilder("DELETE FROM ").append(tableName(table));
        }
        appendKeyCondition(table, key, sql, parameters, types);
        int count = execute(table, sql.toString(), types, parameters);
        if (count == 0) {
            return null;
        }
        // The returned entity holds the key as given, not the stored row.
        Entity deleted = new Entity(table.getName());
        for (Map.Entry<String, Object> entry : key.entrySet()) {
            deleted.setFieldValue(entry.getKey(), entry.getValue());
        }
        return deleted;
    }

    private void deleteChildren(TableRelationships relationship, Map<String, Object> parentKey)
            throws DataAdapterException {
        if (relationship.getRelationshipKeys().isEmpty()) {
            return;
        }
        AnnotatedTable target = relationship.getTargetTable();
        List<Object> parameters = new ArrayList<>();
        List<ColumnMetadata> types = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        for (RelationshipKeys keys : relationship.getRelationshipKeys()) {
            Object value = valueIgnoringCase(parentKey, keys.getSourceColumn().getName());
            // A condition on only some of the key pairs would match more rows than this parent's,
            // so a missing value skips the whole relationship.
            if (value == null) {
                LOGGER.debug("Cascade delete of {} skipped: the key lacks {}", target.getName(),
                        keys.getSourceColumn().getName());
                return;
            }
            conditions.add(column(target, keys.getTargetColumn().getName()) + " = ?");
            parameters.add(value);
            // The target column may be unknown to the metadata, in which case its value is bound
            // as it is.
            types.add(target.getColumn(keys.getTargetColumn().getName()));
        }
        execute(target, "DELETE FROM " + tableName(target) + " WHERE " + StringUtils.join(conditions, " AND "), types,
                parameters);
    }

    /** The stored fields of the row with the given key, or the key itself when no row has it. */
    private Map<String, Object> readRow(AnnotatedTable table, Map<String, Object> key) throws DataAdapterException {
        List<Object> parameters = new ArrayList<>();
        List<ColumnMetadata> types = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName(table));
        appendKeyCondition(table, key, sql, parameters, types);
        // Converted here because query binds its parameters without column types.
        for (int i = 0; i < parameters.size(); i++) {
            parameters.set(i, convert(types.get(i), parameters.get(i)));
        }
        // Limited to one row; the loop returns the first one.
        for (Entity row : query(table, sql.toString(), parameters, 0L, 1L).getEntities()) {
            return row.getFields();
        }
        // Without a stored row, only relationships whose source columns are in the key can find
        // their values.
        return key;
    }

    /** The content of a binary column of the row with the given key, or null. */
    public byte[] readBinary(AnnotatedTable table, String columnName, Map<String, Object> key)
            throws DataAdapterException {
        List<Object> parameters = new ArrayList<>();
        List<ColumnMetadata> types = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(column(table, columnName)).append(" FROM ")
                .append(tableName(table));
        appendKeyCondition(table, key, sql, parameters, types);
        fireBefore(sql.toString(), parameters);
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            bind(statement, types, parameters);
            try (ResultSet rows = statement.executeQuery()) {
                // This 404 error passes the catch below, which only wraps SQL and IO failures.
                if (!rows.next()) {
                    throw new DataAdapterException("No " + table.getName() + " with key " + key, null, 404, 0);
                }
                Object value = rows.getObject(1);
                fireAfter(sql.toString(), 1);
                // Returns raw bytes, unlike read, which hands binary columns out as Base64 text; a
                // SQL NULL gives null.
                return toBytes(value);
            }
        } catch (SQLException | IOException e) {
            throw failure("Read binary from " + table.getName(), e);
        }
    }

    /** Sets a binary column of the row with the given key (null clears it); false when no row has the key. */
    public boolean writeBinary(AnnotatedTable table, String columnName, Map<String, Object> key, byte[] content)
            throws DataAdapterException {
        List<Object> parameters = new ArrayList<>();
        List<ColumnMetadata> types = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName(table)).append(" SET ")
                .append(column(table, columnName)).append(" = ?");
        // The content is the first parameter, ahead of the key values appendKeyCondition adds;
        // binding converts it to the column type, and byte arrays pass through unchanged.
        parameters.add(content);
        ColumnMetadata binaryColumn = table.getColumn(columnName);
        types.add(binaryColumn);
        appendKeyCondition(table, key, sql, parameters, types);
        return execute(table, sql.toString(), types, parameters) > 0;
    }

    // ---- helpers ---------------------------------------------------------------------------

    private void appendKeyCondition(AnnotatedTable table, Map<String, Object> values, StringBuilder sql,
            List<Object> parameters, List<ColumnMetadata> types) throws DataAdapterException {
        List<ColumnMetadata> keyColumns = table.getPrimaryKeyColumns();
        List<String> conditions = new ArrayList<>();
        if (keyColumns.isEmpty()) {
            // no key declared: use every given value that names a known column
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                ColumnMetadata column = table.getColumn(entry.getKey());
                if (column != null) {
                    conditions.add(quoteName(column.getName()) + " = ?");
                    parameters.add(entry.getValue());
                    types.add(column);
                }
            }
        } else {
            for (ColumnMetadata key : keyColumns) {
                // Key fields are looked up by exact name first and then ignoring case, and a key
                // mapped to null counts as missing.
                Object value = valueIgnoringCase(values, key.getName());
                if (value == null) {
                    throw new DataAdapterException("The key field " + key.getName() + " of " + table.getName()
                            + " is missing", null, 400, 0);
                }
                conditions.add(quoteName(key.getName()) + " = ?");
                parameters.add(value);
                types.add(key);
            }
        }
        // Reached when the table declares no key and none of the given fields names a known
        // column.
        if (conditions.isEmpty()) {
            throw new DataAdapterException("No key given for " + table.getName(), null, 400, 0);
        }
        // Appended last so these placeholders follow any already in the statement, such as SET
        // values.
        sql.append(" WHERE ").append(StringUtils.join(conditions, " AND "));
    }

    private static Object valueIgnoringCase(Map<String, Object> values, String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // When several keys differ only in case, the first in the map's iteration order wins.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private int execute(AnnotatedTable table, String sql, List<ColumnMetadata> types, List<Object> parameters)
            throws DataAdapterException {
        fireBefore(sql, parameters);
        int count;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The listener saw the parameters before this conversion.
            bind(statement, types, parameters);
            count = statement.executeUpdate();
        } catch (SQLException e) {
            throw failure("Write to " + table.getName(), e);
        }
        fireAfter(sql, count);
        return count;
    }

    private String condition(AnnotatedTable table, IFilter filter, List<Object> parameters)
            throws DataAdapterException {
        if (filter instanceof CompositeFilter) {
            CompositeFilter composite = (CompositeFilter) filter;
            List<String> parts = new ArrayList<>();
            for (IFilter child : composite.getFilters()) {
                parts.add(condition(table, child, parameters));
            }
            // The composite's operator is written by its enum name, and the parentheses keep
            // nested groups apart.
            return "(" + StringUtils.join(parts, " " + composite.getOperator().name() + " ") + ")";
        }
        Filter single = (Filter) filter;
        // With a filter function the operand is the function call over the column, e.g.
        // LOWER("name").
        String operand = single.getFilterOperator() != null ? function(table, single.getFilterOperator())
                : column(table, single.getFilterKey());
        String value = single.getFilterValue();
        switch (single.getFilterType()) {
            case EQUAL:
                // Comparing with null uses IS NULL or IS NOT NULL and binds nothing, since "=
                // NULL" matches no row.
                if (value == null) {
                    return operand + " IS NULL";
                }
                break;
            case NOT_EQUAL:
                if (value == null) {
                    return operand + " IS NOT NULL";
                }
                break;
            case CONTAINS:
                // LIKE wildcards in the value are escaped with '!', so "50%_off" becomes the
                // parameter "%50!%!_off%" and matches only literally; a null value becomes the
                // empty string.
                parameters.add("%" + escapeLike(value) + "%");
                return operand + " LIKE ? ESCAPE '!'";
            case STARTS_WITH:
                parameters.add(escapeLike(value) + "%");
                return operand + " LIKE ? ESCAPE '!'";
            case ENDS_WITH:
                parameters.add("%" + escapeLike(value));
                return operand + " LIKE ? ESCAPE '!'";
            default:
                break;
        }
        ColumnMetadata column = table.getColumn(single.getFilterKey());
        // The value is converted to the column's type only for a bare column; with a function
        // applied it stays text.
        parameters.add(single.getFilterOperator() == null && column != null ? convert(column, value) : value);
        return operand + " " + sqlOperator(single.getFilterType()) + " ?";
    }

    private String function(AnnotatedTable table, FilterOperation operation) throws DataAdapterException {
        // Nested operations wrap from the inside out, so trim inside tolower gives
        // LOWER(TRIM("name")).
        String inner = operation.getFilterOperation() != null ? function(table, operation.getFilterOperation())
                : column(table, operation.getFilterKey());
        switch (operation.getOperationName()) {
            case "tolower":
                return "LOWER(" + inner + ")";
            case "toupper":
                return "UPPER(" + inner + ")";
            case "trim":
                return "TRIM(" + inner + ")";
            default:
                throw new DataAdapterException("Unsupported filter function " + operation.getOperationName(), null,
                        400, 0);
        }
    }

    private static String sqlOperator(Filter.FilterType type) {
        switch (type) {
            case NOT_EQUAL:
                return "<>";
            case GREATER_THAN:
                return ">";
            case GREATER_THAN_EQUAL:
                return ">=";
            case LESS_THAN:
                return "<";
            case LESS_THAN_EQUAL:
                return "<=";
            default:
                // EQUAL and any type not listed above compare with "=".
                return "=";
        }
    }

    private static String escapeLike(String value) {
        // The escape character is doubled first; doing it later would double the '!' that the
        // other replacements add.
        return value == null ? "" : value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    private TableRelationships relationship(AnnotatedTable table, String name) {
        for (TableRelationships relationship : table.getRelatedTableList()) {
            // A relationship matches by its own name or its target table's name, and the first
            // match in list order wins.
            if (name != null && (name.equals(relationship.getRelationshipName())
                    || name.equals(relationship.getTargetTable().getName()))) {
                return relationship;
            }
        }
        return null;
    }

    private static String relationshipName(TableRelationships relationship) {
        return relationship.getRelationshipName() != null ? relationship.getRelationshipName()
                : relationship.getTargetTable().getName();
    }

    /** The quoted column for a field name; a name the table does not know is refused. */
    private String column(AnnotatedTable table, String field) throws DataAdapterException {
        ColumnMetadata column = table.getColumn(field);
        if (column != null) {
            return quoteName(column.getName());
        }
        // Only a table with no column metadata at all accepts a field outside the metadata, and
        // only as a plain identifier.
        if (table.getColumnMetadata().isEmpty() && field != null && IDENTIFIER.matcher(field).matches()) {
            return quoteName(field);
        }
        throw new DataAdapterException("Unknown field " + field + " of " + table.getName(), null, 400, 0);
    }

    private String tableName(AnnotatedTable table) throws DataAdapterException {
        if (table.getName() == null) {
            throw new DataAdapterException("The table metadata has no table name", null, 500, 0);
        }
        // The schema and the table are quoted separately and joined with a dot.
        return StringUtils.isBlank(table.getSchemaName()) ? quoteName(table.getName())
                : quoteName(table.getSchemaName()) + "." + quoteName(table.getName());
    }

    private String quoteName(String name) {
        if (quote.isEmpty()) {
            return name;
        }
        // An embedded quote is doubled, so with quote " the name a"b becomes "a""b".
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /** Binds values that are already of the right Java type (e.g. converted filter values). */
    private void bind(PreparedStatement statement, AnnotatedTable table, List<Object> parameters)
            throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            // Values are bound unconverted, and null as Types.NULL.
            setParameter(statement, i + 1, null, parameters.get(i));
        }
    }

    private void bind(PreparedStatement statement, List<ColumnMetadata> types, List<Object> parameters)
            throws SQLException, DataAdapterException {
        for (int i = 0; i < parameters.size(); i++) {
            // Values beyond the types list, or with a null type, are bound unconverted.
            ColumnMetadata column = i < types.size() ? types.get(i) : null;
            setParameter(statement, i + 1, column, column == null ? parameters.get(i) : convert(column, parameters.get(i)));
        }
    }

    private static void setParameter(PreparedStatement statement, int index, ColumnMetadata column, Object value)
            throws SQLException {
        if (value == null) {
            // A null is bound with the column's JDBC type when one is known, otherwise as
            // Types.NULL.
            statement.setNull(index, column == null ? Types.NULL : column.getJdbcType());
        } else if (value instanceof byte[]) {
            statement.setBytes(index, (byte[]) value);
        } else if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            statement.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        } else {
            statement.setObject(index, value);
        }
    }

    /** Converts a value (often text from the request) to the Java type of the column. */
    static Object convert(ColumnMetadata column, Object value) throws DataAdapterException {
        if (value == null || column == null || column.getFieldType() == null) {
            return value;
        }
        // Only strings are parsed, after trimming, so " 42 " for an INTEGER column becomes 42;
        // other values mostly pass through.
        String text = value instanceof String ? ((String) value).trim() : null;
        try {
            switch (column.getFieldType()) {
                case INTEGER:
                    return text != null ? Integer.valueOf(text) : value;
                case LONG:
                    return text != null ? Long.valueOf(text) : value;
                case DOUBLE:
                    return text != null ? Double.valueOf(text) : value;
                case DECIMAL:
                    return text != null ? new BigDecimal(text) : value;
                case BOOLEAN:
                    if (text != null) {
                        // Text "1" or "true" in any case is true and any other text false; a
                        // number is true when its int value is non-zero.
                        return "1".equals(text) || "true".equalsIgnoreCase(text);
                    }
                    return value instanceof Number ? ((Number) value).intValue() != 0 : value;
                case DATE:
                case DATETIME:
                    return text != null ? parseTimestamp(text) : value;
                case BINARY:
                    // Binary columns take Base64 text, the same form read returns.
                    return text != null ? Base64.getDecoder().decode(text) : value;
                default:
                    // For other types, a non-string value bound to a VARCHAR column is turned into
                    // its string form.
                    return value instanceof String || column.getJdbcType() != Types.VARCHAR ? value : value.toString();
            }
        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw new DataAdapterException("Invalid value for " + column.getName() + ": " + value, e, 400, 0);
        }
    }

    private static Timestamp parseTimestamp(String text) {
        // Nine or more digits, optionally negative, are read as epoch milliseconds; shorter digit
        // strings go on to the date parsers and fail there.
        if (text.matches("-?\\d{9,}")) {
            return new Timestamp(Long.parseLong(text));
        }
        try {
            // Tried in turn: an ISO date-time with offset, an instant, a ten-character date at the
            // start of its day, and last a local date-time that may use a space between date and
            // time.
            return Timestamp.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Timestamp.from(Instant.parse(text));
            } catch (DateTimeParseException e2) {
                if (text.length() == 10) {
                    return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
                }
                return Timestamp.valueOf(LocalDateTime.parse(text.replace(' ', 'T')));
            }
        }
    }

    private static Object readValue(ResultSet rows, int index) throws SQLException {
        Object value = rows.getObject(index);
        try {
            // Binary values become Base64 text and character large objects a String, so entities
            // hold only plain values.
            if (value instanceof Blob || value instanceof byte[]) {
                return Base64.getEncoder().encodeToString(toBytes(value));
            }
            if (value instanceof Clob) {
                Clob clob = (Clob) value;
                // Clob positions start at 1, so this reads the whole content.
                return clob.getSubString(1, (int) clob.length());
            }
        } catch (IOException e) {
            // Stream failures are wrapped so callers handle only SQLException.
            throw new SQLException("Cannot read column " + index, e);
        }
        return value;
    }

    private static byte[] toBytes(Object value) throws SQLException, IOException {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof Blob) {
            try (InputStream in = ((Blob) value).getBinaryStream()) {
                return IOUtils.toByteArray(in);
            }
        }
        if (value instanceof InputStream) {
            return IOUtils.toByteArray((InputStream) value);
        }
        // Any other value is taken as its UTF-8 text.
        return IOUtils.toByteArray(new ByteArrayInputStream(value.toString().getBytes("UTF-8")));
    }

    private void fireBefore(String sql, List<Object> parameters) {
        // Only the SQL and the parameter count are logged, not the values.
        LOGGER.debug("Executing {} with {} parameters", sql, parameters.size());
        if (listener != null) {
            listener.beforeExecute(sql, parameters);
        }
    }

    private void fireAfter(String sql, int rowCount) {
        if (listener != null) {
            listener.afterExecute(sql, rowCount);
        }
    }

    /**
     * Logs the failure and returns the exception for the caller to throw, as a 500 error carrying
     * the driver's message.
     */
    private static DataAdapterException failure(String what, Exception e) {
        LOGGER.error("{} failed", what, e);
        return new DataAdapterException(what + " failed: " + e.getMessage(), e, 500, 0);
    }
}

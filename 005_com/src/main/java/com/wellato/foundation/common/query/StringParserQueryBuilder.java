/*
 * Builds data-access query objects for a REST layer. Select, update, delete and insert requests go
 * straight to the URI parser from UriParserFactory, while the association and deleted-records
 * paths do their own parsing here. The association methods read record ids and table names from
 * JAX-RS path segments, check them, and find the junction table through relationship metadata from
 * LocalMetadataDaoFactory; they return results partly through arrays and lists the caller passes
 * in. The deleted-records query selects only id from one table and turns the $filter, $skip and
 * $limit query parameters into timestamp criteria, an offset and a limit. Bad input is logged and
 * raised as a DataAccessException carrying the service id from the logging context.
 */
package com.wellato.foundation.common.query;

import com.wellato.foundation.common.dataaccess.dto.ChildRelationshipDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.wellato.foundation.common.dataaccess.dto.ColumnValueDto;
import com.wellato.foundation.common.dataaccess.dto.DeleteQueryDto;
import com.wellato.foundation.common.dataaccess.dto.InsertQueryDto;
import com.wellato.foundation.common.dataaccess.dto.MatchDto;
import com.wellato.foundation.common.dataaccess.dto.SelectQueryDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateQueryDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.dataaccess.exception.DataAccessExceptionCode;
import com.wellato.foundation.common.enums.Operators;
import com.wellato.foundation.common.factory.LocalMetadataDaoFactory;
import com.wellato.foundation.common.factory.UriParserFactory;
import com.wellato.foundation.common.model.SFLoggingContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

/**
 * Holds no instance fields; its only state is the static final logger and the two compiled
 * patterns.
 */
public class StringParserQueryBuilder implements IQueryBuilder {

    private static final Logger logger = Logger.getLogger(StringParserQueryBuilder.class);

    /**
     * Matches an optional dotted prefix, a name, and then either a parenthesised part or empty
     * parentheses. For example, Account(42) gives group 1 null, group 2 Account and group 3 42,
     * while ns.Account() gives group 1 ns, group 2 Account and group 4 (). Group 2 is read below
     * as the table name.
     */
    private static final Pattern INITIAL_SEGMENT_PATTERN = Pattern.compile("(?:([^.()]+)\\.)?([^.()]+)(?:\\((.+)\\)|(\\(\\)))?");
    /**
     * Matches an optional name followed by = and then a value. For example, id=5 gives group 1 id
     * and group 2 5, while a bare 5 gives group 1 null and group 2 5.
     */
    private static final Pattern NAMED_VALUE_PATTERN = Pattern.compile("(?:([^=]+)=)?([^=]+)");

    @Override
    public List<SelectQueryDto> createSelectQuery(Map<String, String[]> info, List<PathSegment> segments, SFLoggingContext sfLoggingContext)
            throws DataAccessException {
        // Each of the four create methods fetches the parser from the factory on every call and
        // passes every argument through unchanged.
        return UriParserFactory.getUriParser().parseUriToSelectQuery(info, segments, sfLoggingContext);
    }

    @Override
    public List<UpdateQueryDto> createUpdateQuery(String objServiceName, String tableName, UpdateDto updateDto, SFLoggingContext sfLoggingContext)
            throws DataAccessException {
        return UriParserFactory.getUriParser().parsePayloadToUpdateQuery(objServiceName, tableName, updateDto, sfLoggingContext);
    }

    @Override
    public List<DeleteQueryDto> createDeleteQuery(String objServiceName, Map info, String tableName, SFLoggingContext sfLoggingContext)
            throws DataAccessException {
        return UriParserFactory.getUriParser().parsePayloadToDeleteQuery(objServiceName, info, tableName, sfLoggingContext);
    }

    @Override
    public List<InsertQueryDto> createInsertQuery(String objServiceName, String tableName, ColumnValueDto[] colVal,
            SFLoggingContext sfLoggingContext) throws DataAccessException {
        return UriParserFactory.getUriParser().parsePayloadToInsertQuery(objServiceName, tableName, colVal, sfLoggingContext);
    }

    @Override
    public InsertQueryDto createInsertQueryForAssociation(String objServiceName, List<String> tables, int[] recordId, List<PathSegment> segments,
            ColumnValueDto[] columnValues, SFLoggingContext sfLoggingContext) throws DataAccessException {
        // The parsed list is read by position: index 0 is the parent record id, 1 the relationship
        // name and 2 the parent table name. Fewer than three entries is a bad request, and any
        // extra entries are ignored.
        List<String> inputParams = UriParserFactory.getUriParser().readPathSegment(segments, sfLoggingContext);
        if (inputParams.size() < 3) {

            // error message saying the given input is incorrect
            logger.error(
                    "Error occured in createInsertQueryForAssociation,Invalid input parameters sent to the service.");
            throw new DataAccessException(DataAccessExceptionCode.CD_BAD_REQUEST, DataAccessExceptionCode.MSG_BAD_REQUEST,
                    sfLoggingContext.getServiceId());
        }
        String parentId = inputParams.get(0);
        String relationshipName = inputParams.get(1);
        String parentTableName = inputParams.get(2);
        // finding whether the parent record id is integer or not
        int parentRecordId = 0;
        try {
            // A non-numeric id such as abc raises NumberFormatException, which is wrapped as it is
            // rather than mapped to the bad-request code.
            parentRecordId = Integer.parseInt(parentId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            logger.error("Error occured in createInsertQueryForAssociation,DataAccessException error in createInsertQueryForAssociation"
                    + e.getMessage(), e);
            throw new DataAccessException(e, sfLoggingContext.getServiceId());
        }
        // Zero counts as no id, but negative ids pass this check.
        if (parentRecordId == 0 || relationshipName == null || parentTableName == null) {
            logger.error(
                    "Error occured in createInsertQueryForAssociation,Invalid input parameters sent to the service.");
            throw new DataAccessException(DataAccessExceptionCode.CD_BAD_REQUEST, DataAccessExceptionCode.MSG_BAD_REQUEST,
                    sfLoggingContext.getServiceId());
        }
        // Results go back through the caller's arguments. recordId needs at least one slot, and
        // tables gets the parent table now and the junction table below, appended after whatever
        // it already holds.
        recordId[0] = parentRecordId;
        tables.add(parentTableName);

        ChildRelationshipDto relationship;
        relationship = LocalMetadataDaoFactory.getLocalMetadataDao().getRelationshipDetails(relationshipName, sfLoggingContext);
        // Only relationships backed by a junction table can be associated. A missing or empty
        // junction name is reported as an invalid relation field, not as a bad request, and by
        // then recordId and tables have already been written.
        if (relationship.getJunctionTableName() == null || relationship.getJunctionTableName().isEmpty()) {
            logger.error("Error occured in createInsertQueryForAssociation,Invalid input parameters sent to the service.");
            throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_ENTITY_RELATION_FIELD,
                    DataAccessExceptionCode.MSG_INVALID_ENTITY_RELATION_FIELD, sfLoggingContext.getServiceId());
        }

        tables.add(relationship.getJunctionTableName());
        String childTableName = null;
        // The child is whichever end of the relationship the parent table is not. For example,
        // with entity Contact and parent entity Account, a parent table of contact (case ignored)
        // gives child Account, and any other parent table gives child Contact.
        if (parentTableName.equalsIgnoreCase(relationship.getEntityName())) {
            childTableName = relationship.getParentEntity();
        } else {
            childTableName = relationship.getEntityName();
        }
        // The insert is built for the child table with the given column values, and only the first
        // query of the delegated result is returned; an empty result would throw
        // IndexOutOfBoundsException.
        return createInsertQuery(objServiceName, childTableName, columnValues, sfLoggingContext).get(0);
    }

    @Override
    public List<String> parseInputForAssociation(int[] recordId, List<PathSegment> segments, SFLoggingContext sfLoggingContext)
            throws DataAccessException {
        // Expects at least three segments: parent, relationship and child, as in
        // Account(1)/rel/Contact(2).
        if (segments == null || segments.size() < 3) {
            logger.error("Error occured in parseInputForAssociation,Invalid input parameters sent to the service.");
            throw new DataAccessException(DataAccessExceptionCode.CD_BAD_REQUEST, DataAccessExceptionCode.MSG_BAD_REQUEST,
                    sfLoggingContext.getServiceId());
        }

        // reading first record Id and its table name
        PathSegment seg = segments.remove(0);
        // The three leading segments are removed from the caller's list, so afterwards it holds
        // only what followed them.
        Matcher matcher = INITIAL_SEGMENT_PATTERN.matcher(seg.getPath());
        String parentId = UriParserFactory.getUriParser().getRecordId(matcher, sfLoggingContext);
        // Matcher.group throws IllegalStateException unless a match has already been attempted on
        // this matcher, so this read depends on getRecordId having done so.
        String parentTable = matcher.group(2);

        // reading relationship name
        seg = segments.remove(0);
        // The middle segment's path is used as it stands as the relationship name.
        String relationshipName = seg.getPath();

        // reading second record id and its table name
        seg = segments.remove(0);
        matcher = INITIAL_SEGMENT_PATTERN.matcher(seg.getPath());
        String childId = UriParserFactory.getUriParser().getRecordId(matcher, sfLoggingContext);
        String childTable = matcher.group(2);

        // finding whether the parent and child record ids are integers or not
        int parentRecordId = 0;
        int childRecordId = 0;
        try {
            parentRecordId = Integer.parseInt(parentId);
            // If either parse fails, the exception is wrapped and neither id reaches recordId.
            childRecordId = Integer.parseInt(childId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            logger.error("Error occured in parseInputForAssociation,DataAccessException error in parseInputForAssociation"
                    + e.getMessage(), e);
            throw new DataAccessException(e, sfLoggingContext.getServiceId());
        }
        // All six values are required: both ids non-zero, and the relationship, parent table and
        // child table names all non-null and non-empty.
        if (!(parentRecordId != 0 && childRecordId != 0 && relationshipName != null && !relationshipName.isEmpty()
                && parentTable != null && !parentTable.isEmpty() && childTable != null && !childTable.isEmpty())) {
            logger.error("Error occured in parseInputForAssociation,Invalid input parameters sent to the service.");
            throw new DataAccessException(DataAccessExceptionCode.CD_BAD_REQUEST, DataAccessExceptionCode.MSG_BAD_REQUEST,
                    sfLoggingContext.getServiceId());

        }

        // recordId needs at least two slots. They are written before the relationship lookup, so
        // they stay set even if that lookup fails.
        recordId[0] = parentRecordId;
        recordId[1] = childRecordId;

        ChildRelationshipDto relationship;
        relationship = LocalMetadataDaoFactory.getLocalMetadataDao().getRelationshipDetails(relationshipName, sfLoggingContext);
        if (relationship.getJunctionTableName() == null || relationship.getJunctionTableName().isEmpty()) {
            logger.error("Error occured in parseInputForAssociation,Invalid input parameters sent to the service.");
            throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_ENTITY_RELATION_FIELD,
                    DataAccessExceptionCode.MSG_INVALID_ENTITY_RELATION_FIELD, sfLoggingContext.getServiceId());
        }

        // The returned list is always in the order parent table, child table, junction table.
        List<String> tables = new ArrayList<String>();
        tables.add(parentTable);
        tables.add(childTable);
        tables.add(relationship.getJunctionTableName());
        return tables;
    }

    /**
     * Adds paging and date-range criteria for the deleted-records query, and records the accepted
     * parameters as text in oDataQuery. If there are no query parameters, the query is left
     * unchanged.
     */
    private void constructCriteriaForDeletedRecords(UriInfo uriInfo, SelectQueryDto selectQuery, String tableName,
            SFLoggingContext sfLoggingContext) throws DataAccessException {

        if (uriInfo.getQueryParameters() != null) {
            // Starting from an empty string lets the concat calls below run without null checks,
            // and the isEmpty tests decide whether a & separator is needed.
            if (selectQuery.getoDataQuery() == null) {
                selectQuery.setoDataQuery("");
            }

            String filters = uriInfo.getQueryParameters().getFirst("$filter");
            if (filters != null) {
                if (!selectQuery.getoDataQuery().isEmpty()) {
                    selectQuery.setoDataQuery(selectQuery.getoDataQuery().concat("&"));
                }
                // The raw filter is written into oDataQuery with its $ prefix before it is
                // checked.
                selectQuery.setoDataQuery(selectQuery.getoDataQuery().concat("$filter").concat("=").concat(filters));
                // The filter must split into exactly two comma-separated values, start and end.
                // For example, a,b gives [a, b], while a,b,c or a single value is rejected.
                // String.split drops trailing empty strings, so a, also fails.
                String[] dates = filters.split(",");
                if (dates.length != 2) {
                    // error message saying the given input is incorrect
                    logger.error("Error occured in constructCriteriaForDeletedRecords,Invalid filter criteria passed to the request");
                    throw new DataAccessException(DataAccessExceptionCode.CD_ERROR_INVALID_DEL_INPUT,
                            DataAccessExceptionCode.MSG_ERROR_INVALID_DEL_INPUT, sfLoggingContext.getServiceId());
                }

                // Both matches share this one column object: a timestamp column named date on the
                // queried table.
                ColumnDto criteriaColumn = new ColumnDto();
                criteriaColumn.setName("date");
                criteriaColumn.setSourceFieldName(criteriaColumn.getName());
                criteriaColumn.setTable(tableName);
                criteriaColumn.setDatatype("timestamp");

                MatchDto startDateMatch = new MatchDto();
                startDateMatch.setColumn(criteriaColumn);
                // Together, the two matches bound date inclusively at both ends.
                startDateMatch.setMatchType(Operators.GREATHERTHANEQUALS.getName());
                startDateMatch.setValue(dates[0]);

                MatchDto endDateMatch = new MatchDto();
                endDateMatch.setColumn(criteriaColumn);
                endDateMatch.setMatchType(Operators.LESSTHANEQUALS.getName());
                endDateMatch.setValue(dates[1]);

                // Appends to the existing criteria list, so getCriterias must return a non-null,
                // modifiable list.
                selectQuery.getCriterias().add(startDateMatch);
                selectQuery.getCriterias().add(endDateMatch);
            }
            try {
                String skipString = uriInfo.getQueryParameters().getFirst("$skip");
                if (skipString != null && !skipString.isEmpty()) {
                    if (!selectQuery.getoDataQuery().isEmpty()) {
                        selectQuery.setoDataQuery(selectQuery.getoDataQuery().concat("&"));
                    }
                    // Unlike the filter, skip and limit are written without the $ prefix. For
                    // example, $filter=a,b&$skip=10&$limit=0 gives oDataQuery
                    // $filter=a,b&skip=10&limit=0, offset 10 and no limit set.
                    selectQuery.setoDataQuery(selectQuery.getoDataQuery().concat("skip").concat("=").concat(skipString));
                    int skip = Integer.valueOf(skipString);
                    // A zero skip leaves the query's offset as it was.
                    if (skip != 0) {
                        selectQuery.setOffset(skip);
                    }
                }
                String limitString = uriInfo.getQueryParameters().getFirst("$limit");
                if (limitString != null && !limitString.isEmpty()) {
                    if (!selectQuery.getoDataQuery().isEmpty()) {
                        selectQuery.setoDataQuery(selectQuery.getoDataQuery().concat("&"));
                    }
                    selectQuery.setoDataQuery(selectQuery.getoDataQuery().concat("limit").concat("=").concat(limitString));
                    int limit = Integer.valueOf(limitString);
                    // Likewise, a zero limit leaves the query's limit as it was.
                    if (limit != 0) {
                        selectQuery.setLimit(limit);

                    }
                }
            }
            catch (NumberFormatException ex) {
                // A non-integer $skip or $limit, such as 10x, lands here after its text has
                // already been added to oDataQuery.
                logger.error("Error occured in constructCriteriaForDeletedRecords,Invalid value passed to the skip property in deletedrecords service. expected value is Integer");
                throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_INPUT_ARGUMENTS, DataAccessExceptionCode.MSG_INVALID_INPUT_ARGUMENTS,
                        sfLoggingContext.getServiceId());
            }
        }
    }

    @Override
    public SelectQueryDto createQueryForDeletedRecords(UriInfo uriInfo, String tableName, SFLoggingContext sfLoggingContext)
            throws DataAccessException {

        // The query reads a single column, id, from the one named table, and each source name
        // matches its given name.
        SelectQueryDto selectQuery = new SelectQueryDto();
        TableDto baseTable = new TableDto();
        baseTable.setName(tableName);
        baseTable.setSourceEntityName(baseTable.getName());

        List<TableDto> tables = new ArrayList<TableDto>();
        tables.add(baseTable);
        selectQuery.setTables(tables);

        ColumnDto column = new ColumnDto();
        column.setName("id");
        column.setSourceFieldName(column.getName());
        column.setTable(tableName);

        List<ColumnDto> columns = new ArrayList<ColumnDto>();
        columns.add(column);
        selectQuery.setColumns(columns);

        // Criteria, paging and oDataQuery are all set on the query object built above.
        constructCriteriaForDeletedRecords(uriInfo, selectQuery, tableName, sfLoggingContext);
        return selectQuery;

    }

    /**
     * Checks a data filter expression for errors only. parseFilter runs against a throwaway
     * SelectQueryDto and list, so any criteria it builds are discarded, and only a thrown
     * DataAccessException reaches the caller. Null or empty filters are accepted without parsing.
     */
    public void validateDataFilter(TableDto table, String dataFilter, SFLoggingContext sfLoggingContext) throws DataAccessException {
        if (dataFilter == null)
            return;
        if (dataFilter.equals(""))
            return;
        Map<String, TableDto> cachedTables = new HashMap<String, TableDto>();
        // The only table parseFilter is given to resolve is this one, keyed by its lower-cased
        // name, so table and its name must be non-null.
        cachedTables.put(table.getName().toLowerCase(), table);
        int dataProviderId = 1;

        UriParserFactory.getUriParser().parseFilter(new SelectQueryDto(), new ArrayList<>(), table.getName(), dataFilter, cachedTables,
                sfLoggingContext);

    }
}

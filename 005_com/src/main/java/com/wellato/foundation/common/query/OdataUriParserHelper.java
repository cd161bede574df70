/*
 * Translates REST path segments, OData-style query parameters and JSON column-value payloads into
 * select, insert, update and delete query DTOs. Table and column names are checked against
 * metadata loaded through the local metadata DAO. Each public builder keeps a per-call map from
 * lower-cased table name to metadata TableDto. The select, order, group and filter helpers resolve
 * columns through that map, loading a related table on first use when a name is qualified as
 * "Table.column". Filters go through parseFilter: AfnUtil rewrites the string, Olingo's UriParser
 * parses it, and UriExpressionVisitor turns the expression tree into a CriteriaDto. The select,
 * insert, update and delete builders finish by requiring an app id and an operation-specific
 * service id in the table metadata, and they report failures as DataAccessException.
 */
package com.wellato.foundation.common.query;

import com.wellato.foundation.common.dataaccess.dto.AndDto;
import com.wellato.foundation.common.dataaccess.dto.BetweenDto;
import com.wellato.foundation.common.dataaccess.dto.ChildRelationshipDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.wellato.foundation.common.dataaccess.dto.ColumnValueDto;
import com.wellato.foundation.common.dataaccess.dto.CriteriaDto;
import com.wellato.foundation.common.dataaccess.dto.DateRangeDto;
import com.wellato.foundation.common.dataaccess.dto.DeleteQueryDto;
import com.wellato.foundation.common.dataaccess.dto.FloatRangeDto;
import com.wellato.foundation.common.dataaccess.dto.GroupDto;
import com.wellato.foundation.common.dataaccess.dto.InCriteriaDto;
import com.wellato.foundation.common.dataaccess.dto.InsertQueryDto;
import com.wellato.foundation.common.dataaccess.dto.IntegerRangeDto;
import com.wellato.foundation.common.dataaccess.dto.JoinDto;
import com.wellato.foundation.common.dataaccess.dto.MatchDto;
import com.wellato.foundation.common.dataaccess.dto.OrderDto;
import com.wellato.foundation.common.dataaccess.dto.QueryDto;
import com.wellato.foundation.common.dataaccess.dto.SelectQueryDto;
import com.wellato.foundation.common.dataaccess.dto.StringRangeDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateQueryDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.dataaccess.exception.DataAccessExceptionCode;
import com.wellato.foundation.common.enums.Clause;
import com.wellato.foundation.common.enums.Datatype;
import com.wellato.foundation.common.enums.DateFormatter;
import com.wellato.foundation.common.enums.Operators;
import com.wellato.foundation.common.factory.LocalMetadataDaoFactory;
import com.wellato.foundation.common.model.SFLoggingContext;
import com.wellato.foundation.common.util.AfnUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.PathSegment;

import org.apache.log4j.Logger;
import org.apache.olingo.odata2.api.exception.ODataApplicationException;
import org.apache.olingo.odata2.api.exception.ODataMessageException;
import org.apache.olingo.odata2.api.uri.UriParser;
import org.apache.olingo.odata2.api.uri.expression.ExpressionParserException;
import org.apache.olingo.odata2.api.uri.expression.FilterExpression;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implements IUriParser with no instance fields, so calls share only the two static patterns and
 * the logger; all other state lives in each call's arguments and the metadata it loads.
 */
public class OdataUriParserHelper implements IUriParser {
	private static final Logger logger = Logger.getLogger(OdataUriParserHelper.class);

	/**
	 * Splits one path segment into an optional dotted qualifier (group 1), a name without dots or
	 * parentheses (group 2), and either a non-empty parenthesised key (group 3) or empty
	 * parentheses (group 4). For example, "Account(001)" gives group 2 "Account" and group 3
	 * "001". "ns.Account(001)" also sets group 1 to "ns". "Account()" leaves group 3 null and sets
	 * group 4 to "()".
	 */
	private static final Pattern INITIAL_SEGMENT_PATTERN = Pattern.compile("(?:([^.()]+)\\.)?([^.()]+)(?:\\((.+)\\)|(\\(\\)))?");
	/**
	 * Matches "name=value" with the name in group 1 and the value in group 2, or a bare value with
	 * group 1 null; neither part may contain '='.
	 */
	private static final Pattern NAMED_VALUE_PATTERN = Pattern.compile("(?:([^=]+)=)?([^=]+)");

	/**
	 * Turns an OData filter string into a criteria tree, stores it as the complex criteria on a
	 * select, update or delete DTO, and returns it. Criteria already present in criteriaList are
	 * ANDed in front of the parsed tree. Every failure is logged and surfaces as
	 * DataAccessException. When a RuntimeException wraps a DataAccessException, the wrapped
	 * exception is rethrown as it is so its code and message survive.
	 */
	@Override
	public CriteriaDto parseFilter(QueryDto queryDto, List<CriteriaDto> criteriaList, String baseTableName,
			String filterString, Map<String, TableDto> cachedTables, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		// The same timestamp layout, with milliseconds and a numeric zone offset, goes to the
		// visitor and to the AfnUtil rewrite, so both read date literals alike.
		String newTimeStampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		// Copies the incoming criteria before the visitor, which receives the same list object,
		// does any work; only this copy is merged into the result below.
		List<CriteriaDto> tmpCriteriaList = new ArrayList<CriteriaDto>();

		for (CriteriaDto crtObj : criteriaList) {
			tmpCriteriaList.add(crtObj);
		}

		// Built outside the try, so an exception from this constructor reaches the caller without
		// the logging and wrapping done by the catch blocks.
		UriExpressionVisitor visitor = new UriExpressionVisitor(baseTableName, cachedTables, newTimeStampFormat,
				criteriaList, sfLoggingContext);
		try {
			// From here on filterString holds the AfnUtil-rewritten text: that version is recorded
			// on the DTO, handed to Olingo, and placed in the error messages.
			filterString = AfnUtil.replaceAFNSpecificKeysWithOdata(filterString, baseTableName, cachedTables,
					newTimeStampFormat, sfLoggingContext);
			// Only select and delete DTOs record the filter text; an UpdateQueryDto still receives
			// the parsed criteria below but gets no oData string here.
			if (filterString != null) {
				// Record the odata query string on the query DTO
				if (queryDto instanceof SelectQueryDto) {
					// A null oData string is normalised to empty so the concat calls can run, and
					// a non-empty one gets '&' first; for example "select=Name" becomes
					// "select=Name&filter=<text>".
					if (((SelectQueryDto) queryDto).getoDataQuery() == null) {
						((SelectQueryDto) queryDto).setoDataQuery("");
					}
					if (!((SelectQueryDto) queryDto).getoDataQuery().isEmpty()) {
						((SelectQueryDto) queryDto)
								.setoDataQuery(((SelectQueryDto) queryDto).getoDataQuery().concat("&"));
					}
					((SelectQueryDto) queryDto)
							.setoDataQuery(((SelectQueryDto) queryDto).getoDataQuery().concat("filter")
									.concat("=").concat(filterString));
				} else if (queryDto instanceof DeleteQueryDto) {
					// Same recording rule as the select branch: null becomes empty, an existing
					// value gets '&' before "filter=".
					if (((DeleteQueryDto) queryDto).getoDataQuery() == null) {
						((DeleteQueryDto) queryDto).setoDataQuery("");
					}
					if (!((DeleteQueryDto) queryDto).getoDataQuery().isEmpty()) {
						((DeleteQueryDto) queryDto)
								.setoDataQuery(((DeleteQueryDto) queryDto).getoDataQuery().concat("&"));
					}
					((DeleteQueryDto) queryDto)
							.setoDataQuery(((DeleteQueryDto) queryDto).getoDataQuery().concat("filter")
									.concat("=").concat(filterString));
				}
			}

			// Both the entity data model and the entity type are passed as null, so Olingo checks
			// only filter syntax and applies no model typing; the visitor, which holds the cached
			// tables, builds the criteria.
			FilterExpression filterExpression = UriParser.parseFilter(null, null, filterString);
			// The visitor's result is returned as Object and cast; the tree's root becomes the
			// complex criteria.
			CriteriaDto criteria = (CriteriaDto) filterExpression.accept(visitor);

			// Related criteria, such as the IN sub-select that parseUriToSelectQuery builds from
			// path segments, are ANDed with the parsed tree. With an empty copy the parsed tree is
			// kept unchanged.
			if (!tmpCriteriaList.isEmpty()) {
				criteria = updateComplexCriteriaWithRelatedCriterias(tmpCriteriaList, criteria);
			}
			// A null result leaves the DTO's complex criteria untouched; for DTO types other than
			// select, update and delete the result is only returned.
			if (criteria != null) {
				if (queryDto instanceof SelectQueryDto) {
					((SelectQueryDto) queryDto).setComplexCriteria(criteria);
				} else if (queryDto instanceof UpdateQueryDto) {
					((UpdateQueryDto) queryDto).setComplexCriteria(criteria);
				} else if (queryDto instanceof DeleteQueryDto) {
					((DeleteQueryDto) queryDto).setComplexCriteria(criteria);
				}
			}
			return criteria;
		} catch (ExpressionParserException e) {
			// Olingo syntax errors are reported with the invalid-OData code, and the filter text
			// is substituted for "$query" in the message.
			logger.error(String.format(
					"Error occured in parseFilter, ExpressionParserException occured due to invalid odata query.. query:%s error:%s",
					filterString, e.getMessage()), e);
			throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_ODATA_FORMAT,
					DataAccessExceptionCode.MSG_INVALID_ODATA_FORMAT.replace("$query", filterString),
					sfLoggingContext.getServiceId());
		} catch (ODataMessageException ex) {
			logger.error(String.format(
					"Error occured in parseFilter, ODataMessageException occured due to invalid odata query.. query:%s error:%s",
					filterString, ex.getMessage()), ex);
			throw new DataAccessException(ex, DataAccessExceptionCode.CD_INVALID_ODATA_FORMAT,
					DataAccessExceptionCode.MSG_INVALID_ODATA_FORMAT.replace("$query", filterString),
					sfLoggingContext.getServiceId());
		} catch (ODataApplicationException ex) {
			logger.error(String.format(
					"Error occured in parseFilter, ODataApplicationException occured due to invalid odata query. query:%s error:%s",
					filterString, ex.getMessage()), ex);
			throw new DataAccessException(ex, DataAccessExceptionCode.CD_INVALID_ODATA_FORMAT,
					DataAccessExceptionCode.MSG_INVALID_ODATA_FORMAT.replace("$query", filterString),
					sfLoggingContext.getServiceId());
		} catch (RuntimeException re) {
			logger.error(String.format(
					"Error occured in parseFilter, RuntimeException occured due to invalid odata query. query:%s error:%s",
					filterString, re.getMessage()), re);
			// A RuntimeException that carries a DataAccessException as its cause is unwrapped so
			// the caller sees the original code and message; other runtime failures become
			// invalid-OData errors.
			if (re.getCause() instanceof DataAccessException) {
				throw (DataAccessException) re.getCause();
			} else {
				throw new DataAccessException(re, DataAccessExceptionCode.CD_INVALID_ODATA_FORMAT,
						DataAccessExceptionCode.MSG_INVALID_ODATA_FORMAT.replace("$query", filterString),
						sfLoggingContext.getServiceId());
			}
		} catch (DataAccessException ex) {
			// Already in the caller's exception type, so it is logged and rethrown without
			// rewrapping.
			logger.error(String.format(
					"Error occured in parseFilter, DataAccessException occured due to invalid odata query. query:%s error:%s",
					filterString, ex.getMessage()), ex);
			throw ex;
		} catch (Exception ex) {
			// The final catch turns any remaining checked exception into the same invalid-OData
			// error used for parser failures.
			logger.error(String.format(
					"Error occured in parseFilter, Exception occured due to invalid odata query. query:%s error:%s",
					filterString, ex.getMessage()), ex);
			throw new DataAccessException(ex, DataAccessExceptionCode.CD_INVALID_ODATA_FORMAT,
					DataAccessExceptionCode.MSG_INVALID_ODATA_FORMAT.replace("$query", filterString),
					sfLoggingContext.getServiceId());
		}
	}

	/**
	 * Returns element 0 of the String[] stored under key, or null when the key is absent. The map
	 * is raw, so a stored value that is not a String[] throws ClassCastException, and an empty
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	public static String getFirst(Map map, String key) {
		String value = null;
		if (map.containsKey(key)) {
			value = ((String[]) map.get(key))[0];
		}
		return value;
	}

	/**
	 * Builds one SelectQueryDto from a REST path and the OData query parameters and returns it in
	 * a one-element list, or returns null when queryParams is null. Segment 0 names the service,
	 * segment 1 the primary object, and any later segments name related objects that restrict the
	 * primary rows through an IN sub-select. The oData string on the DTO is built up in a fixed
	 * order: select, filter, limit, skip, orderby, group and nextBatch, each joined with '&'. The
	 * outer Throwable catch makes every failure, Errors included, reach the caller as
	 * DataAccessException.
	 */
	@Override
	public List<SelectQueryDto> parseUriToSelectQuery(Map<String, String[]> queryParams, List<PathSegment> segments,
			SFLoggingContext sfLoggingContext) throws DataAccessException {

		try {
			// Returns before any path segment is read, so a null queryParams never touches
			// metadata.
			if (queryParams == null) {
				return null;
			}

			TableDto primaryTable = null;
			List<SelectQueryDto> queries = new ArrayList<SelectQueryDto>();
			SelectQueryDto query = new SelectQueryDto();
			List<CriteriaDto> criterias = new ArrayList<CriteriaDto>();
			Map<String, TableDto> cachedTables = new HashMap<String, TableDto>();
			Map<String, JoinDto> joinsMap = new HashMap<String, JoinDto>();
			// These -1 starting values are replaced by the parse helpers below, which return 0 for
			// an absent $limit or $skip.
			int limit = -1;
			int offset = -1;
			boolean distinct = false;
			String batchIdentifier = null;

			// Both names are read before getBaseTable removes them from the caller's list, so at
			// least two segments must be present here.
			String objServiceName = segments.get(0).getPath();
			String objectName = segments.get(1).getPath();

			// The primary object's full metadata (columns, app id, service ids) is loaded once
			// here and cached under the object's lower-cased name at the put below.
			TableDto dbTblObj = LocalMetadataDaoFactory.getLocalMetadataDao()
					.getLocalMetaDataObjectFieldsByEntName(objServiceName, objectName, sfLoggingContext);

			// Removes the first two segments from the caller's list and returns a TableDto that
			// carries only the object name. What remains in segments afterwards is the related
			// path read by populateCriteriasFromPathSegments.
			primaryTable = getBaseTable(segments);
			if (primaryTable == null) {
				logger.error("Error occured in parseUriToSelectQuery, primarytable should not be null");
				throw new DataAccessException(DataAccessExceptionCode.CD_BAD_REQUEST,
						DataAccessExceptionCode.MSG_BAD_REQUEST, sfLoggingContext.getServiceId());
			}

			// Keys are lower-cased so later lookups by table name or "Table.column" qualifier
			// ignore case; the metadata copy, not primaryTable, supplies columns and service ids.
			cachedTables.put(primaryTable.getName().toLowerCase(), dbTblObj);

			// The query lists the name-only primaryTable, while column metadata is always read
			// from the cached copy.
			query.getTables().add(primaryTable);

			// The primary table's "Id" column is the left side of the IN criterion built from any
			// remaining path segments.
			ColumnDto col1 = new ColumnDto();
			col1.setName("Id");
			col1.setSourceFieldName("Id");
			col1.setTable(primaryTable.getName());

			query.getJoins().addAll(joinsMap.values());

			try {
				// This must run before parseFilter, so its IN criterion is already in criterias
				// when parseFilter copies the list and ANDs it into the complex criteria.
				populateCriteriasFromPathSegments(objServiceName, query, col1, criterias, segments, cachedTables,
						primaryTable, sfLoggingContext);

				if (queryParams != null) {
					// Record the odata query string on the query DTO
					if (query.getoDataQuery() == null) {
						// The oData string starts empty, so the select part is appended without a
						// leading '&' and parseFilter can add "&filter=" after it.
						query.setoDataQuery("");
					}

					String selectString = getFirst(queryParams, "$select");
					if (selectString != null) {
						query.setoDataQuery(query.getoDataQuery().concat("select").concat("=")
								.concat(selectString));
					}
					// Called even when $select is absent; the helper does nothing for null, and
					// the all-columns fallback below fills the column list.
					parseSelectQueryParam(objServiceName, selectString, query, cachedTables, primaryTable,
							sfLoggingContext);

					// parseFilter records "filter=<text>" on the DTO itself and sets the complex
					// criteria, so nothing else is needed for the filter here.
					String filterCriterion = getFirst(queryParams, "$filter");
					if (filterCriterion != null) {
						parseFilter(query, criterias, primaryTable.getName(), filterCriterion, cachedTables,
								sfLoggingContext);
					}

					// The raw $limit text is recorded before parsing, so a non-numeric value is
					// written into the oData string and then throws NumberFormatException, which
					// the inner catch wraps.
					String limitString = getFirst(queryParams, "$limit");
					if (limitString != null) {
						if (!query.getoDataQuery().isEmpty()) {
							query.setoDataQuery(query.getoDataQuery().concat("&"));
						}
						query.setoDataQuery(query.getoDataQuery().concat("limit").concat("=")
								.concat(limitString));
					}
					// The helper returns 0 when $limit is absent.
					limit = parseLimitQueryParam(limitString);

					String skipString = getFirst(queryParams, "$skip");
					if (skipString != null) {
						if (!query.getoDataQuery().isEmpty()) {
							query.setoDataQuery(query.getoDataQuery().concat("&"));
						}
						query.setoDataQuery(query.getoDataQuery().concat("skip").concat("=")
								.concat(skipString));
					}
					// The helper returns 0 when $skip is absent; non-numeric text throws
					// NumberFormatException as with $limit.
					offset = parseSkipQueryParam(skipString);

					String orderStr = getFirst(queryParams, "$orderby");
					if (orderStr != null) {
						if (!query.getoDataQuery().isEmpty()) {
							query.setoDataQuery(query.getoDataQuery().concat("&"));
						}
						query.setoDataQuery(query.getoDataQuery().concat("orderby").concat("=")
								.concat(orderStr));
					}
					// Orders are added in the order the columns appear, all sharing the sort type
					// after the first ':'.
					parseOrderQueryParam(objServiceName, orderStr, query, cachedTables, primaryTable, sfLoggingContext);

					String groupStr = getFirst(queryParams, "$group");
					if (groupStr != null) {
						if (!query.getoDataQuery().isEmpty()) {
							query.setoDataQuery(query.getoDataQuery().concat("&"));
						}
						query.setoDataQuery(query.getoDataQuery().concat("group").concat("=")
								.concat(groupStr));
					}
					// Each comma-separated group column becomes one GroupDto, resolved by the same
					// rules as $select.
					parseGroupQueryParam(objServiceName, groupStr, query, cachedTables, primaryTable,
							sfLoggingContext);

					String distinctStr = getFirst(queryParams, "$distinct");
					// $distinct sets the flag but is not written into the oData string.
					distinct = parseDistinctQueryParam(distinctStr);

					String batchStr = getFirst(queryParams, "$nextBatch");
					if (batchStr != null) {
						if (!query.getoDataQuery().isEmpty()) {
							query.setoDataQuery(query.getoDataQuery().concat("&"));
						}
						query.setoDataQuery(query.getoDataQuery().concat("nextBatch").concat("=")
								.concat(batchStr));
					}
					// An absent $nextBatch gives an empty string rather than null.
					batchIdentifier = parseBatchQueryParam(batchStr);
				}

				// add all the column fields in select query
				if (query.getColumns().size() == 0) {
					List<ColumnDto> columns = cachedTables.get(primaryTable.getName().toLowerCase()).getColumns();
					Iterator<ColumnDto> itr = columns.iterator();
					ColumnDto col = null;
					while (itr.hasNext()) {
						col = itr.next();
						if (col != null) {
							if (!query.getColumns().contains(col)) {
								query.getColumns().add(col);
							}
						}
					}
				}
				// The collected values are copied onto the DTO only after every parameter has
				// parsed, so a failure above leaves nothing half-assigned on these fields.
				query.setCriterias(criterias);
				query.setLimit(limit);
				query.setOffset(offset);
				query.setDistinct(distinct);
				query.setBatchIdentifier(batchIdentifier);

				// The primary table's metadata must name both an application and a select service;
				// if either is missing the request is rejected as unmapped before the ids are
				// copied onto the DTO.
				if (cachedTables.get(primaryTable.getName().toLowerCase()).getAppId() == null
						|| cachedTables.get(primaryTable.getName().toLowerCase()).getSelectServiceId() == null) {
					logger.error(
							"Error occured in parseUriToSelectQuery, integration service not found for this operation");
					throw new DataAccessException(DataAccessExceptionCode.CD_INTEGRATION_SERVICE_UNMAPPED,
							DataAccessExceptionCode.MSG_INTEGRATION_SERVICE_UNMAPPED,
							sfLoggingContext.getServiceId());
				}
				query.setAppId(cachedTables.get(primaryTable.getName().toLowerCase()).getAppId());
				query.setServiceId(cachedTables.get(primaryTable.getName().toLowerCase()).getSelectServiceId());

				queries.add(query);
				return queries;

			} catch (DataAccessException e) {
				// The stack trace goes to standard error, and then the exception is rethrown as it
				// is.
				e.printStackTrace();
				throw e;
			} catch (Exception ex) {
				ex.printStackTrace();
				// Other exceptions, such as NumberFormatException from $limit or $skip, are
				// wrapped with only the service id.
				throw new DataAccessException(ex, sfLoggingContext.getServiceId());
			}
		} catch (Throwable ex) {
			// Catches everything from the block, including a DataAccessException rethrown by the
			// inner catch, and wraps it in a new DataAccessException.
			throw new DataAccessException(ex, sfLoggingContext.getServiceId());

		}

	}

	/**
	 * Resolves each comma-separated $select name to its metadata ColumnDto and appends it to the
	 * query's columns. A name with a dot, such as "Contact.Email", loads table "Contact" into
	 * cachedTables on first use. The whole text "Contact.Email" is then matched case-insensitively
	 * against that table's column names. An unknown name throws the invalid-field
	 * DataAccessException from getThisColumnFromCacheTbl.
	 */
	private void parseSelectQueryParam(String objServiceName, String selectQueryString, SelectQueryDto queryDto,
			Map<String, TableDto> cachedTables, TableDto primaryTable, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		if (selectQueryString != null) {
			// StringTokenizer drops empty tokens, so "a,,b" yields two names, and it does not
			// trim, so "a, b" looks up " b" including the space.
			StringTokenizer strTokenizer = new StringTokenizer(selectQueryString, ",");
			while (strTokenizer.hasMoreTokens()) {
				ColumnDto cachedColObj = null;
				String name = strTokenizer.nextToken();
				int index = 0;
				// Only the first dot separates the table part, so "A.B.c" loads table "A".
				if ((index = name.indexOf(".")) != -1) {
					String tmpTblName = name.substring(0, index);
					TableDto tmpTblObj = null;

					// A table already in the map is reused, so each related table's metadata is
					// fetched at most once per request.
					if (cachedTables.get(tmpTblName.toLowerCase()) == null) {
						tmpTblObj = LocalMetadataDaoFactory.getLocalMetadataDao()
								.getLocalMetaDataObjectFieldsByEntName(objServiceName, tmpTblName, sfLoggingContext);
						cachedTables.put(tmpTblName.toLowerCase(), tmpTblObj);
					} else {
						tmpTblObj = cachedTables.get(tmpTblName.toLowerCase());
					}
					cachedColObj = getThisColumnFromCacheTbl(tmpTblObj, name, sfLoggingContext);
				} else {
					cachedColObj = getThisColumnFromCacheTbl(cachedTables.get(primaryTable.getName().toLowerCase()),
							name, sfLoggingContext);
				}
				// Unlike the all-columns fallback, no duplicate check is made, so a column named
				// twice is selected twice.
				queryDto.getColumns().add(cachedColObj);
			}
		}
	}

	/**
	 * Converts the segments left after getBaseTable into query tables and one IN criterion. Each
	 * segment's metadata is loaded or reused, copied onto a fresh TableDto, and added to the
	 * query. On each pass a new inner select is built over that segment's table, so the criterion
	 * uses the last segment. The result reads: primary Id IN (select <PrimarySourceEntity>Id from
	 * <last segment table>).
	 */
	private void populateCriteriasFromPathSegments(String objServiceName, SelectQueryDto query, ColumnDto col1,
			List<CriteriaDto> criterias, List<PathSegment> segments, Map<String, TableDto> cachedTables,
			TableDto primaryTable, SFLoggingContext sfLoggingContext) throws DataAccessException {
		SelectQueryDto innerSelect = null;
		Iterator<PathSegment> segmentIter = segments.listIterator();
		Map<String, TableDto> tableMap = new HashMap<String, TableDto>();

		TableDto tbl = null;
		while (segmentIter.hasNext()) {
			tbl = new TableDto();
			tbl.setName(segmentIter.next().getPath());

			TableDto tmpDbTblObj = null;
			// Each segment name goes through the same lower-cased cache as the select helpers, so
			// a table named here and in $select is fetched once.
			if (cachedTables.get(tbl.getName().toLowerCase()) == null) {
				tmpDbTblObj = LocalMetadataDaoFactory.getLocalMetadataDao().getLocalMetaDataObjectFieldsByEntName(
						objServiceName, tbl.getName(), sfLoggingContext);
				cachedTables.put(tbl.getName().toLowerCase(), tmpDbTblObj);
			} else {
				tmpDbTblObj = cachedTables.get(tbl.getName().toLowerCase());
			}

			// Only these four metadata properties are copied; the TableDto added to the query
			// carries no columns.
			tbl.setSourceEntityName(tmpDbTblObj.getSourceEntityName());
			tbl.setApplicationId(tmpDbTblObj.getApplicationId());
			tbl.setJunction(tmpDbTblObj.isJunction());
			tbl.setEntityTypeID(tmpDbTblObj.getEntityTypeID());

			query.getTables().add(tbl);
			tableMap.put(tbl.getName(), tbl);
			// Rebuilt on every loop pass, so earlier segments contribute tables to the query but
			// not to the sub-select.
			innerSelect = new SelectQueryDto();
			List<TableDto> innerQueryTables = new ArrayList<TableDto>();
			innerQueryTables.add(tbl);
			innerSelect.setTables(innerQueryTables);

			// Foreign key column appended in inner query
			List<ColumnDto> innerQueryColumns = new ArrayList<ColumnDto>();
			ColumnDto col2 = new ColumnDto();
			// The foreign key is the primary table's source entity name plus "Id"; for example,
			// source entity "Account" gives column "AccountId" on the related table.
			String foreignKeyName = cachedTables.get(primaryTable.getName().toLowerCase()).getSourceEntityName() + "Id";
			col2.setName(foreignKeyName);
			col2.setSourceFieldName(foreignKeyName);
			// The column's table is the related segment's source entity name, not its path name.
			col2.setTable(tbl.getSourceEntityName());
			innerQueryColumns.add(col2);
			innerSelect.setColumns(innerQueryColumns);
		}

		// With no segments left after the base table, innerSelect stays null and no IN criterion
		// is added.
		if (innerSelect != null) {
			InCriteriaDto innerCriteria = new InCriteriaDto();
			innerCriteria.setColumn(col1);
			innerCriteria.setSubSelect(innerSelect);
			criterias.add(innerCriteria);
		}

	}

	/**
	 * Expects "col1,col2:type". Everything after the first ':' becomes the sort type for every
	 * column, e.g. "name,age:desc" orders both name and age desc. A value without ':' orders the
	 * columns with no sort type.
	 */
	private void parseOrderQueryParam(String objServiceName, String orderStr, SelectQueryDto queryDto,
			Map<String, TableDto> cachedTables, TableDto primaryTable, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		if (orderStr != null) {
			// Only the first ':' splits, so "a,b:desc:x" gives sort type "desc:x" for both
			// columns, while "a,b" gives a null type.
			String type = orderStr.indexOf(":") != -1 ? orderStr.substring(orderStr.indexOf(":") + 1) : null;
			orderStr = orderStr.indexOf(":") != -1 ? orderStr.substring(0, orderStr.indexOf(":")) : orderStr;
			StringTokenizer strTokenizer = new StringTokenizer(orderStr, ",");
			while (strTokenizer.hasMoreTokens()) {
				OrderDto order = new OrderDto();
				ColumnDto cachedColObj = null;
				String name = strTokenizer.nextToken();
				int index = 0;
				// Qualified and plain names resolve exactly as in parseSelectQueryParam, including
				// the lazy table load.
				if ((index = name.indexOf(".")) != -1) {
					String tmpTblName = name.substring(0, index);
					TableDto tmpTblObj = null;
					if (cachedTables.get(tmpTblName.toLowerCase()) == null) {
						tmpTblObj = LocalMetadataDaoFactory.getLocalMetadataDao()
								.getLocalMetaDataObjectFieldsByEntName(objServiceName, tmpTblName, sfLoggingContext);
						cachedTables.put(tmpTblName.toLowerCase(), tmpTblObj);
					} else {
						tmpTblObj = cachedTables.get(tmpTblName.toLowerCase());
					}
					cachedColObj = getThisColumnFromCacheTbl(tmpTblObj, name, sfLoggingContext);
				} else {
					cachedColObj = getThisColumnFromCacheTbl(cachedTables.get(primaryTable.getName().toLowerCase()),
							name, sfLoggingContext);
				}
				order.setColumn(cachedColObj);
				// Every column from one $orderby value gets the same type, so mixed directions
				// cannot be expressed in one parameter.
				order.setType(type);
				queryDto.getOrders().add(order);
			}
		}
	}

	/**
	 * Resolves each comma-separated name by the same rules as parseSelectQueryParam and appends
	 * one GroupDto per column, in order, to the query's groups.
	 */
	private void parseGroupQueryParam(String objServiceName, String groupStr, SelectQueryDto queryDto,
			Map<String, TableDto> cachedTables, TableDto primaryTable, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		if (groupStr != null) {
			StringTokenizer strTokenizer = new StringTokenizer(groupStr, ",");
			while (strTokenizer.hasMoreTokens()) {
				GroupDto group = new GroupDto();
				ColumnDto cachedColObj = null;
				String name = strTokenizer.nextToken();
				int index = 0;
				if ((index = name.indexOf(".")) != -1) {
					String tmpTblName = name.substring(0, index);
					TableDto tmpTblObj = null;
					if (cachedTables.get(tmpTblName.toLowerCase()) == null) {
						tmpTblObj = LocalMetadataDaoFactory.getLocalMetadataDao()
								.getLocalMetaDataObjectFieldsByEntName(objServiceName, tmpTblName, sfLoggingContext);
						cachedTables.put(tmpTblName.toLowerCase(), tmpTblObj);
					} else {
						tmpTblObj = cachedTables.get(tmpTblName.toLowerCase());
					}
					cachedColObj = getThisColumnFromCacheTbl(tmpTblObj, name, sfLoggingContext);
				} else {
					cachedColObj = getThisColumnFromCacheTbl(cachedTables.get(primaryTable.getName().toLowerCase()),
							name, sfLoggingContext);
				}
				group.setColumn(cachedColObj);
				queryDto.getGroups().add(group);
			}
		}

	}

	/**
	 * Uses Integer.valueOf: null gives 0, and non-numeric or out-of-range text throws
	 * NumberFormatException.
	 */
	private int parseSkipQueryParam(String skipString) {
		int offset = 0;
		if (skipString != null) {
			offset = Integer.valueOf(skipString);
		}
		return offset;
	}

	/**
	 * Same rule as parseSkipQueryParam: null gives 0, and non-numeric text throws
	 * NumberFormatException.
	 */
	private int parseLimitQueryParam(String limitStr) {
		int limit = 0;
		if (limitStr != null) {
			limit = Integer.valueOf(limitStr);
		}
		return limit;
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case; any other text, including "1"
	 * or "yes", gives false.
	 */
	private boolean parseDistinctQueryParam(String distinctStr) {
		boolean distinct = false;
		if (distinctStr != null) {
			distinct = Boolean.valueOf(distinctStr);
		}
		return distinct;
	}

	/**
	 * Passes the text through unchanged, mapping null to an empty string.
	 */
	private String parseBatchQueryParam(String batchIdStr) {
		String batchIdentifier = "";
		if (batchIdStr != null) {
			batchIdentifier = batchIdStr;
		}
		return batchIdentifier;
	}

	/**
	 * Builds one UpdateQueryDto for tableName from the payload's column values and its optional
	 * OData criteria string. A null tableName is rejected before the try, so that exception
	 * reaches the caller unwrapped. Validation runs before the filter is parsed, so a bad column
	 * is reported even when the criteria text is also invalid.
	 */
	@Override
	public List<UpdateQueryDto> parsePayloadToUpdateQuery(String objServiceName, String tableName, UpdateDto updateDto,
			SFLoggingContext sfLoggingContext) throws DataAccessException {
		UpdateQueryDto updateQuery = new UpdateQueryDto();
		List<UpdateQueryDto> updateQueries = new ArrayList<UpdateQueryDto>();
		List<CriteriaDto> criterias = new ArrayList<CriteriaDto>();
		List<ColumnValueDto> colValDtoList = new ArrayList<ColumnValueDto>();
		Map<String, TableDto> cachedTables = new HashMap<String, TableDto>();
		TableDto baseTable = new TableDto();

		if (tableName != null) {
			baseTable.setName(tableName);
			TableDto dbTblObj = LocalMetadataDaoFactory.getLocalMetadataDao().getLocalMetaDataObjectFieldsByEntName(
					objServiceName, baseTable.getName(), sfLoggingContext);
			cachedTables.put(baseTable.getName().toLowerCase(), dbTblObj);
			// The base table carries only its name and primary-key name; the full metadata is kept
			// in cachedTables for validation and the service-id check.
			baseTable.setPrimaryKeyName(dbTblObj.getPrimaryKeyName());
		} else if (tableName == null) {
			logger.error("Error occured in parsePayloadToUpdateQuery,tableName is null");
			throw new DataAccessException(DataAccessExceptionCode.CD_BAD_REQUEST,
					DataAccessExceptionCode.MSG_BAD_REQUEST, sfLoggingContext.getServiceId());
		}
		int dataProviderId = 1;
		try {
			String filters = "";
			// A missing payload and a payload without a column-value list are both treated as
			// invalid JSON.
			if (updateDto == null || (updateDto.getColumnValue() == null)) {
				logger.error("Error occured in parsePayloadToUpdateQuery,invalid json");
				throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_JSON,
						DataAccessExceptionCode.MSG_INVALID_JSON, sfLoggingContext.getServiceId());
			}

			/*
			 * Mapping the record object with table object from cache
			 */
			validateUpdateRecordRequest(tableName, updateDto, colValDtoList, cachedTables, dataProviderId,
					sfLoggingContext);
			// The criteria string is an OData filter; criterias starts empty, so parseFilter
			// stores only the parsed tree as the DTO's complex criteria.
			filters = updateDto.getCriteria();

			if (filters != null) {
				parseFilter(updateQuery, criterias, baseTable.getName(), filters, cachedTables, sfLoggingContext);

			}

			updateQuery.setBaseTable(baseTable);
			updateQuery.setCriterias(criterias);
			updateQuery.setColumnValues(colValDtoList);

			// The table's metadata must name an application and an update service; otherwise the
			// request is rejected as unmapped.
			if (cachedTables.get(tableName.toLowerCase()).getAppId() == null
					|| cachedTables.get(tableName.toLowerCase()).getUpdateServiceId() == null) {
				logger.error(
						"Error occured in parsePayloadToUpdateQuery, integration service not found for this operation");
				throw new DataAccessException(DataAccessExceptionCode.CD_INTEGRATION_SERVICE_UNMAPPED,
						DataAccessExceptionCode.MSG_INTEGRATION_SERVICE_UNMAPPED, sfLoggingContext.getServiceId());
			}
			updateQuery.setAppId(cachedTables.get(tableName.toLowerCase()).getAppId());
			updateQuery.setServiceId(cachedTables.get(tableName.toLowerCase()).getUpdateServiceId());

			updateQueries.add(updateQuery);
			return updateQueries;

		} catch (DataAccessException e) {
			// DataAccessException passes through unchanged; any other exception is wrapped with
			// the service id.
			throw e;
		} catch (Exception ex) {
			throw new DataAccessException(ex, sfLoggingContext.getServiceId());

		}
	}

	/**
	 * Checks each payload column against the table's metadata and appends accepted entries to
	 * colValDtoList. Each entry is given the metadata column name and datatype. A column must have
	 * a name, exist in the table, and be updateable. A non-nullable column may not be null or
	 * blank. The first failing column throws, and entries already appended stay in the list.
	 */
	private void validateUpdateRecordRequest(String tableName, UpdateDto updateDto, List<ColumnValueDto> colValDtoList,
			Map<String, TableDto> cachedTables, int dataProviderId, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		String newTimeStampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		// A null element in the column-value list throws NullPointerException at the name check,
		// which the caller wraps.
		for (ColumnValueDto colValDto : updateDto.getColumnValue()) {
			if (colValDto.getColumnName() == null) {
				throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_JSON,
						DataAccessExceptionCode.MSG_INVALID_JSON, sfLoggingContext.getServiceId());
			}
			ColumnDto tmpColObj = getThisColumnFromCacheTbl(cachedTables.get(tableName.toLowerCase()),
					colValDto.getColumnName(), sfLoggingContext);

			// Key columns skip the datatype check, and blank values are not type-checked at all.
			if (!tmpColObj.isPrimaryKey() && !tmpColObj.isForeignKey()) {
				if ((colValDto.getVal() != null) && (colValDto.getVal().trim().length() > 0)) {
					AfnUtil.validateColumnValueByDatatype(tmpColObj, colValDto, newTimeStampFormat, sfLoggingContext);
				}
			}

			// Blank means empty after trim, so "   " is rejected for a non-nullable column just as
			// null is.
			if (tmpColObj.isUpdateable()) {
				if (!tmpColObj.isNullable()) {
					if ((colValDto.getVal() == null) || (colValDto.getVal().trim().length() <= 0)) {
						logger.error("Error occured in validateUpdateRecordRequest, mandatory field missing "
								+ tmpColObj.getName());
						throw new DataAccessException(DataAccessExceptionCode.CD_MANDATORY_FIELD,
								DataAccessExceptionCode.MSG_MANDATORY_FIELD.replace("$fieldname", tmpColObj.getName()),
								sfLoggingContext.getServiceId());
					}
				}
			} else {
				throw new DataAccessException(DataAccessExceptionCode.CD_UPDATE_REC_NOT_SUPPORTED_ON_FIELD,
						DataAccessExceptionCode.MSG_UPDATE_REC_NOT_SUPPORTED_ON_FIELD.replace("$fieldname",
								tmpColObj.getName()),
						sfLoggingContext.getServiceId());
			}

			// The payload name is replaced by the metadata spelling because the lookup ignores
			// case; for example, "name" becomes "Name" when metadata stores it that way.
			colValDto.setColumnName(tmpColObj.getName());
			colValDto.setDataType(tmpColObj.getDatatype());
			colValDtoList.add(colValDto);
		}
	}

	/**
	 * Builds one DeleteQueryDto whose target rows come from the $filter parameter. When
	 * queryParams is present, $filter is mandatory and is parsed into the DTO's complex criteria.
	 * When queryParams is null, no filter is parsed and the DTO carries only the base table and an
	 * empty criteria list.
	 */
	@Override
	public List<DeleteQueryDto> parsePayloadToDeleteQuery(String objServiceName, Map<String, String[]> queryParams,
			String tableName, SFLoggingContext sfLoggingContext) throws DataAccessException {
		List<DeleteQueryDto> deleteQueries = new ArrayList<DeleteQueryDto>();
		DeleteQueryDto deleteQuery = new DeleteQueryDto();
		List<CriteriaDto> criterias = new ArrayList<CriteriaDto>();
		Map<String, TableDto> cachedTables = new HashMap<String, TableDto>();
		TableDto baseTable = new TableDto();
		if (tableName != null) {
			baseTable.setName(tableName);
			TableDto dbTblObj = LocalMetadataDaoFactory.getLocalMetadataDao().getLocalMetaDataObjectFieldsByEntName(
					objServiceName, baseTable.getName(), sfLoggingContext);
			baseTable.setPrimaryKeyName(dbTblObj.getPrimaryKeyName());
			cachedTables.put(baseTable.getName().toLowerCase(), dbTblObj);
		} else if (tableName == null) {
			logger.error("Error occured in parsePayloadToDeleteQuery,tableName is null");
			throw new DataAccessException(DataAccessExceptionCode.CD_BAD_REQUEST,
					DataAccessExceptionCode.MSG_BAD_REQUEST, sfLoggingContext.getServiceId());
		}

		try {
			if (queryParams != null) {

				// Record the odata query string on the query DTO
				if (deleteQuery.getoDataQuery() == null) {
					// The oData string starts empty so parseFilter records "filter=<text>" without
					// a leading '&'.
					deleteQuery.setoDataQuery("");
				}

				// A request with parameters but no $filter is rejected as invalid form data before
				// any parsing.
				String filters = getFirst(queryParams, "$filter");
				if (filters == null) {
					logger.error("Error occured in parsePayloadToDeleteQuery,filter is null");
					throw new DataAccessException(DataAccessExceptionCode.CD_FORM_DATA_INVALID_ERROR,
							DataAccessExceptionCode.MSG_FORM_DATA_INVALID_ERROR, sfLoggingContext.getServiceId());
				}

				parseFilter(deleteQuery, criterias, baseTable.getName(), filters, cachedTables, sfLoggingContext);
			}

			deleteQuery.setBaseTable(baseTable);
			// The list passed in starts empty, so parseFilter has nothing to AND in front of the
			// parsed tree.
			deleteQuery.setCriteria(criterias);

			// The table's metadata must name an application and a delete service; otherwise the
			// request is rejected as unmapped.
			if (cachedTables.get(tableName.toLowerCase()).getAppId() == null
					|| cachedTables.get(tableName.toLowerCase()).getDeleteServiceId() == null) {
				logger.error(
						"Error occured in parsePayloadToDeleteQuery,integration service not found for this operation");
				throw new DataAccessException(DataAccessExceptionCode.CD_INTEGRATION_SERVICE_UNMAPPED,
						DataAccessExceptionCode.MSG_INTEGRATION_SERVICE_UNMAPPED, sfLoggingContext.getServiceId());
			}
			deleteQuery.setAppId(cachedTables.get(tableName.toLowerCase()).getAppId());
			deleteQuery.setServiceId(cachedTables.get(tableName.toLowerCase()).getDeleteServiceId());

			deleteQueries.add(deleteQuery);
			return deleteQueries;

		} catch (DataAccessException e) {
			// The stack trace goes to standard error, and the exception is rethrown as it is;
			// other exceptions are wrapped with the service id.
			e.printStackTrace();
			throw e;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DataAccessException(ex, sfLoggingContext.getServiceId());
		}
	}

	/**
	 * Builds one InsertQueryDto for tableName from an array of column values. It returns a list
	 * holding that DTO, or an empty list if no column values were accepted. A null tableName is
	 * rejected before the try and reaches the caller unwrapped. A null array throws
	 * NullPointerException inside validation, which the generic catch wraps.
	 */
	@Override
	public List<InsertQueryDto> parsePayloadToInsertQuery(String objServiceName, String tableName,
			ColumnValueDto[] colVal, SFLoggingContext sfLoggingContext) throws DataAccessException {
		InsertQueryDto insertQueryDto = new InsertQueryDto();
		List<InsertQueryDto> insertQueries = new ArrayList<InsertQueryDto>();
		List<ColumnValueDto> colValDtoList = new ArrayList<ColumnValueDto>();
		Map<String, TableDto> cachedTables = new HashMap<String, TableDto>();
		TableDto baseTable = new TableDto();

		if (tableName != null) {
			baseTable.setName(tableName);
			TableDto dbTblObj = LocalMetadataDaoFactory.getLocalMetadataDao().getLocalMetaDataObjectFieldsByEntName(
					objServiceName, baseTable.getName(), sfLoggingContext);
			cachedTables.put(baseTable.getName().toLowerCase(), dbTblObj);
			baseTable.setPrimaryKeyName(dbTblObj.getPrimaryKeyName());
		} else if (tableName == null) {
			logger.error("Error occured in parsePayloadToInsertQuery,tableName is null");
			throw new DataAccessException(DataAccessExceptionCode.CD_BAD_REQUEST,
					DataAccessExceptionCode.MSG_BAD_REQUEST, sfLoggingContext.getServiceId());
		}

		try {
			// Validation runs before the service-id check, so a bad payload is reported ahead of a
			// missing create service.
			validateInsertRecordRequest(tableName, colVal, colValDtoList, cachedTables, sfLoggingContext);
			insertQueryDto.setBaseTable(baseTable);
			insertQueryDto.setColumnValueList(colValDtoList);

			// The table's metadata must name an application and a create service; otherwise the
			// request is rejected as unmapped.
			if (cachedTables.get(tableName.toLowerCase()).getAppId() == null
					|| cachedTables.get(tableName.toLowerCase()).getCreateServiceId() == null) {
				logger.error(
						"Error occured in parsePayloadToInsertQuery, integration service not found for this operation");
				throw new DataAccessException(DataAccessExceptionCode.CD_INTEGRATION_SERVICE_UNMAPPED,
						DataAccessExceptionCode.MSG_INTEGRATION_SERVICE_UNMAPPED, sfLoggingContext.getServiceId());
			}
			insertQueryDto.setAppId(cachedTables.get(tableName.toLowerCase()).getAppId());
			insertQueryDto.setServiceId(cachedTables.get(tableName.toLowerCase()).getCreateServiceId());

			if (!colValDtoList.isEmpty()) {
				insertQueries.add(insertQueryDto);
			}

			return insertQueries;

		} catch (DataAccessException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DataAccessException(ex, sfLoggingContext.getServiceId());
		}

	}

	/**
	 * Applies the same per-column rules as the update check, with createable instead of
	 * updateable, and adds a completeness check. Every createable, non-nullable column must appear
	 * with a non-blank value. The check starts from getNotNullColumnNamesOfTable and removes each
	 * satisfied column, then reports whatever is left. For example, with required columns [Name,
	 * Code] and a payload holding only Name, the message lists "[Code]".
	 */
	private void validateInsertRecordRequest(String tableName, ColumnValueDto[] colVal,
			List<ColumnValueDto> colValDtoList, Map<String, TableDto> cachedTables, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		List<String> notNullColNamesList = getNotNullColumnNamesOfTable(cachedTables.get(tableName.toLowerCase()));

		if (colVal.length != 0) {
			ColumnDto tmpColObj = null;
			String newTimeStampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
			for (ColumnValueDto colValDto : colVal) {
				if (colValDto.getColumnName() == null) {
					logger.error("Error occured in validateInsertRecordRequest, invalid json ");
					throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_JSON,
							DataAccessExceptionCode.MSG_INVALID_JSON, sfLoggingContext.getServiceId());
				}

				tmpColObj = getThisColumnFromCacheTbl(cachedTables.get(tableName.toLowerCase()),
						colValDto.getColumnName(), sfLoggingContext);

				// Key columns skip the datatype check; a blank value is never type-checked but can
				// still fail the mandatory test below.
				if (!tmpColObj.isPrimaryKey() && !tmpColObj.isForeignKey()) {
					if ((colValDto.getVal() != null) && (colValDto.getVal().trim().length() > 0)) {
						AfnUtil.validateColumnValueByDatatype(tmpColObj, colValDto, newTimeStampFormat,
								sfLoggingContext);
					}
				}

				if (tmpColObj.isCreateable()) {
					if (!tmpColObj.isNullable()) {
						if ((colValDto.getVal() == null) || (colValDto.getVal().trim().length() <= 0)) {
							logger.error("Error occured in validateInsertRecordRequest, mandatory field missing "
									+ tmpColObj.getName());
							throw new DataAccessException(DataAccessExceptionCode.CD_MANDATORY_FIELD,
									DataAccessExceptionCode.MSG_MANDATORY_FIELD.replace("$fieldname",
											tmpColObj.getName()),
									sfLoggingContext.getServiceId());
						}
						// Removal uses the metadata name, which is the same form as the list
						// entries; a column supplied twice is removed once and the second remove
						// changes nothing.
						notNullColNamesList.remove(tmpColObj.getName());
					}
				} else {
					logger.error("Error occured in validateInsertRecordRequest, creation not supported for field "
							+ tmpColObj.getName());
					throw new DataAccessException(DataAccessExceptionCode.CD_CREATE_REC_NOT_SUPPORTED_ON_FIELD,
							DataAccessExceptionCode.MSG_CREATE_REC_NOT_SUPPORTED_ON_FIELD.replace("$fieldname",
									tmpColObj.getName()),
							sfLoggingContext.getServiceId());
				}

				// The payload name is replaced by the metadata spelling and the datatype is
				// attached, so later stages see canonical column data.
				colValDto.setColumnName(tmpColObj.getName());
				colValDto.setDataType(tmpColObj.getDatatype());
				colValDtoList.add(colValDto);

			}

			// Missing mandatory columns are reported together, with the remaining list's toString
			// in place of "$fieldname".
			if (!notNullColNamesList.isEmpty()) {
				logger.error("Error occured in validateInsertRecordRequest, mandatory field missing "
						+ notNullColNamesList.toString());
				throw new DataAccessException(DataAccessExceptionCode.CD_MANDATORY_FIELD,
						DataAccessExceptionCode.MSG_MANDATORY_FIELD.replace("$fieldname",
								notNullColNamesList.toString()),
						sfLoggingContext.getServiceId());
			}

		} else {
			// An empty array is rejected as invalid JSON before any metadata column is examined.
			logger.error("Error occured in validateInsertRecordRequest,invalid json ");
			throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_JSON,
					DataAccessExceptionCode.MSG_INVALID_JSON, sfLoggingContext.getServiceId());
		}
	}

	/**
	 * Consumes the first two entries of the caller's list: the first is discarded and the second
	 * names the returned TableDto. Returns null only for an empty list. A one-element list throws
	 * IndexOutOfBoundsException at the second remove, and an unmodifiable list throws
	 * UnsupportedOperationException.
	 */
	private TableDto getBaseTable(List<PathSegment> segments) {
		int segmentListSize = segments.size();
		if (segmentListSize <= 0) {
			return null;
		}

		segments.remove(0);

		TableDto baseTable = new TableDto();
		PathSegment seg = segments.remove(0);
		baseTable.setName(seg.getPath());

		return baseTable;
	}

	/**
	 * Searches the table's metadata columns in order and returns the first whose name matches
	 * colAlsName ignoring case. If none matches it throws the invalid-field DataAccessException
	 * with the name substituted for "$name". A null tableObj throws NullPointerException.
	 */
	public ColumnDto getThisColumnFromCacheTbl(TableDto tableObj, String colAlsName, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		for (ColumnDto colObj : tableObj.getColumns()) {
			if (colObj.getName().equalsIgnoreCase(colAlsName)) {
				return colObj;
			}
		}

		logger.error("Error occured in getThisColumnFromCacheTbl, invalid field " + colAlsName);
		throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_ENTITY_RELATION_FIELD,
				DataAccessExceptionCode.MSG_INVALID_ENTITY_RELATION_FIELD.replace("$name", colAlsName),
				sfLoggingContext.getServiceId());
	}

	/**
	 * Collects the names of columns that are both createable and non-nullable, that is, the
	 * columns mandatory on insert, into a new mutable list that validateInsertRecordRequest
	 * shrinks as values arrive.
	 */
	private List<String> getNotNullColumnNamesOfTable(TableDto tableObj) {
		List<String> tmpNames = new ArrayList<String>();

		for (ColumnDto colObj : tableObj.getColumns()) {
			if (colObj.isCreateable()) {
				if (!colObj.isNullable()) {
					tmpNames.add(colObj.getName());
				}
			}
		}
		return tmpNames;
	}

	/**
	 * Reads a relationship path whose first segment is "Parent(recordId)" and whose second is a
	 * relationship name, and removes both segments from the caller's list. It returns [recordId,
	 * relationshipName, parentTable]; for example, "Account(001)" then "Contacts" gives ["001",
	 * "Contacts", "Account"].
	 */
	@Override
	public List<String> readPathSegment(List<PathSegment> segments, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		// Fewer than two segments is a bad request.
		if (segments != null && segments.size() < 2) {
			throw new DataAccessException(DataAccessExceptionCode.CD_BAD_REQUEST,
					DataAccessExceptionCode.MSG_BAD_REQUEST, sfLoggingContext.getServiceId());
		}

		PathSegment seg = segments.remove(0);
		final Matcher matcher = INITIAL_SEGMENT_PATTERN.matcher(seg.getPath());

		// getRecordId calls matches(), which must happen before group(2) is read below, since
		// Matcher.group throws IllegalStateException when no match has been made.
		String recordId = getRecordId(matcher, sfLoggingContext);
		seg = segments.remove(0);
		String relationshipName = seg.getPath();
		// Group 2 drops any dotted qualifier, so "ns.Account(001)" gives parent table "Account".
		String parentTable = matcher.group(2);

		List<String> inputParameters = new ArrayList<String>();
		inputParameters.add(recordId);
		inputParameters.add(relationshipName);
		inputParameters.add(parentTable);

		return inputParameters;
	}

	/**
	 * Requires the whole segment to match INITIAL_SEGMENT_PATTERN and to carry a non-empty
	 * parenthesised key. "Account" and "Account()" both leave group 3 null and are rejected with
	 * the relation-URL-pattern error. The returned key is the raw text between the outer
	 * parentheses, with nothing trimmed or unquoted.
	 */
	@Override
	public String getRecordId(final Matcher matcher, SFLoggingContext sfLoggingContext) throws DataAccessException {
		if (!matcher.matches()) {
			logger.error("Error occured in getRecordId, Invalid input parameters sent to the service.");
			throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_RELATION_URL_PATTERN,
					DataAccessExceptionCode.MSG_INVALID_RELATION_URL_PATTERN, sfLoggingContext.getServiceId());
		}

		String recordId = matcher.group(3);
		if (recordId == null) {
			logger.error("Error occured in getRecordId,Invalid input parameters sent to the service.");
			throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_RELATION_URL_PATTERN,
					DataAccessExceptionCode.MSG_INVALID_RELATION_URL_PATTERN, sfLoggingContext.getServiceId());
		}

		return recordId;
	}

	/**
	 * To construct the CriteriaDto objects.
	 *
	 * @param criteriaList
	 *            the list of CriteriaDto objects constructed from the filter query
	 *            parameter.
	 * @param primaryTable
	 *            the TableDto object-the main table for which the relations are
	 *            fetched.
	 * @param filters
	 *            the filter query Parameter
	 * @param cachedTables
	 *            the list of cached tables
	 * @param hybridCriteria
	 *            criteria on columns of another data provider
	 * @param dataProviderId
	 * @throws DataAccessException
	 */
	@Override
	public void buildCriteria(List<CriteriaDto> criteriaList, TableDto primaryTable, String filters,
			Map<String, TableDto> cachedTables, List<CriteriaDto> hybridCriteria, int dataProviderId,
			SFLoggingContext sfLoggingContext) throws DataAccessException {
		if (filters != null) {
			// The filter syntax is column[operator]value, split at the first '[' and the first
			// ']'; for example, "Status[eq]Open" gives column "Status", operator "eq" and value
			// "Open". Text with no '[' or ']' throws StringIndexOutOfBoundsException.
			String newTimeStampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
			// fetch the column name
			String colName = filters.substring(0, filters.indexOf("["));

			// fetch the column value
			String value = filters.substring(filters.indexOf("]") + 1, filters.length());

			// fetch the operator
			String operator = filters.substring(filters.indexOf("[") + 1, filters.indexOf("]"));

			ColumnDto cachedColObj = null;
			int index = 0;
			// A qualified column's table must already be in cachedTables, because nothing is
			// loaded here, and the full "Table.column" text is matched against that table's
			// columns.
			if ((index = colName.indexOf(".")) != -1) {
				String tmpTblName = colName.substring(0, index);
				TableDto tmpTblObj = cachedTables.get(tmpTblName.toLowerCase());
				cachedColObj = getThisColumnFromCacheTbl(tmpTblObj, colName, sfLoggingContext);
			} else {
				cachedColObj = getThisColumnFromCacheTbl(cachedTables.get(primaryTable.getName().toLowerCase()),
						colName, sfLoggingContext);
			}

			// The value is split on commas with surrounding whitespace removed, so "a , b,c" gives
			// [a, b, c]. Each item is type-checked against the column before the list is stored.
			if (operator.equalsIgnoreCase(Clause.INCRITERIA.getName())) {
				InCriteriaDto incriteria = new InCriteriaDto();
				incriteria.setColumn(cachedColObj);
				List<String> items = Arrays.asList(value.split("\\s*,\\s*"));
				for (String item : items) {
					ColumnValueDto columnValueDto = new ColumnValueDto();
					columnValueDto.setColumnName(cachedColObj.getName());
					columnValueDto.setVal(item);
					AfnUtil.validateColumnValueByDatatype(cachedColObj, columnValueDto, newTimeStampFormat,
							sfLoggingContext);
				}

				incriteria.setValues(items);

				// A criterion whose column belongs to the requested data provider, or has provider
				// id 0, goes to criteriaList; any other goes to hybridCriteria. The same routing
				// is repeated for every criterion built below.
				if (incriteria.getColumn().getDataProviderId() == dataProviderId
						|| incriteria.getColumn().getDataProviderId() == 0) {
					criteriaList.add(incriteria);
				} else {
					hybridCriteria.add(incriteria);
				}

			} else if (cachedColObj != null && cachedColObj.getDatatype() != null
					&& operator.equalsIgnoreCase(Clause.BETWEEN.getName())) {
				// The range splits at the first comma and trims both sides, so "10, 20" gives
				// start "10" and end "20". A value without a comma throws
				// StringIndexOutOfBoundsException.
				String start = value.substring(0, value.indexOf(",")).trim();
				String end = value.substring(value.indexOf(",") + 1, value.length()).trim();
				if (!start.getClass().getSimpleName().equalsIgnoreCase("string")
						|| !end.getClass().getSimpleName().equalsIgnoreCase("string")) {
					logger.error(
							"Error occured in buildCriteria,expected string input in between clause but occured"
									+ start.getClass().getSimpleName());
					throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_INPUT_FORMAT,
							DataAccessExceptionCode.MSG_INVALID_INPUT_FORMAT,
							sfLoggingContext.getServiceId());
				}
				// Integer-family datatypes are parsed with Integer.parseInt, so "10.5" or an
				// out-of-range number is reported as an invalid integer format.
				if (cachedColObj.getDatatype().equalsIgnoreCase(Datatype.INT2.getName())
						|| cachedColObj.getDatatype().equalsIgnoreCase(Datatype.INT4.getName())
						|| cachedColObj.getDatatype().equalsIgnoreCase(Datatype.SERIAL.getName())
						|| cachedColObj.getDatatype().equalsIgnoreCase(Datatype.INT8.getName())
						|| cachedColObj.getDatatype().equalsIgnoreCase(Datatype.INTEGER.getName())) {
					BetweenDto between = new BetweenDto();
					between.setColumn(cachedColObj);
					try {
						IntegerRangeDto integerRangeDto = new IntegerRangeDto();
						integerRangeDto.setStart(Integer.parseInt(start));
						integerRangeDto.setEnd(Integer.parseInt(end));
						between.setIntegerRangeDto(integerRangeDto);
					} catch (Exception e) {
						logger.error(
								"Error occured in buildCriteria,Invalid integer format entered in the between clause expected format expected format is integer only");
						throw new DataAccessException(
								DataAccessExceptionCode.CD_INVALID_INPUT_FORMAT_INTEGER,
								DataAccessExceptionCode.MSG_INVALID_INPUT_FORMAT_INTEGER,
								sfLoggingContext.getServiceId());
					}
					if (between.getColumn().getDataProviderId() == dataProviderId
							|| between.getColumn().getDataProviderId() == 0) {
						criteriaList.add(between);
					} else {
						hybridCriteria.add(between);
					}
				} else if (cachedColObj.getDatatype().equalsIgnoreCase(Datatype.VARCHAR.getName())
						|| cachedColObj.getDatatype().equalsIgnoreCase(Datatype.STRING.getName())) {
					// Text datatypes keep both bounds as trimmed strings with no further
					// conversion.
					BetweenDto between = new BetweenDto();
					between.setColumn(cachedColObj);
					try {
						StringRangeDto stringRangeDto = new StringRangeDto();
						stringRangeDto.setStart(start);
						stringRangeDto.setEnd(end);
						between.setStringRangeDto(stringRangeDto);
					} catch (Exception e) {
						logger.error(
								"Error occured in buildCriteria,Invalid string format entered in the between clause expected format expected format is string only");
						throw new DataAccessException(
								DataAccessExceptionCode.CD_INVALID_INPUT_FORMAT,
								DataAccessExceptionCode.MSG_INVALID_INPUT_FORMAT,
								sfLoggingContext.getServiceId());
					}

					if (between.getColumn().getDataProviderId() == dataProviderId
							|| between.getColumn().getDataProviderId() == 0) {
						criteriaList.add(between);
					} else {
						hybridCriteria.add(between);
					}
				} else if (cachedColObj.getDatatype().equalsIgnoreCase(Datatype.TIMESTAMP.getName())
						|| cachedColObj.getDatatype().equalsIgnoreCase(Datatype.DATE.getName())
						|| cachedColObj.getDatatype()
								.equalsIgnoreCase(Datatype.TIMESTAMP_WITH_TIMEZONE.getName())) {
					// Date and timestamp columns parse both bounds with the DateFormatter.DATE
					// pattern. SimpleDateFormat.parse reads from the start of the text and may
					// ignore trailing characters, and a ParseException becomes the invalid-date
					// error.
					DateRangeDto daterange = new DateRangeDto();
					BetweenDto between = new BetweenDto();
					between.setColumn(cachedColObj);
					try {
						SimpleDateFormat formatter = new SimpleDateFormat(DateFormatter.DATE.getName());
						daterange.setStart(formatter.parse(start));
						daterange.setEnd(formatter.parse(end));
					} catch (ParseException e) {
						logger.error(
								"Error occured in buildCriteria, Invalid date format entered in the between clause expected format expected format is"
										+ DateFormatter.DATE.getName());
						throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_DATE_FORMAT,
								DataAccessExceptionCode.MSG_INVALID_DATE_FORMAT,
								sfLoggingContext.getServiceId());
					}
					between.setDateRangeDto(daterange);

					if (between.getColumn().getDataProviderId() == dataProviderId
							|| between.getColumn().getDataProviderId() == 0) {
						criteriaList.add(between);
					} else {
						hybridCriteria.add(between);
					}
				} else if (cachedColObj.getDatatype().equalsIgnoreCase(Datatype.FLOAT.getName())) {
					BetweenDto between = new BetweenDto();
					between.setColumn(cachedColObj);
					try {
						FloatRangeDto floatRangeDto = new FloatRangeDto();
						floatRangeDto.setStart(Float.parseFloat(start));
						floatRangeDto.setEnd(Float.parseFloat(end));
						between.setFloatRangeDto(floatRangeDto);
					} catch (Exception e) {
						logger.error(
								"Error occured in buildCriteria,Invalid float format entered in the between clause expected format expected format is floatonly");
						throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_INPUT_FORMAT_FLOAT,
								DataAccessExceptionCode.MSG_INVALID_INPUT_FORMAT_FLOAT,
								sfLoggingContext.getServiceId());
					}

					if (between.getColumn().getDataProviderId() == dataProviderId
							|| between.getColumn().getDataProviderId() == 0) {
						criteriaList.add(between);
					} else {
						hybridCriteria.add(between);
					}
				} else {
					// Any other datatype, for example a boolean column, cannot be used with a
					// range and is rejected.
					logger.error(
							"Error occured in buildCriteria,Invalid datatype as input to the between clause");
					throw new DataAccessException(
							DataAccessExceptionCode.CD_INVALID_INPUT_DATA_TYPE_FOR_BETWEEN,
							DataAccessExceptionCode.MSG_INVALID_INPUT_DATA_TYPE_FOR_BETWEEN,
							sfLoggingContext.getServiceId());
				}
			} else {
				// A value that AfnUtil recognises as a date or time may be used only with "eq".
				// That "eq" is widened into an inclusive range: the column is at least the start
				// time and at most the end time AfnUtil derives from the value.
				boolean isValueDateTimeType = AfnUtil.isDateTimeType(value);
				if (isValueDateTimeType && !operator.equals("eq")) {
					DataAccessException e = new DataAccessException(
							DataAccessExceptionCode.CD_INVALID_OPERATOR, DataAccessExceptionCode.MSG_INVALID_OPERATOR
									.replace("$name", operator).replace("$column", colName).replace("$value", value),
							sfLoggingContext.getServiceId());
					logger.error(String.format("Error occured in buildCriteria,Invalid operator %s %s",
							operator, e.getMessage()));
					throw e;
				}

				if (isValueDateTimeType) {
					// Both bounds are formatted with the same millisecond, zone-offset layout used
					// for filters elsewhere in this class.
					final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

					MatchDto startCriteria = new MatchDto();
					startCriteria.setColumn(cachedColObj);
					startCriteria.setMatchType(Operators.GREATHERTHANEQUALS.getName());
					DateTime startDate = AfnUtil.getStartTime(value);
					// If AfnUtil yields no start time the lower bound is omitted, leaving at most
					// the upper bound below.
					if (startDate != null) {
						String formattedStartDate = startDate.toString(fmt);

						// For DATE columns only the text before 'T' is kept, so the formatted
						// timestamp becomes a bare year-month-day value.
						if (cachedColObj.getDatatype().equalsIgnoreCase(Datatype.DATE.getName())) {
							formattedStartDate = formattedStartDate.substring(0, formattedStartDate.indexOf('T'));
						}

						startCriteria.setValue(formattedStartDate);

						if (startCriteria.getColumn().getDataProviderId() == dataProviderId
								|| startCriteria.getColumn().getDataProviderId() == 0) {
							criteriaList.add(startCriteria);
						} else {
							hybridCriteria.add(startCriteria);
						}
					}

					MatchDto endCriteria = new MatchDto();
					endCriteria.setColumn(cachedColObj);
					endCriteria.setMatchType(Operators.LESSTHANEQUALS.getName());
					DateTime endDate = AfnUtil.getEndTime(value);
					// Like the start, the upper bound is added only when AfnUtil yields an end
					// time; if it yields neither, no criterion is added.
					if (endDate != null) {
						String formattedEndDate = endDate.toString(fmt);

						if (cachedColObj.getDatatype().equalsIgnoreCase(Datatype.DATE.getName())) {
							formattedEndDate = formattedEndDate.substring(0, formattedEndDate.indexOf('T'));
						}

						endCriteria.setValue(formattedEndDate);

						if (endCriteria.getColumn().getDataProviderId() == dataProviderId
								|| endCriteria.getColumn().getDataProviderId() == 0) {
							criteriaList.add(endCriteria);
						} else {
							hybridCriteria.add(endCriteria);
						}
					}
				} else {
					MatchDto match = new MatchDto();
					match.setColumn(cachedColObj);
					// The operator text is translated to a match type by AfnUtil.getOperator, and
					// the raw value is stored as the comparison value.
					match.setMatchType(AfnUtil.getOperator(operator));

					if ("null".equalsIgnoreCase(value)) {
						match.setValue(null);
					}

					match.setValue(value);

					// The plain match goes through the same data-provider routing as every other
					// criterion.
					if (match.getColumn().getDataProviderId() == dataProviderId
							|| match.getColumn().getDataProviderId() == 0) {
						criteriaList.add(match);
					} else {
						hybridCriteria.add(match);
					}
				}
			}
		}
	}

	/**
	 * Parses a raw query string such as "Account?$select=Name&$orderby=Name" into one
	 * SelectQueryDto and returns it directly. If the string contains '?', the text before it
	 * replaces the tableName argument; otherwise the whole string is read as clauses for
	 * tableName. Unlike parseUriToSelectQuery, it adds no path-based IN criterion, no default
	 * column list and no app or service ids. It also writes only the filter part into the oData
	 * string.
	 */
	public SelectQueryDto generateSQLQueryDtoFromOdataQueryString(String objServiceName, String queryString,
			String tableName, SFLoggingContext sfLoggingContext) throws DataAccessException {

		try {
			TableDto primaryTable = null;
			String queryClausesStr = null;

			// The first '?' decides the split, so "Account?$filter=a eq 'x?y'" keeps everything
			// after the first '?' as clauses.
			if (queryString.indexOf("?") != -1) {
				tableName = queryString.substring(0, queryString.indexOf("?"));
				queryClausesStr = queryString.substring(queryString.indexOf("?") + 1);
			} else {
				queryClausesStr = queryString;
			}

			// The primary table here is the metadata object itself, so it appears both in the
			// query's tables and in cachedTables.
			primaryTable = LocalMetadataDaoFactory.getLocalMetadataDao()
					.getLocalMetaDataObjectFields(objServiceName, tableName, sfLoggingContext);

			List<SelectQueryDto> queries = new ArrayList<SelectQueryDto>();
			SelectQueryDto query = new SelectQueryDto();
			List<CriteriaDto> criterias = new ArrayList<CriteriaDto>();
			Map<String, TableDto> cachedTables = new HashMap<String, TableDto>();
			ChildRelationshipDto childRelationshipObj = new ChildRelationshipDto();
			Map<String, List<CriteriaDto>> relationshipChilds = new HashMap<String, List<CriteriaDto>>();
			int limit = -1;
			int offset = -1;
			boolean distinct = false;
			String batchIdentifier = null;

			cachedTables.put(tableName.toLowerCase(), primaryTable);

			// Clauses are split on '&' with empty pieces dropped, so a filter whose text contains
			// '&' is cut at that point.
			StringTokenizer tokenizer = new StringTokenizer(queryClausesStr, "&");
			ArrayList<String> querySplits = new ArrayList<String>(5);
			int count = 0;
			while (tokenizer.hasMoreTokens()) {
				querySplits.add(tokenizer.nextToken());
				count++;
			}

			String selectString = "";
			String filterString = "";
			String orderbyString = "";
			String limitString = "";
			String skipString = "";
			String offsetString = "";
			String distinctString = "";
			String batchString = "";
			String groupString = "";
			for (int i = 0; i < querySplits.size(); i++) {
				String queryParam = querySplits.get(i).trim();
				// Each clause must contain '=', or substring throws. Only the first '=' separates
				// name from value, and names are compared exactly and case-sensitively, so
				// "$Filter" is ignored like any unknown parameter.
				String paramType = queryParam.substring(0, queryParam.indexOf("="));
				if (paramType.equals("$select")) {
					selectString = queryParam.substring(queryParam.indexOf("=") + 1);
				} else if (paramType.equals("$filter")) {
					filterString = queryParam.substring(queryParam.indexOf("=") + 1);
				} else if (paramType.equals("$orderby")) {
					orderbyString = queryParam.substring(queryParam.indexOf("=") + 1);
				} else if (paramType.equals("$limit")) {
					limitString = queryParam.substring(queryParam.indexOf("=") + 1);
				} else if (paramType.equals("$skip")) {
					skipString = queryParam.substring(queryParam.indexOf("=") + 1);
				} else if (paramType.equals("$offset")) {
					offsetString = queryParam.substring(queryParam.indexOf("=") + 1);
				} else if (paramType.equals("$distinct")) {
					distinctString = queryParam.substring(queryParam.indexOf("=") + 1);
				} else if (paramType.equals("$nextBatch")) {
					batchString = queryParam.substring(queryParam.indexOf("=") + 1);
				} else if (paramType.equals("$group")) {
					groupString = queryParam.substring(queryParam.indexOf("=") + 1);
				}
			}

			query.getTables().add(primaryTable);

			ColumnDto col1 = new ColumnDto();
			col1.setName("Id");
			col1.setSourceFieldName("Id");
			col1.setTable(primaryTable.getName());

			try {

				// Each clause is applied only when present; empty strings stand for absent
				// parameters in this method.
				if (!selectString.isEmpty()) {
					parseSelectQueryParam(objServiceName, selectString, query, cachedTables, primaryTable,
							sfLoggingContext);
				}
				String criteriaString = "";

				if (filterString != null && !filterString.isEmpty()) {
					// parseFilter copies the still-empty criterias list, so the complex criteria
					// is the parsed filter alone.
					parseFilter(query, criterias, primaryTable.getName(), filterString, cachedTables,
							sfLoggingContext);
				}

				// An absent $limit or $skip gives 0, and non-numeric text throws
				// NumberFormatException, which the outer catch wraps.
				limit = (!limitString.isEmpty()) ? Integer.parseInt(limitString) : 0;
				offset = (!skipString.isEmpty()) ? Integer.parseInt(skipString) : 0;

				if (!orderbyString.isEmpty()) {
					parseOrderQueryParam(objServiceName, orderbyString, query, cachedTables, primaryTable,
							sfLoggingContext);
				}

				if (!groupString.isEmpty()) {
					parseGroupQueryParam(objServiceName, groupString, query, cachedTables, primaryTable,
							sfLoggingContext);
				}

				if (!distinctString.isEmpty()) {
					distinct = parseDistinctQueryParam(distinctString);
				}

				if (!batchString.isEmpty()) {
					// batchIdentifier stays null when $nextBatch is absent, unlike
					// parseUriToSelectQuery, which stores an empty string.
					batchIdentifier = parseBatchQueryParam(batchString);
				}

				query.setCriterias(criterias);
				query.setLimit(limit);
				query.setOffset(offset);
				query.setDistinct(distinct);
				query.setBatchIdentifier(batchIdentifier);
				return query;
			} catch (DataAccessException e) {
				// The exception is logged here and rethrown, then caught again by the outer
				// Throwable catch, logged a second time and wrapped.
				logger.error(String.format(
						"Error occured in generateSQLQueryDtoFromOdataQueryString,Exception occured while parsing odata query.. query:%s error:%s",
						queryString, e.getMessage()), e);
				throw e;
			}
		} catch (Throwable ex) {
			// Every other failure, Errors included, is logged with the original query string and
			// wrapped with the service id.
			logger.error(String.format(
					"Error occured in generateSQLQueryDtoFromOdataQueryString,Exception occured while parsing odata query.. query:%s error:%s",
					queryString, ex.getMessage()), ex);
			throw new DataAccessException(ex, sfLoggingContext.getServiceId());
		}
	}

	/**
	 * Update the complex criteria by adding the related criteria with AND.
	 * 
	 * @param tmpCriteriaList
	 *            - list of related criteria
	 * @param complexCriteriaObj
	 *            - actual complex criteria that we want to modify.
	 * @return modified complex criteria.
	 */
	private CriteriaDto updateComplexCriteriaWithRelatedCriterias(List<CriteriaDto> tmpCriteriaList,
			CriteriaDto complexCriteriaObj) {
		CriteriaDto tmpCrtObj = null;

		// The related criteria are folded from the left, so [A, B, C] becomes And(And(A, B), C).
		// That chain is then ANDed in front of the complex criteria, or returned alone when the
		// complex criteria is null. An empty list returns the complex criteria unchanged.
		for (CriteriaDto crtObj : tmpCriteriaList) {
			if (tmpCrtObj == null) {
				tmpCrtObj = crtObj;
			} else {
				tmpCrtObj = new AndDto(tmpCrtObj, crtObj);
			}
		}

		if (tmpCrtObj != null) {
			if (complexCriteriaObj != null) {
				complexCriteriaObj = new AndDto(tmpCrtObj, complexCriteriaObj);
			} else {
				complexCriteriaObj = tmpCrtObj;
			}
		}

		return complexCriteriaObj;
	}

}

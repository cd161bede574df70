/*
 * Declares the parsing layer that StringParserQueryBuilder reaches through UriParserFactory. It
 * turns URI filters, path segments and payloads into query and criteria DTOs. Table metadata
 * travels in a map of TableDto, so filter and criteria parsing can reuse tables already resolved;
 * validateDataFilter seeds that map keyed by the lower-cased table name.
 */
package com.wellato.foundation.common.query;

import com.wellato.foundation.common.dataaccess.dto.ColumnValueDto;
import com.wellato.foundation.common.dataaccess.dto.CriteriaDto;
import com.wellato.foundation.common.dataaccess.dto.DeleteQueryDto;
import com.wellato.foundation.common.dataaccess.dto.InsertQueryDto;
import com.wellato.foundation.common.dataaccess.dto.QueryDto;
import com.wellato.foundation.common.dataaccess.dto.SelectQueryDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateQueryDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.model.SFLoggingContext;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.ws.rs.core.PathSegment;

public interface IUriParser {
	/**
	 * StringParserQueryBuilder.validateDataFilter calls this with a fresh SelectQueryDto and an
	 * empty criteria list, and it ignores the returned CriteriaDto, so it relies only on whether
	 * this throws.
	 */
	public CriteriaDto parseFilter(QueryDto queryDto, List<CriteriaDto> criterias, String tableName, String dataFilter,
			Map<String, TableDto> cachedTables, SFLoggingContext sfLoggingContext) throws DataAccessException;

	public List<SelectQueryDto> parseUriToSelectQuery(Map<String, String[]> info, List<PathSegment> segments,
			SFLoggingContext sfLoggingContext) throws DataAccessException;

	public List<UpdateQueryDto> parsePayloadToUpdateQuery(String objServiceName, String tableName, UpdateDto updateDto,
			SFLoggingContext sfLoggingContext) throws DataAccessException;

	public List<DeleteQueryDto> parsePayloadToDeleteQuery(String objServiceName, Map<String, String[]> info,
			String tableName, SFLoggingContext sfLoggingContext) throws DataAccessException;

	public List<InsertQueryDto> parsePayloadToInsertQuery(String objServiceName, String tableName,
			ColumnValueDto[] colVal, SFLoggingContext sfLoggingContext) throws DataAccessException;

	public void buildCriteria(List<CriteriaDto> criterias, TableDto table, String dataFilter,
			Map<String, TableDto> cachedTables, List<CriteriaDto> subCriterias, int index,
			SFLoggingContext sfLoggingContext) throws DataAccessException;

	/**
	 * createInsertQueryForAssociation reads the first three returned strings as parent record id,
	 * relationship name and parent table name, and it rejects a list with fewer than three
	 * entries.
	 */
	public List<String> readPathSegment(List<PathSegment> segments, SFLoggingContext sfLoggingContext)
			throws DataAccessException;

	/**
	 * StringParserQueryBuilder reads matcher.group(2) straight after this call, so it depends on
	 * the matcher having been matched by the time this returns.
	 */
	public String getRecordId(Matcher matcher, SFLoggingContext sfLoggingContext) throws DataAccessException;

}

/*
 * Declares how request input (query-parameter maps, JAX-RS path segments, UriInfo and payload
 * DTOs) is turned into select, update, delete and insert query DTOs. It also declares two helpers
 * for linking two records through a relationship. Every method takes the request's logging context
 * and reports bad input as a DataAccessException.
 */
package com.wellato.foundation.common.query;

import com.wellato.foundation.common.dataaccess.dto.ColumnValueDto;
import com.wellato.foundation.common.dataaccess.dto.DeleteQueryDto;
import com.wellato.foundation.common.dataaccess.dto.InsertQueryDto;
import com.wellato.foundation.common.dataaccess.dto.SelectQueryDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateQueryDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.model.SFLoggingContext;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

public interface IQueryBuilder {

	public List<SelectQueryDto> createSelectQuery(Map<String, String[]> info, List<PathSegment> segments,
			SFLoggingContext sfLoggingContext) throws DataAccessException;

	public List<UpdateQueryDto> createUpdateQuery(String objServiceName, String tableName, UpdateDto updateDto,
			SFLoggingContext sfLoggingContext) throws DataAccessException;

	/**
	 * The info map is a raw type here, while the matching IUriParser delete method takes
	 * Map<String, String[]>.
	 */
	public List<DeleteQueryDto> createDeleteQuery(String objServiceName, Map info, String tableName,
			SFLoggingContext sfLoggingContext) throws DataAccessException;

	public List<InsertQueryDto> createInsertQuery(String objServiceName, String tableName, ColumnValueDto[] colVal,
			SFLoggingContext sfLoggingContext) throws DataAccessException;

	/**
	 * In StringParserQueryBuilder, tables and recordId are outputs as well as inputs: the caller
	 * passes a mutable list and an array, and the builder writes the parent table, junction table
	 * and parent record id into them.
	 */
	public InsertQueryDto createInsertQueryForAssociation(String objServiceName, List<String> tables, int[] recordId,
			List<PathSegment> segments, ColumnValueDto[] columnValues, SFLoggingContext sfLoggingContext)
			throws DataAccessException;

	/**
	 * In StringParserQueryBuilder, recordId needs room for two ids (parent at index 0, child at
	 * index 1), and the returned list holds the table names.
	 */
	public List<String> parseInputForAssociation(int[] recordId, List<PathSegment> segments,
			SFLoggingContext sfLoggingContext) throws DataAccessException;

	public SelectQueryDto createQueryForDeletedRecords(UriInfo uriInfo, String tableName,
			SFLoggingContext sfLoggingContext) throws DataAccessException;

}

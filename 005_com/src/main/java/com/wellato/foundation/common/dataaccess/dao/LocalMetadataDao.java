/*
 * Declares lookups for locally held object metadata: a table descriptor for one object, or for
 * every object of an object service, relationship details by name or numeric id, and a referencing
 * field name for a junction table. Every method reports failure as DataAccessException, and all
 * but getLocalMetaData also take a logging context.
 */
package com.wellato.foundation.common.dataaccess.dao;

import com.wellato.foundation.common.dataaccess.dto.ChildRelationshipDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.model.SFLoggingContext;

import java.util.List;

public interface LocalMetadataDao {

	/**
	 * objectName picks one object within the object service named by objServiceName.
	 */
	public abstract TableDto getLocalMetaDataObjectFields(String objServiceName, String objectName, SFLoggingContext sfLoggingContext) throws DataAccessException;

	public abstract List <TableDto> getLocalMetaData(String objServiceName) throws DataAccessException;

	public abstract TableDto getLocalMetaDataObjectFieldsByEntName(String objServiceName, String objectName, SFLoggingContext sfLoggingContext) throws DataAccessException;

	public abstract ChildRelationshipDto getRelationshipDetails(String relationshipName, SFLoggingContext sfLoggingContext) throws DataAccessException;

	public abstract String getReferencingFieldName(String entityName, String junctionTable, SFLoggingContext sfLoggingContext) throws DataAccessException;

	public abstract ChildRelationshipDto getRelationshipDetailsFromRelationshipId(int relationshipId, SFLoggingContext sfLoggingContext) throws DataAccessException;

}

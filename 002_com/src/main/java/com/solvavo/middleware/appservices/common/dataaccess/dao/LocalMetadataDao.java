/*
 * Contract for reading an application's local table metadata: one call fetches a single object's
 * TableDto by id, the other every TableDto for the application, and both may throw
 * DataAccessException.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dao;

import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.List;

/**
 * Defines interface for accessing fabric dao.
 *
 */
public interface LocalMetadataDao {
    
    TableDto getLocalMetaDataObjectFields(ApplicationMetadata appMetadata, String objectId)
            throws DataAccessException;

    List<TableDto> getLocalMetaData(ApplicationMetadata appMetadata) throws DataAccessException;
}

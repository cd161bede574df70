/*
 * Declares one operation that returns object service metadata for an application as a ResponseDto,
 * reporting failures as DataAccessException.
 */
package com.solvavo.middleware.objservices.metadata;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ResponseDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

public interface IObjectServiceMetadata {

	public ResponseDto getObjectServiceMetadata(
			ApplicationMetadata applicationMetadata) throws DataAccessException;
}

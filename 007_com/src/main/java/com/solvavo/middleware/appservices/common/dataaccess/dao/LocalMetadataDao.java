/*
 * Reads object metadata for an application version as TableDto values, either for one named object
 * or for all objects, and reports failures as DataAccessException.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dao;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;

import java.util.List;

public interface LocalMetadataDao {
	 
	TableDto getLocalMetaDataObjectFields(AppVersion appVerison, String objectName) throws DataAccessException;
 
	List<TableDto> getLocalMetaData(AppVersion appVersion) throws DataAccessException;

}

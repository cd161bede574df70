/*
 * Builds the metadata response string for an app version. With an object name it reads the fields
 * of that single table from the local metadata store; otherwise it reads every table. The chosen
 * data is set on a ResponseDto, serialised with json-lib and wrapped as {"Metadata": ...}.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ResponseDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.factory.LocalMetadataDaoFactory;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public final class AfnServletHelper {

	public static String performGetMetdata(AppVersion appVersion, String objectName, HttpServletRequest request,
			HttpServletResponse response) throws DataAccessException, IOException {

		String metadata = "";
		ResponseDto responseDto = new ResponseDto();
		// A null objectName selects the all-tables listing, while an empty string is still looked
		// up as an object name.
		if (objectName != null) {
			TableDto tableDto = LocalMetadataDaoFactory.getLocalMetadataDao().getLocalMetaDataObjectFields(appVersion,
					objectName);
			responseDto.setTable(tableDto);
			metadata = "{\"Metadata\":" + JSONObject.fromObject(responseDto) + "}";

		} else {
			List<TableDto> tableDtos = LocalMetadataDaoFactory.getLocalMetadataDao().getLocalMetaData(appVersion);

			responseDto.setTables(tableDtos);
			metadata = "{\"Metadata\":" + JSONObject.fromObject(responseDto) + "}";
		}

		return metadata;
	}

	private AfnServletHelper() {
	}

}

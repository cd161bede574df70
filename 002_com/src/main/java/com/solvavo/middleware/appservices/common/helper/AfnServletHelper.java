/*
 * Builds the application metadata JSON returned to clients, choosing the shape from the
 * X-Kony-Service-Version parameter. "1.0" with an object id returns one table from the local
 * metadata DAO. "2.0" returns the full object-service metadata serialized by Gson. Anything else
 * returns all local tables. Each shape is stamped with the app-cache timestamp for the requested
 * app version. A second entry point returns the stored metadata diff since a millisecond
 * timestamp, or fails if there is none.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.google.gson.GsonBuilder;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ResponseDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.factory.LocalMetadataDaoFactory;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.metadata.CustomSerializerForFieldDto;
import com.solvavo.middleware.objservices.metadata.FieldDto;
import com.solvavo.middleware.objservices.metadata.IObjectServiceMetadata;
import com.solvavo.middleware.objservices.metadata.MetadataUtils;
import com.solvavo.middleware.objservices.metadata.ObjectServiceMetadataImpl;
import com.solvavo.middleware.request.parser.RequestData;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

import net.sf.json.JSONObject;

/**
 *
 * @class AfnServletHelper
 *        a helper class for serving application metadata
 */
public final class AfnServletHelper {

    /**
     * Returns the Application Metadata.
     * @param requestData
     * @param requestURI
     * @return
     * @throws DataAccessException
     * @throws IOException
     */
    public static String performGetMetadata(RequestData requestData, String requestURI) throws DataAccessException, IOException {

        String metadata = "";
        ResponseDto responseDto = null;
        // Read before branching, so every metadata shape carries the same app-version timestamp
        // through MetadataUtils.setResponseDto.
        Timestamp timestamp = requestData.getAppMetadata().getAppCache()
                .getTimestamp(requestData.getAppVersion());
        String objectName = requestData.getObjectId();

        // The value is cast to String, so a non-string parameter would fail here with
        // ClassCastException.
        String metadataVersionRequested = (String) requestData.getCustomParam("X-Kony-Service-Version");

        // Both conditions are needed: version "1.0" with a null object id falls through to the
        // final branch and returns all tables.
        if (objectName != null && "1.0".equals(metadataVersionRequested)) {

            responseDto = new ResponseDto();

            TableDto tableDto = LocalMetadataDaoFactory.getLocalMetadataDao()
                    .getLocalMetaDataObjectFields(requestData.getAppMetadata(), objectName);
            // Uses setTable for a single table, whereas the default branch uses setTables for a
            // list.
            responseDto.setTable(tableDto);
            MetadataUtils.setResponseDto(responseDto, timestamp);

            // Serialize Response Object to Json
            metadata = "{\"" + "Metadata" + "\":" + JSONObject.fromObject(responseDto) + "}";
        }
        // check for version 2.0 else return the metadata by default.
        else if ("2.0".equals(metadataVersionRequested)) {

            // The 2.0 branch ignores objectName and always returns metadata for the whole
            // application.
            IObjectServiceMetadata objectServiceMetadata = new ObjectServiceMetadataImpl();
            responseDto = objectServiceMetadata.getObjectServiceMetadata(requestData.getAppMetadata());
            MetadataUtils.setResponseDto(responseDto, timestamp);

            // Serialize Response Object to Json
            GsonBuilder gsonBuilder = new GsonBuilder();
            // The custom FieldDto serializer applies only to this Gson path; the other branches
            // use json-lib's JSONObject.
            gsonBuilder.registerTypeAdapter(FieldDto.class, new CustomSerializerForFieldDto());
            metadata = MetadataUtils.getGsonStringFromResponseDto(responseDto, gsonBuilder);
        } else {

            // The default branch also covers missing, unknown and "1.0"-without-object requests.
            responseDto = new ResponseDto();

            List<TableDto> tableDtos = LocalMetadataDaoFactory.getLocalMetadataDao()
                    .getLocalMetaData(requestData.getAppMetadata());
            responseDto.setTables(tableDtos);
            MetadataUtils.setResponseDto(responseDto, timestamp);

            // Serialize Response Object to Json
            metadata = "{\"" + "Metadata" + "\":" + JSONObject.fromObject(responseDto) + "}";
        }

        return metadata;
    }

    /**
     * Returns the Application Metadata changes since the given timestamp.
     *
     * @param appVersion - application version
     * @param timestamp - String timestamp of the object in milliseconds
     * @param objectName - String object Name
     * @param requestData - RequestData
     * @return
     * @throws ObjectServicesException
     */
    public static String performGetIncrementalMetadata(AppVersion appVersion, String timestamp, String objectName,
                                                       RequestData requestData)
            throws ObjectServicesException {

        // Long.parseLong throws NumberFormatException, not ObjectServicesException, for a null or
        // non-numeric value. "5000" becomes a Timestamp 5000 ms after the epoch.
        Timestamp appDifftimestamp = new Timestamp(Long.parseLong(timestamp));
        String metadata = requestData.getAppMetadata().getAppCache().getAppDiffResult(appVersion,
                appDifftimestamp);
        // A null diff for that timestamp is reported as an invalid timestamp filter, carrying the
        // raw string the caller sent.
        if (metadata == null) {
            throw new ObjectServicesException(Opstatus.OBJECT_SERVICES_INVALID_TIMESTAMP_FILTER, timestamp);
        }
        return metadata;
    }

    /**
     * Private constructor: the class only holds static methods.
     */
    private AfnServletHelper() {
        super();
    }
}

/*
 * Builds a response that describes every object of an application's object service, grouped by
 * namespace. getObjectServiceMetadata copies the service config into the response and then calls
 * getObjectDtoFromObject for each object name. That method fills an ObjectDto from the object's
 * metadata and appends it to a shared map keyed by namespace. Each map entry then becomes a
 * NamespaceDto marked with the CREATE action. A null application, or one that yields no
 * namespaces, ends in a DataAccessException.
 */
package com.solvavo.middleware.objservices.metadata;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ResponseDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.metadata.DeltaContextFieldObject;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.SoftDeleteFieldObject;
import com.solvavo.middleware.registry.impl.ActionBean;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectServiceMetadataImpl implements IObjectServiceMetadata {

    /**
     * Namespaces come out in HashMap iteration order, so their order in the response is not fixed.
     */
    @Override
    public ResponseDto getObjectServiceMetadata(ApplicationMetadata appMetadata) throws DataAccessException {
        ResponseDto responseDto = new ResponseDto();
        // Shared accumulator filled by getObjectDtoFromObject; keys are namespace prefixes, with
        // "" for object ids that have no dot.
        Map<String, List<ObjectDto>> namespaceMap = new HashMap<String, List<ObjectDto>>();
        List<NamespaceDto> namespaceDtos = null;
        if (appMetadata != null) {
            namespaceDtos = new ArrayList<>();
            ObjectServiceConfig.setObjectServiceConfigToResponseDto(responseDto, appMetadata);
            List<String> objectNames = appMetadata.getObjectNames();
            for (String objectName : objectNames) {
                getObjectDtoFromObject(appMetadata, objectName, namespaceMap);
            }
            if (namespaceMap != null && namespaceMap.size() > 0) {
                for (Map.Entry<String, List<ObjectDto>> entry : namespaceMap.entrySet()) {
                    NamespaceDto namespaceDto = new NamespaceDto("");
                    namespaceDto.setName(entry.getKey());
                    namespaceDto.setAction(ActionBean.Actions.CREATE.name());
                    namespaceDto.setObjects(entry.getValue());
                    namespaceDtos.add(namespaceDto);
                }
            }
            // The list is empty when the application has no object names, so an empty service is
            // reported as not found rather than returned empty.
            if (namespaceDtos.size() == 0)
                throw new DataAccessException(Opstatus.DATA_ACCESS_OBJECT_NOT_FOUND);
            responseDto.setNamespaces(namespaceDtos);
            return responseDto;

        } else {
            throw new DataAccessException(Opstatus.DATA_ACCESS_OBJECT_SERVICE_NOT_FOUND);
        }
    }

    /**
     * Builds one ObjectDto for objectID and appends it to its namespace's list in namespaceMap,
     * creating that list on first use.
     */
    private void getObjectDtoFromObject(ApplicationMetadata appMetadata, String objectID,
            Map<String, List<ObjectDto>> namespaceMap) {

        ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectID);
        String namespace = objectID.contains(".") ? objectID.split("\\.")[0] : "";
        List<ObjectDto> objectDtoList = null;
        if (namespaceMap != null) {
            objectDtoList = namespaceMap.get(namespace);
            if (objectDtoList == null) {
                objectDtoList = new ArrayList<>();
            }
        }
        ObjectDto objectDto = new ObjectDto("");
        objectDto.setName(objectID.contains(".") ? objectID.split("\\.")[1] : objectID);
        objectDto.setKey(objectMetadata.getPrimaryKeys());
        MetadataUtils.setObjectParamsToObjectDto(objectMetadata.getObjectParamMap(), objectDto);
        objectDto.setObject_group(appMetadata.getObjectGroupMap().get(objectID).getName());
        objectDto.setRelationships(objectMetadata.getRelationshipMetadata());
        objectDto.setUnique_keys(objectMetadata.getUniqueKeys());
        MetadataUtils.setFieldMetadataToObjectDto(objectMetadata.getFieldMetadataMap(), objectDto);
        objectDto.setIndexes(objectMetadata.getIndexes());
        SoftDeleteFieldObject softDeleteObject = objectMetadata.getSoftDeleteFieldObj();
        // The soft-delete and delta-context field names are set only when the metadata defines
        // them; otherwise this method leaves them unset.
        if (softDeleteObject != null) {
            objectDto.setSoftdelete_field(softDeleteObject.getSoftDeleteFieldName());
        }
        DeltaContextFieldObject deltaContextObject = objectMetadata.getDeltaContextfieldObj();
        if (deltaContextObject != null) {
            objectDto.setDelta_context_field(deltaContextObject.getDeltaContextFieldName());
        }
        MetadataUtils.setSupportedObjectsForEachOperation(appMetadata.getOperatonMapingByObjectId(objectID),
                objectDto);
        if (namespaceMap != null) {
            objectDtoList.add(objectDto);
            namespaceMap.put(namespace, objectDtoList);
        }

    }
}

/*
 * Builds the ResponseDto that describes an application's object service. Service-level config is
 * copied in first. Each object name then becomes an ObjectDto, filed under a namespace taken from
 * the part before the first dot, and each namespace becomes a NamespaceDto with action CREATE.
 * Null metadata, or a result with no namespaces, raises DataAccessException.
 */
package com.solvavo.middleware.objservices.metadata;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ResponseDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ActionBean;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Objectgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Implementation class for object service metadata
 */
public class ObjectServiceMetadataImpl implements IObjectServiceMetadata {

    public ObjectServiceMetadataImpl() {}

    /**
     * Prepares the ResponseDto describing the object service, grouped by namespace.
     *
     * @param appMetadata
     * @return the ResponseDto
     * @throws DataAccessException
     */
    @Override
    public ResponseDto getObjectServiceMetadata(ApplicationMetadata appMetadata) throws DataAccessException {
        if (appMetadata == null) {
            throw new DataAccessException(Opstatus.DATA_ACCESS_OBJECT_SERVICE_NOT_FOUND);
        }
        ResponseDto responseDto = new ResponseDto();
        // A HashMap, so the order of namespaces in the response is not fixed.
        Map<String, List<ObjectDto>> namespaceMap = new HashMap();
        ObjectServiceConfig.setObjectServiceConfigToResponseDto(responseDto, appMetadata);
        for (String objectName : appMetadata.getObjectNames()) {
            getObjectDtoFromObject(appMetadata, objectName, namespaceMap);
        }
        List<NamespaceDto> namespaceDtos = new ArrayList<>();
        for (Map.Entry<String, List<ObjectDto>> entry : namespaceMap.entrySet()) {
            NamespaceDto namespaceDto = new NamespaceDto("");
            namespaceDto.setName(entry.getKey());
            // Every namespace is marked CREATE regardless of its objects.
            namespaceDto.setAction(ActionBean.Actions.CREATE.name());
            namespaceDto.setObjects(entry.getValue());
            namespaceDtos.add(namespaceDto);
        }
        // Empty only when the metadata lists no object names, since each name adds its object to
        // some namespace.
        if (namespaceDtos.isEmpty()) {
            throw new DataAccessException(Opstatus.DATA_ACCESS_OBJECT_NOT_FOUND);
        }
        responseDto.setNamespaces(namespaceDtos);
        return responseDto;
    }

    /**
     * Prepares the ObjectDto for the given object and adds it to the list of its namespace.
     *
     * @param appMetadata
     * @param objectID
     * @param namespaceMap
     */
    private void getObjectDtoFromObject(ApplicationMetadata appMetadata, String objectID,
            Map<String, List<ObjectDto>> namespaceMap) {
        ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectID);
        // "sales.Order" gives namespace "sales" and name "Order"; a name without a dot goes under
        // the empty namespace with its full name.
        String namespace = objectID.contains(".") ? objectID.split("\\.")[0] : "";

        ObjectDto objectDto = new ObjectDto("");
        objectDto.setName(objectID.contains(".") ? objectID.split("\\.")[1] : objectID);
        objectDto.setKey(objectMetadata.getPrimaryKeys());
        MetadataUtils.setObjectParamsToObjectDto(objectMetadata.getObjectParamMap(), objectDto);
        // The group map is keyed by the full object id, namespace prefix included, and its entry
        // is cast to Objectgroup.
        objectDto.setObject_group(((Objectgroup) appMetadata.getObjectGroupMap().get(objectID)).getName());
        objectDto.setRelationships(objectMetadata.getRelationshipMetadata());
        objectDto.setUnique_keys(objectMetadata.getUniqueKeys());
        MetadataUtils.setFieldMetadataToObjectDto(objectMetadata.getFieldMetadataMap(), objectDto);
        objectDto.setIndexes(objectMetadata.getIndexes());
        // The soft-delete and delta-context field names are set only when the metadata holds those
        // objects; otherwise they stay unset.
        Optional.ofNullable(objectMetadata.getSoftDeleteFieldObj()).ifPresent(sdfo -> objectDto.setSoftdelete_field(sdfo.getSoftDeleteFieldName()));
        Optional.ofNullable(objectMetadata.getDeltaContextfieldObj()).ifPresent(dcfo -> objectDto.setDelta_context_field(dcfo.getDeltaContextFieldName()));
        MetadataUtils.setSupportedObjectsForEachOperation(appMetadata.getOperatonMapingByObjectId(objectID), objectDto);
        // Gets or starts this namespace's list; putting it back each time makes a newly started
        // list take effect.
        List<ObjectDto> objectDtoList = Optional.ofNullable(namespaceMap.get(namespace)).orElse(new ArrayList<>());
        objectDtoList.add(objectDto);
        namespaceMap.put(namespace, objectDtoList);
    }

}

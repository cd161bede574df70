/*
 * Turns an application diff into a list of namespace DTOs. Each namespace DTO holds the object
 * DTOs whose ids share the text before the first dot. Each ObjectBean is converted by setting its
 * short name, its action, and its field and relationship metadata on the ObjectDto the bean
 * returns, with each metadata item tagged with its own action. A namespace's action follows its
 * first object's action and is blanked as soon as a later object's action differs. A separate
 * method copies recognised app config diff parameters into a ResponseDto.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.solvavo.middleware.appservices.common.constants.ObjectParamEnum;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ResponseDto;
import com.solvavo.middleware.objservices.metadata.FieldDto;
import com.solvavo.middleware.objservices.metadata.NamespaceDto;
import com.solvavo.middleware.objservices.metadata.ObjectDto;
import com.solvavo.middleware.objservices.metadata.RelationshipDto;
import com.solvavo.middleware.registry.impl.ActionBean;
import com.solvavo.middleware.registry.impl.ApplicationDiffBean;
import com.solvavo.middleware.registry.impl.MetadataKey;
import com.solvavo.middleware.registry.impl.ObjectBean;
import com.solvavo.middleware.registry.impl.ObjectMetadataBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * IncrementalMetadataHelper builds namespace and object metadata DTOs
 * from an application diff.
 */
public final class IncrementalMetadataHelper {

    /**
     * Because namespaces are collected in a LinkedHashMap, they come out in the order each first
     * appears in the diff map. For example, ids "sales.order", "sales.item" and "hr.emp" give a
     * sales namespace with order and item, then an hr namespace with emp. Ids without a dot fall
     * under the namespace "".
     */
    public static List<NamespaceDto> getNamespaceDtosFromAppDiffBean(ApplicationDiffBean appDiffBean) {
        Map<String, ObjectBean> appDiffMap = appDiffBean.getAppDiffMap();
        Map<String, NamespaceDto> namespaceDtoMap = new LinkedHashMap<>();
        List<NamespaceDto> namespaceDtoList = new ArrayList<>();
        // Segregate the Application Diff Map to Diff Map for each Namespace
        for ( Entry<String, ObjectBean> publishedAppDiffEntry : appDiffMap.entrySet()) {
            String objectId = publishedAppDiffEntry.getKey();
            ObjectDto objectDto = getObjectDtoFromObjectBean(publishedAppDiffEntry.getValue());
            String namespace = getNamespaceFromNamespaceObject(objectId);
            List<ObjectDto> objectDtoList = null;
            NamespaceDto namespaceDto = namespaceDtoMap.get(namespace);
            if (namespaceDto != null) {
                objectDtoList = namespaceDto.getObjects();
                objectDtoList.add(objectDto);
                // The comparison ignores case. Once the action is blank it stays blank, since a
                // later match leaves it "" and a mismatch sets it to "" again.
                if(!namespaceDto.getAction().equalsIgnoreCase(objectDto.getAction())) { // If Namespace action and Object action are not same set to empty
                    namespaceDto.setAction("");
                }
            } else {
                namespaceDto = new NamespaceDto("");
                namespaceDto.setName(namespace);
                // CREATE is only a starting value. If the first object's action differs, it is
                // replaced below, so a first object with UPDATE makes the namespace UPDATE.
                namespaceDto.setAction(ActionBean.Actions.CREATE.name());
                objectDtoList = new ArrayList<>();
                objectDtoList.add(objectDto);
                if(!namespaceDto.getAction().equalsIgnoreCase(objectDto.getAction())) { // If Namespace action and Object action are not same use the Object action
                    namespaceDto.setAction(objectDto.getAction());
                }
            }
            namespaceDto.setObjects(objectDtoList);
            namespaceDtoMap.put(namespace, namespaceDto);
        }
        // Copies the values in the map's insertion order.
        for ( Entry<String, NamespaceDto> namespaceDtoEntry: namespaceDtoMap.entrySet()) {
            namespaceDtoList.add(namespaceDtoEntry.getValue());
        }
        return namespaceDtoList;
    }

    /**
     * Diff keys that getObjectParamByValue does not recognise return null and are skipped.
     */
    public static void setAppConfigParamsToRespDto(ApplicationDiffBean appDiffBean, ResponseDto responseDto) {
        for (Entry<String, String> appDiffEntry: appDiffBean.getAppConfigParmDiffMap().entrySet()) {
            ObjectParamEnum objectParamEnum = ObjectParamEnum.getObjectParamByValue(appDiffEntry.getKey());
            if(objectParamEnum != null) {
                objectParamEnum.setInResponseDto(responseDto, appDiffEntry.getValue());
            }
        }
    }

    private static String getNamespaceFromNamespaceObject(String objectId) {
        // The dot is escaped because split takes a regex. Only the first segment is kept, so
        // "a.b.c" gives "a".
        return objectId.contains(".") ? objectId.split("\\.")[0] : "";
    }

    private static String getObjectIdFromNamespaceObject(String objectId) {
        // Only the second segment is returned, so "a.b.c" gives "b". An id without a dot is
        // returned unchanged.
        return objectId.contains(".") ? objectId.split("\\.")[1] : objectId;
    }

    /**
     * Create ObjectDto from ObjectBean
     * @param objectBean
     * @return objectDto
     */
    private static ObjectDto getObjectDtoFromObjectBean(ObjectBean objectBean) {
        // The DTO returned by the bean is modified in place rather than built fresh.
        ObjectDto objectDto = objectBean.getObjectDto();
        objectDto.setName(getObjectIdFromNamespaceObject(objectBean.getObjectId()));
        objectDto.setAction(objectBean.getAction());
        Map<MetadataKey, ObjectMetadataBean<?>> objectMetadataMap = objectBean.getObjectMetadataMap();
        for(Entry<MetadataKey, ObjectMetadataBean<?>> metadataEntry: objectMetadataMap.entrySet()) {
            // Key types are matched ignoring case. Metadata of any type other than field or
            // relation is skipped.
            if (XSDConstants.FIELD_METADATA.equalsIgnoreCase(metadataEntry.getKey().getType())) {
                updateFieldsListInObjectDto(objectDto, metadataEntry);
            } else if (XSDConstants.RELATION_METADATA.equalsIgnoreCase(metadataEntry.getKey().getType())) {
                updateRelationshipListInTableDto(objectDto, metadataEntry);
            }
        }
        return objectDto;
    }

    /**
     * Add relationship metadata object to tableDto
     * @param objectDto
     * @param metadataEntry
     */
    private static void updateRelationshipListInTableDto(ObjectDto objectDto,
        Entry<MetadataKey, ObjectMetadataBean<?>> metadataEntry) {
        ObjectMetadataBean<?> relationMetadata = metadataEntry.getValue();
        // The cast expects relation-type entries to carry a RelationshipDto. Any other value
        // throws ClassCastException.
        RelationshipDto relationshipDto = (RelationshipDto) relationMetadata.getMetadata();
        relationshipDto.setAction(relationMetadata.getAction());
        List<RelationshipDto> relationshipDtoList = objectDto.getRelationships();
        // A new list is created only when the object has none. An existing list is appended to in
        // place.
        if (relationshipDtoList == null) {
            relationshipDtoList = new ArrayList<>();
        }
        relationshipDtoList.add(relationshipDto);
        objectDto.setRelationships(relationshipDtoList);
    }

    /**
     * Add field metadata object to tableDto
     * @param objectDto
     * @param metadataEntry
     */
    private static void updateFieldsListInObjectDto(ObjectDto objectDto,
        Entry<MetadataKey, ObjectMetadataBean<?>> metadataEntry) {
        ObjectMetadataBean<?> columnMetadata = metadataEntry.getValue();
        // The cast expects field-type entries to carry a FieldDto. Any other value throws
        // ClassCastException.
        FieldDto fieldDto = (FieldDto) columnMetadata.getMetadata();
        fieldDto.setAction(columnMetadata.getAction());
        List<FieldDto> fieldDtoList = objectDto.getFields();
        // A new list is created only when the object has none, so fields from several entries
        // accumulate on one list.
        if (fieldDtoList == null) {
            fieldDtoList = new ArrayList<>();
        }
        fieldDtoList.add(fieldDto);
        objectDto.setFields(fieldDtoList);
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private IncrementalMetadataHelper() {};

}

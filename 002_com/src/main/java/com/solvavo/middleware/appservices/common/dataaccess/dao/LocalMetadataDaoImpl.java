/*
 * Builds table descriptions for one object, or for every object of an application, from the
 * application's in-memory metadata. Both public methods go through getTableDto. It chooses which
 * object ids to use, turns each one into a TableDto through getTableDtoFromObject, and converts
 * any failure into a DataAccessException. For each object, the relationship, field and
 * operation-mapping metadata are copied into the DTO by the two converter helpers and by a switch
 * over OperationEnum. The DAO keeps no state between calls.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dao;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.RelationshipDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.RelationshipFields;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 *
 * DAO class for Local Metadata API. Holds 2 methods -
 *
 * getLocalMetaDataObjectFields : Gets Details of a single table (object).
 * getLocalMetaData : Gets detail of all tables (objects) in the current
 * application.
 */
public class LocalMetadataDaoImpl implements LocalMetadataDao {
    /**
     * Returns one DTO when objectId names a known object, or one DTO per object name when objectId
     * is null or empty; the list it returns is never empty.
     */
    private List<TableDto> getTableDto(ApplicationMetadata appMetadata, String objectId)
            throws DataAccessException {
        try {
            if (appMetadata == null) {
                throw new DataAccessException(Opstatus.DATA_ACCESS_OBJECT_SERVICE_NOT_FOUND);
            }
            List<TableDto> tableDtos = new ArrayList<>();
            if (StringUtils.isEmpty(objectId)) {
                for (String objectName : appMetadata.getObjectNames()) {
                    tableDtos.add(getTableDtoFromObject(appMetadata, objectName));
                }
            } else if (appMetadata.getObjectMetadata(objectId) != null) {
                tableDtos.add(getTableDtoFromObject(appMetadata, objectId));
            }
            // Reached when the application has no object names or the named object is unknown.
            if (tableDtos.size() == 0) {
                throw new DataAccessException(Opstatus.DATA_ACCESS_OBJECT_NOT_FOUND);
            }
            return tableDtos;
        } catch (DataAccessException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DataAccessException(ex, Opstatus.DATA_ACCESS_OBJECT_DEF_READ_ERROR, ex.getMessage());
        }
    }

    /**
     * Copies one field's metadata into a column DTO. A field is marked primary key only when its
     * logical name, not its source field name, appears in primaryKeyList; a null list marks no
     * key.
     */
    private ColumnDto getColumnDtoFromField(FieldMetadata field, List<String> primaryKeyList) {
        ColumnDto columnDto = new ColumnDto();
        columnDto.setName(field.getName());
        columnDto.setSourceFieldName(field.getSourceFieldName()); // Populating the source column name as well
        columnDto.setDisplayName(field.getDisplayName());
        columnDto.setDatatype(field.getDatatype());
        // Falls back to the field name only when the field has no display name.
        if (field.getDisplayName() == null) {
            columnDto.setDisplayName(field.getName());
        }
        if (primaryKeyList != null && primaryKeyList.contains(field.getName())) {
            columnDto.setPrimaryKey(true);
        }
        columnDto.setAuditColumn(field.isAuditColumn());
        columnDto.setHasIndex(field.isHasIndex());
        columnDto.setHasTranslation(field.isHasTranslation());
        columnDto.setCustomizable(field.isCustomizable());
        columnDto.setTable(field.getTable());
        columnDto.setUpdateable(field.isUpdateable());
        columnDto.setDescription(field.getDescription());
        columnDto.setSourceDatatype(field.getSourceDatatype());
        columnDto.setNullable(field.isNullable());
        columnDto.setCreateable(field.isCreatable());
        columnDto.setLength(field.getLength());
        // The raw metadata is converted with json-lib's JSONObject.fromObject; when the field has
        // no metadata, the column's metadata stays null.
        if(field.getMetadata() != null) {
            columnDto.setMetadata(JSONObject.fromObject(field.getMetadata()));
        }
        return columnDto;
    }

    /**
     * Maps one relationship of entytName. Source and target fields are paired by position, and the
     * loop length comes from the target list: sources [a, b] with targets [x, y] give a
     * referencing x and b referencing y. If either list is null, no field list is set.
     */
    private RelationshipDto getChildRelationshipDtoFromRelation(com.solvavo.middleware.objservices.metadata.RelationshipDto relation,
            String entytName) {
        RelationshipDto relationshipDto = new RelationshipDto();
        relationshipDto.setEntityName(entytName);
        relationshipDto.setRelationshipName(relation.getName());
        relationshipDto.setRelationshipType(relation.getType());
        relationshipDto.setRelatedEntity(relation.getTarget_object());

        List<RelationshipFields> relationshipFields = new ArrayList<>();
        if (relation.getSource_fields() != null && relation.getTarget_fields() != null) {
            for (int i = 0; i < relation.getTarget_fields().size(); i++) {
                RelationshipFields relationshipField = new RelationshipFields();
                relationshipField.setReferencingField(relation.getSource_fields().get(i));
                relationshipField.setReferencedField(relation.getTarget_fields().get(i));
                relationshipFields.add(relationshipField);
            }
            relationshipDto.setRelationshipFields(relationshipFields);
        }
        return relationshipDto;
    }

    /**
     * Assembles the DTO for one object id, which the caller has already confirmed exists.
     * Operation mappings are found first by object id, then by operation name.
     */
    private TableDto getTableDtoFromObject(ApplicationMetadata appMetadata, String objectID) throws DataAccessException {
        ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectID);
        String appId = appMetadata.getApplicationVersion().getAppId();
        Map<String, Operationmapping> map = appMetadata.getOperatonMapingsMap().get(objectID);
        TableDto tableDto = new TableDto();
        tableDto.setName(objectMetadata.getName());
        List<String> primaryKeyList = objectMetadata.getPrimaryKeys();
        tableDto.setPrimaryKey(objectMetadata.getPrimaryKeys());
        // The relationship list is set only when the object has at least one relationship;
        // otherwise it is left unset.
        if (objectMetadata.getRelationshipMetadata() != null && objectMetadata.getRelationshipMetadata().size() > 0) {
            List<RelationshipDto> relationshipDtos = new ArrayList<>();
            for (com.solvavo.middleware.objservices.metadata.RelationshipDto relationship : objectMetadata.getRelationshipMetadata()) {
                relationshipDtos.add(getChildRelationshipDtoFromRelation(relationship, objectMetadata.getName()));
            }
            tableDto.setRelationshipList(relationshipDtos);
        }
        Map<String, FieldMetadata> fieldMetadataMap = objectMetadata.getFieldMetadataMap();
        if (fieldMetadataMap != null) {
            List<ColumnDto> columns = new ArrayList<>();
            // Columns follow the iteration order of the field metadata map, and each is checked
            // against the object's primary key names.
            for (FieldMetadata field : fieldMetadataMap.values()) {
                ColumnDto colDto = getColumnDtoFromField(field, primaryKeyList);
                columns.add(colDto);
            }
            tableDto.setColumns(columns);
        }
        if (map != null) {
            // Each enum constant is looked up by its name. Only the five handled operations set a
            // service id; a missing mapping leaves that id unset, and any other constant falls to
            // the default branch.
            for (OperationEnum operationEnum : OperationEnum.values()) {
                if (map.get(operationEnum.name()) != null) {
                    switch (operationEnum) {
                case get:
                    tableDto.setSelectServiceId(map.get(OperationEnum.get.name()).getServiceid());
                    break;
                case create:
                    tableDto.setCreateServiceId(map.get(OperationEnum.create.name()).getServiceid());
                    break;
                case update:
                    tableDto.setUpdateServiceId(map.get(OperationEnum.update.name()).getServiceid());
                    break;
                case delete:
                    tableDto.setDeleteServiceId(map.get(OperationEnum.delete.name()).getServiceid());
                    break;
                case partialupdate:
                    tableDto.setPartialUpdateServiceId(map.get(OperationEnum.partialupdate.name()).getServiceid());
                    break;
                default:
                        break;
                    }
                }
            }
        }

        tableDto.setAppId(appId);
        return tableDto;
    }

    @Override
    public TableDto getLocalMetaDataObjectFields(ApplicationMetadata appMetadata, String objectName)
            throws DataAccessException {
        // Index 0 is always present, because getTableDto throws rather than return an empty list.
        return getTableDto(appMetadata, objectName).get(0);
    }

    @Override
    public List<TableDto> getLocalMetaData(ApplicationMetadata appMetadata) throws DataAccessException {
        // A null id makes getTableDto collect every object of the application.
        return getTableDto(appMetadata,null);
    }
}

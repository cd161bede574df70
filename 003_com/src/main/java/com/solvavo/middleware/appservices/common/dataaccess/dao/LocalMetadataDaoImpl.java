package com.solvavo.middleware.appservices.common.dataaccess.dao;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.RelationshipDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.RelationshipFields;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.metadata.MetadataUtils;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * The following class is using to implement interface <code>LocalMetadataDao</code>
 */
public class LocalMetadataDaoImpl implements LocalMetadataDao {


    /**
     *
     * It is using to retrieve metadata information based on the objectID from the <code>ObjectMetadata</code> instances
     * 
     * @param appMetadata
     * It is use to fetch <code>ApplicationMetadata</code> instance 
     *@param objectId
     *It is use to get details about <code>ObjectMetadata</code> based on the given object ID
     *@return List of <code>TableDto</code> that filled with fetching database information from <code>ObjectMetadata</code>.
     *@throws DataAccessException if <code>ApplicationMetadata</code> instance doesn't exists 
     */
    private List<TableDto> getTableDto(ApplicationMetadata appMetadata, String objectId) throws DataAccessException {
        try {
            // A missing application is reported as a not-found service rather than as a read
            // error, because DataAccessException is rethrown unchanged below.
            if (appMetadata == null) throw new DataAccessException(Opstatus.DATA_ACCESS_OBJECT_SERVICE_NOT_FOUND);
            List<TableDto> tableDtos = new ArrayList<TableDto>();
            // Both null and empty objectId mean "all objects"; getLocalMetaData relies on this by
            // passing null.
            if (StringUtils.isEmpty(objectId)) {
                for (String objectName : appMetadata.getObjectNames()) {
                    // One failing object aborts the whole list: any runtime exception here is
                    // wrapped as a definition read error and no partial result is returned.
                    tableDtos.add(getTableDtoFromObject(appMetadata, objectName));
                }
            } else {
                tableDtos.add(getTableDtoFromObject(appMetadata, objectId));
            }
            // Only the all-objects path can leave the list empty, when the application has no
            // object names; a single id always adds one entry.
            if (tableDtos.size() == 0) throw new DataAccessException(Opstatus.DATA_ACCESS_OBJECT_NOT_FOUND);
            return tableDtos;
        } catch (DataAccessException ex) {
            // Rethrown as is so that the specific opstatus is not replaced by the generic read
            // error in the next handler.
            throw ex;
        } catch (Exception ex) {
            // Runtime failures such as a null ObjectMetadata for an unknown id end up here,
            // carrying the original message.
            throw new DataAccessException(ex, Opstatus.DATA_ACCESS_OBJECT_DEF_READ_ERROR, ex.getMessage());
        }
    }

	/**
	 * 
	 * This method is used to generate ColumnDto instance from <code>FieldMetadata</code> instance
	 *@param field
	 *     It is use to fetch <code>FieldMetadata</code> instance
	 *@param primaryKeyList
	 *     It is a list of primary keys if present in the <code>TableDto</code>
	 *@return <code>ColumnDto</code> instance that filled with fetching database information from <code>FieldMetadata</code>.
	 */
    private ColumnDto getColumnDtoFromField(FieldMetadata field, List<String> primaryKeyList) {
        ColumnDto columnDto = new ColumnDto();
        columnDto.setName(field.getName());
        columnDto.setSourceFieldName(field.getSourceFieldName());
        columnDto.setDisplayName(field.getDisplayName());
        columnDto.setDatatype(field.getDatatype());
        // This overwrites the display name set above, so the column always shows the field name
        // and the field's own display name is dropped.
        columnDto.setDisplayName(field.getName());
        // A null key list simply leaves the column as non-primary.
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
        // Metadata is converted to a JSONObject only when present, so the column metadata stays
        // null otherwise.
        if (field.getMetadata() != null) {
            columnDto.setMetadata(JSONObject.fromObject(field.getMetadata()));
        }
        if (field.getEnumValues() != null) {
            columnDto.setEnumValues(MetadataUtils.getEnumValueDtos(field.getEnumValues()));
        }
        return columnDto;

    }

	/**
	 * This method use to generate <code>RelationshipDto</code> instance from the <code>RelationshipDto</code> and
	 * entityName
	 * 
	 * @param relation
	 *            :It is use to fetch <code>RelationshipDto</code> instance
	 * @param entityName
	 *            :It is use to fetch entity Name of the object
	 * @return : <code>RelationshipDto</code> instance that filled with fetching database information from
	 *         <code>RelationshipDto</code>.
	 */
	private RelationshipDto getChildRelationshipDtoFromRelation(
			com.solvavo.middleware.objservices.metadata.RelationshipDto relation, String entityName) {
		RelationshipDto relationshipDto = new RelationshipDto();
		relationshipDto.setEntityName(entityName);
		relationshipDto.setRelationshipName(relation.getName());
		relationshipDto.setRelationshipType(relation.getType());
		relationshipDto.setRelatedEntity(relation.getTarget_object());
		List<RelationshipFields> relationshipFields = new ArrayList<RelationshipFields>();
		if (relation.getSource_fields() != null && relation.getTarget_fields() != null) {
			// Pairs are matched by position; the loop runs over the target list, so a shorter
			// source list throws IndexOutOfBoundsException and a longer one has its extra entries
			// ignored.
			for (int i = 0; i < relation.getTarget_fields().size(); i++) {
				RelationshipFields relationshipField = new RelationshipFields();
				relationshipField.setReferencingField(relation.getSource_fields().get(i));
				relationshipField.setReferencedField(relation.getTarget_fields().get(i));
				relationshipFields.add(relationshipField);
			}
			// When either field list is null, the relationship keeps no field list at all rather
			// than an empty one.
			relationshipDto.setRelationshipFields(relationshipFields);
		}
		return relationshipDto;
	}

    
    /**
     *
     * This method is used to generate TableDto instance from the <code>ObjectMetadata</code> and
     * ApplicationMetadata instance
     * 
     *@param appMetadata
     *It is use to fetch <code>ApplicationMetadata</code> instance
     *@param objectID
     *It is use to get details about <code>ObjectMetadata</code> based on the given object ID
     *@return <code>TableDto</code> instance that filled with fetching database information from <code>ObjectMetadata</code>.
     */
    private TableDto getTableDtoFromObject(ApplicationMetadata appMetadata, String objectID)
            throws DataAccessException {
        ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectID);
        TableDto tableDto = new TableDto();
        tableDto.setName(objectMetadata.getName());
        tableDto.setPrimaryKey(objectMetadata.getPrimaryKeys());
        // Relationships are set before columns and service ids; the three setters write separate
        // parts of the DTO.
        tableDto.setAppId(appMetadata.getApplicationVersion().getAppId());
        setRelationshipListInTableDto(objectMetadata, tableDto);
        setColumnInTableDto(objectMetadata, tableDto);
        setServiceIdInTableDto(appMetadata, objectID, tableDto);
        return tableDto;
    }

    /**
     * This method use to get <code>TableDto</code> Instance  from <code>ApplicationMetadata</code> and <code>ObjectMetadata</code>
     *
     *@param appMetadata
     *It is use to fetch <code>ApplicationMetadata</code> instance
     * @param objectName
     *It is use to get details about <code>ObjectMetadata</code> based on the given object ID
     *@return : <code>TableDto</code> instance that filled with fetching database information from <code>ObjectMetadata</code>.
     *@throws DataAccessException if the application metadata is missing or the object definition cannot be read
     *
     */
    @Override
    public TableDto getLocalMetaDataObjectFields(
            ApplicationMetadata appMetadata, String objectName) throws DataAccessException {
        // getTableDto always returns one entry for a non-empty name; with an empty name this
        // returns only the first of all objects.
        TableDto tableDto = getTableDto(appMetadata, objectName).get(0);
        return tableDto;
    }

    /**
     * This method use to get <code>TableDto</code> Instances  from <code>ApplicationMetadata</code> and <code>ObjectMetadata</code>
     *@param appMetadata
     *It is use to fetch <code>ApplicationMetadata</code> instance
     *@return : List of <code>TableDto</code> instances, one for each object of the application.
     *@throws DataAccessException if the application metadata is missing or the object definitions cannot be read
     */
    @Override
    public List<TableDto> getLocalMetaData(ApplicationMetadata appMetadata) throws DataAccessException {
        return getTableDto(appMetadata, null);
    }

    /**
     * 
     * This method use to set serviceID instance to the <code>TableDto</code> instance from the <code>ApplicationMetadata</code> instance, based on given  objectID
     * @param appMetadata
     * ApplicationMetadata instance to fetch data from the instance
     * @param objectID
     * it is the object ID of application, used to get the fetching data from the <code>OperationMapping</code>
     * @param tableDto
     * to get and set the database column in the <code>TableDto</code>
     */
    private void setServiceIdInTableDto(ApplicationMetadata appMetadata,
            String objectID, TableDto tableDto) {
        // Objects without an operation mapping keep all service ids null.
        Map<String, Operationmapping> map = appMetadata.getOperatonMapingsMap().get(objectID);
        if (map != null) {
            for (OperationEnum operationEnum : OperationEnum.values()) {
                // Only operations present in the map are copied; each enum constant's name is the
                // map key, e.g. key "get" fills the select service id.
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
    }

    /**
     * This method is used to generate Column Dto instance from Object Metadata
     * @param objectMetadata
     * It is use to fetch Object Metadata in the object definition
     * @param tableDto
     * <code>TableDto</code> is Dto class to set the <code>List<ColumnDto> </code>
     */
    private void setColumnInTableDto(ObjectMetadata objectMetadata, TableDto tableDto) {
        Map<String, FieldMetadata> fieldMetadataMap = objectMetadata.getFieldMetadataMap();
        if (fieldMetadataMap != null) {
            List<ColumnDto> columns = new ArrayList<ColumnDto>();
            // Column order follows the iteration order of the field map.
            for (FieldMetadata field : fieldMetadataMap.values()) {
                ColumnDto colDto = getColumnDtoFromField(field, objectMetadata.getPrimaryKeys());
                columns.add(colDto);
            }
            tableDto.setColumns(columns);
        }
    }

    /**
     * This method is used to generate Relationship Dto instance from the object metadata
     * @param objectMetadata
     * It is use to fetch Object Metadata in the object definition
     * @param tableDto
     * <code>TableDto</code> is Dto class to set the <code>List<RelationshipDto> </code>
     */
    private void setRelationshipListInTableDto(ObjectMetadata objectMetadata, TableDto tableDto) {
    	// A null or empty relationship list leaves the table's relationship list unset rather than
    	// empty.
    	if (objectMetadata.getRelationshipMetadata() != null
				&& objectMetadata.getRelationshipMetadata().size() > 0) {
			List<RelationshipDto> relationshipDtos = new ArrayList<RelationshipDto>();
			for (com.solvavo.middleware.objservices.metadata.RelationshipDto relationship : objectMetadata
					.getRelationshipMetadata()) {
				// The owning object's name is stored as the entity name of each relationship.
				relationshipDtos.add(getChildRelationshipDtoFromRelation(relationship, objectMetadata.getName()));
			}
			tableDto.setRelationshipList(relationshipDtos);
		}
    }
}

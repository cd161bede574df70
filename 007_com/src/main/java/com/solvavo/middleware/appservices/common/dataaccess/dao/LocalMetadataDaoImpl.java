/*
 * Reads an application's object-service metadata from the app registry and turns it into TableDto
 * objects, with their columns, relations, primary keys and operation service ids. Both public
 * methods go through getTableDto. It resolves the Application for an AppVersion and builds its
 * ApplicationMetadata. It then calls getTableDtoFromObject for one named object or for every key
 * in the object map. getTableDtoFromObject calls getColumnDtoFromField for each field and
 * getChildRelationshipDtoFromRelation for each relation. A missing app, app id or object, and any
 * registry failure, are turned into a DataAccessException with its own numeric code.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dao;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.constants.FieldparamEnum;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.PicklistValueDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.RelationshipDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.RelationshipFields;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.UniqueKeys;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Field;
import com.solvavo.middleware.registry.vo.Fieldparam;
import com.solvavo.middleware.registry.vo.Keyfield;
import com.solvavo.middleware.registry.vo.Picklistvalue;
import com.solvavo.middleware.registry.vo.Relation;
import com.solvavo.middleware.registry.vo.Relationfield;
import com.solvavo.middleware.registry.vo.Uniquekey;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance state besides the static logger, and every call reads the registry again.
 */
public class LocalMetadataDaoImpl implements LocalMetadataDao {
	private static final Logger logger = Logger.getLogger(LocalMetadataDaoImpl.class);

	/*
	 * All the Get calls are delegated to this function. An empty objectId
	 * means get all objects.
	 */
	private List<TableDto> getTableDto(AppVersion appVersion, String objectId) throws DataAccessException {
		Application app = null;
		// The registry reader is looked up from its InstanceManager on each call rather than being
		// kept in a field.
		IKonyAppRegistryRead registry = IKonyAppRegistryRead.InstanceManager.getInstance();
		try {
			app = registry.getApplication(appVersion);
			// A registry that knows no application for this AppVersion is reported as code 404005.
			if (app == null) {
				logger.error("Error in getTableDto,object service not found");
				throw new DataAccessException(404005,
						"Object service not found", null);
			}
			String appId = app.getId();
			// An application without an id is reported as 500006 before any metadata is built.
			if (appId == null) {
				logger.error("Error in getTableDto,app id is missing");
				throw new DataAccessException(500006,
						"App id missing in object def", null);
			}
			// extract all object metadata
			List<TableDto> tableDtos = new ArrayList<TableDto>();
			ApplicationMetadata appMetadata = ApplicationHelper.getAppMetadata(app);
			// StringUtils.isEmpty is true for both null and "", so getLocalMetaData's null
			// argument and an empty name both take the all-objects branch.
			if (StringUtils.isEmpty(objectId)) {
				// The result follows the iteration order of the object map's key set.
				Set<String> objectIdList = appMetadata.getObjectMap().keySet();
				// add table dto's
				for (String objectID : objectIdList) {
					tableDtos.add(getTableDtoFromObject(appMetadata, objectID));
				}
			} else {
				// An unknown objectId adds nothing, so the size check below reports it as not
				// found.
				if (appMetadata.getObjectMap().get(objectId) != null) {
					tableDtos.add(getTableDtoFromObject(appMetadata, objectId));
				}
			}
			// This check also fires in the all-objects branch when the application has no objects,
			// so an empty application gives 404006 rather than an empty list.
			if (tableDtos.size() == 0) {
				logger.error("Error in getTableDto, object not found");
				throw new DataAccessException(404006,
						"Object not found", null);
			}
			return tableDtos;
		} catch (AppRegistryException ex) {
			logger.error("Error in getTableDto, while reading object def");
			// The registry trace is masked first, then the original exception is kept as the cause
			// of the 500005 error.
			MiddlewareUtils.maskTrace("Cannot Access Registry", ex);
			throw new DataAccessException(ex, 500005,
					"Error occurred while reading object def");
		}

	}

	/**
	 * primaryFieldName is only the first key field's name, so in a composite key only that column
	 * is flagged as primary key. It is null when the object has no usable key, and then no column
	 * is flagged.
	 */
	private ColumnDto getColumnDtoFromField(Field field, String primaryFieldName) {
		ColumnDto columnDto = new ColumnDto();
		columnDto.setName(field.getName());
		columnDto.setDatatype(field.getDatatype());
		columnDto.setDisplayName(field.getDisplayName());
		if (primaryFieldName != null && primaryFieldName.equals(field.getName())) {
			columnDto.setPrimaryKey(true);
		}
		// Picklist values are copied in list order, and the column's picklist stays unset when the
		// field has none.
		if(field.getPicklistValues() != null) {
		  ArrayList<PicklistValueDto> pListValueDtoList = new ArrayList<PicklistValueDto>();
		ListIterator<Picklistvalue> listIterator = field.getPicklistValues().getPicklistValue().listIterator();
		while(listIterator.hasNext()){
		Picklistvalue pValue = (Picklistvalue) listIterator.next();
		PicklistValueDto pValueDto = new PicklistValueDto();
		pValueDto.setLabel(pValue.getLabel());
		pValueDto.setValue(pValue.getValue());
		pValueDto.setActive(pValue.isActive());
		pValueDto.setDefaultValue(pValue.isIsdefault());
		pValueDto.setSequenceid(pValue.getSequenceid());
		pListValueDtoList.add(pValueDto);
		}
		columnDto.setPicklistValues(pListValueDtoList);
		} 
		
		// Parameters whose names FieldparamEnum does not recognise are skipped. If a name appears
		// twice, the later value overwrites the earlier one.
		for (Fieldparam fieldParam : field.getFieldParam()) {
			FieldparamEnum fieldparamEnum = FieldparamEnum.getFiledParamByValue(fieldParam.getName());
			if (fieldparamEnum != null) {
				switch (fieldparamEnum) {
				case auditColumn:
					// Boolean.valueOf is true only for "true" in any case, so "yes", "1" or a null
					// value all give false.
					columnDto.setAuditColumn(Boolean.valueOf(fieldParam.getValue()));
					break;
				case hasIndex:
					columnDto.setHasIndex(Boolean.valueOf(fieldParam.getValue()));
					break;
				case hasTranslation:
					columnDto.setHasTranslation(Boolean.valueOf(fieldParam.getValue()));
					break;
				case customizable:
					columnDto.setCustomizable(Boolean.valueOf(fieldParam.getValue()));
					break;
				case sourceFieldName:
					columnDto.setSourceFieldName(fieldParam.getValue());
					break;
				case table:
					columnDto.setTable(fieldParam.getValue());
					break;
				case updateable:
					columnDto.setUpdateable(Boolean.valueOf(fieldParam.getValue()));
					break;
				case description:
					columnDto.setDescription(fieldParam.getValue());
					break;
				case sourceDatatype:
					columnDto.setSourceDatatype(fieldParam.getValue());
					break;
					
				case namefield:
					columnDto.setNameField(Boolean.valueOf(fieldParam.getValue()));
					break;
					
				case nullable:
					columnDto.setNullable(Boolean.valueOf(fieldParam.getValue()));
					break;
				case creatable:
					columnDto.setCreateable(Boolean.valueOf(fieldParam.getValue()));
					break;	
				case fieldlength:
					// Integer.parseInt throws an unchecked NumberFormatException for a value such
					// as "10a" or null, and nothing here catches it, so it escapes the public
					// methods.
					columnDto.setLength(Integer.parseInt(fieldParam.getValue()));
					break;	
				default:
					break;
				}
			}
		}
		return columnDto;
	}

	/**
	 * entityName is the owning table's name. Each relation field maps its source field to the
	 * referencing field and its target field to the referenced field.
	 */
	private RelationshipDto getChildRelationshipDtoFromRelation(Relation relation, String entityName) {
		RelationshipDto relationshipDto = new RelationshipDto();
		relationshipDto.setEntityName(entityName);
		relationshipDto.setRelationshipName(relation.getName());
		relationshipDto.setRelationshipType(relation.getType());
		relationshipDto.setRelatedEntity(relation.getTargetObject());
		List<RelationshipFields> relationshipFields = new ArrayList<RelationshipFields>();
		// Relationship fields are set only when the relation has at least one field; otherwise
		// they stay unset on the DTO.
		if (relation.getRelationFields() != null) {
			if (relation.getRelationFields().getRelationField() != null
					&& relation.getRelationFields().getRelationField().size() > 0) {
				List<Relationfield> relationfields = relation.getRelationFields().getRelationField();
				for (Relationfield relationfield : relationfields) {
					RelationshipFields relationshipField = new RelationshipFields();
					relationshipField.setReferencingField(relationfield.getSourceField());
					relationshipField.setReferencedField(relationfield.getTargetField());
					relationshipFields.add(relationshipField);
				}
				relationshipDto.setRelationshipFields(relationshipFields);
			}
		}
		return relationshipDto;
	}

	private TableDto getTableDtoFromObject(ApplicationMetadata appMetadata, String objectID)
			throws DataAccessException {
		// objectID must be a key of the object map; getTableDto only passes keys it has checked or
		// taken from the key set.
		com.solvavo.middleware.registry.vo.Object object = appMetadata.getObjectMap().get(objectID);
		String appId = appMetadata.getApplicationVersion().getAppId();
		// This map holds the operation-to-service mappings for this object, keyed by OperationEnum
		// constant names; it may be null.
		Map<String, String> map = appMetadata.getOperatonMapingsMap().get(objectID);
		TableDto tableDto = new TableDto();
		tableDto.setName(object.getName());
		String primaryKeyName = null;
		// A primary key is recorded only when the first key field has a name. For key fields
		// [orderId, lineNo], primaryKeys becomes [orderId, lineNo] and primaryKeyName becomes
		// orderId.
		if (object.getKey() != null && object.getKey().getKeyField() != null && object.getKey().getKeyField().size() != 0 && object.getKey().getKeyField().get(0).getName() != null) {
			primaryKeyName = object.getKey().getKeyField().get(0).getName();
			List<Keyfield> keyset =  object.getKey().getKeyField();
			List<String> primaryKeys= new ArrayList<String>();
			if(keyset.size()>0){
				for (Keyfield keyfield : keyset) {
					primaryKeys.add(keyfield.getName());
				}
			}
			tableDto.setPrimaryKey(primaryKeys);
		}
		// Each relation becomes one RelationshipDto whose entity name is this table's name.
		if (object.getRelations() != null && object.getRelations().getRelation() != null) {
			List<RelationshipDto> relationshipDtos = new ArrayList<RelationshipDto>();
			for (Relation relation : object.getRelations().getRelation()) {
				relationshipDtos.add(getChildRelationshipDtoFromRelation(relation, tableDto.getName()));
			}
			tableDto.setRelationshipList(relationshipDtos);
		}
		List<Field> fields = object.getFields() != null ? object.getFields().getField() : null;
		ArrayList<UniqueKeys> uniqueColNames = new ArrayList<UniqueKeys>();
		// Unique keys and columns are read only when the object has a field list; otherwise the
		// columns stay unset.
		if (object.getFields() != null && fields != null) {

			List<ColumnDto> columns = new ArrayList<ColumnDto>();
			if(object.getUniqueKeys()!=null && object.getUniqueKeys().getUniqueKey()!=null){
				ListIterator<Uniquekey> uniqueKeysIterator = object.getUniqueKeys().getUniqueKey().listIterator();
				UniqueKeys uniqueKeys = new UniqueKeys();
				while(uniqueKeysIterator.hasNext()){
					Uniquekey uniquekey = uniqueKeysIterator.next();
					if(uniquekey.getKeyField()!=null && uniquekey.getKeyField().size()>0){
					List<Keyfield> keyfields = uniquekey.getKeyField();
					List<String> uniquekey1 =  new ArrayList<String>();
						for(Keyfield keyfield1:keyfields){
							uniquekey1.add(keyfield1.getName());
						}
						uniqueKeys.setColumns(uniquekey1);
				}
				uniqueColNames.add(uniqueKeys);
				}
				
			}
			
			// Columns keep the order of the registry's field list.
			for (Field field : fields) {
				ColumnDto colDto = getColumnDtoFromField(field, primaryKeyName);
				columns.add(colDto);
			}
			
			tableDto.setColumns(columns);
		}

		// When the object has no operation mappings, all five service ids stay unset. An operation
		// missing from the map gives a null id.
		if (map != null) {
			// Each listed OperationEnum constant copies the service id stored under its own name,
			// and other constants fall to default and are ignored.
			for (OperationEnum operationEnum : OperationEnum.values()) {
				switch (operationEnum) {
				case get:
					tableDto.setSelectServiceId(map.get(OperationEnum.get.name()));
					break;
				case create:
					tableDto.setCreateServiceId(map.get(OperationEnum.create.name()));
					break;
				case update:
					tableDto.setUpdateServiceId(map.get(OperationEnum.update.name()));
					break;
				case delete:
					tableDto.setDeleteServiceId(map.get(OperationEnum.delete.name()));
					break;
				case partialupdate:
					tableDto.setPartialUpdateServiceId(map.get(OperationEnum.partialupdate.name()));
					break;
				default:
					break;
				}
			}
		}
		// The app id comes from the metadata's application version, not from the Application
		// checked in getTableDto.
		tableDto.setAppId(appId);
		return tableDto;
	}

	@Override
	public TableDto getLocalMetaDataObjectFields(AppVersion appVersion, String objectName) throws DataAccessException {
		// getTableDto never returns an empty list because it throws 404006 instead, so get(0)
		// always has an element. A null or empty objectName takes the all-objects branch, and this
		// then returns whichever object the key set yields first.
		TableDto tableDto = getTableDto(appVersion, objectName).get(0);
		return tableDto;
	}

	@Override
	public List<TableDto> getLocalMetaData(AppVersion appVersion) throws DataAccessException {
		// A null object id makes getTableDto build a TableDto for every object in the application.
		return getTableDto(appVersion, null);
	}
}

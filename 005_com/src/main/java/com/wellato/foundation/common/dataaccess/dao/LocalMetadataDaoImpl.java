/*
 * Builds table metadata DTOs from the object definition that the app registry holds for an object
 * service. Lookups go through getTableDto (one named object) or getTableDtos (every object). Each
 * fetches the Application, checks its id, collects operation mappings and reads the objects of the
 * first object group. getTableDtoFromObject then turns an object into a TableDto: the first key
 * field becomes the primary key, relations become child relationships, and fields become columns
 * through getColumnDtoFromField. Mappings whose object id matches the table name supply the
 * service ids. Registry read failures and missing parts surface as DataAccessException with a
 * specific code.
 */
package com.wellato.foundation.common.dataaccess.dao;

import com.wellato.foundation.common.dataaccess.dto.ChildRelationshipDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.PicklistValueDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.dataaccess.exception.DataAccessExceptionCode;
import com.wellato.foundation.common.model.SFLoggingContext;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Field;
import com.solvavo.middleware.registry.vo.Fieldparam;
import com.solvavo.middleware.registry.vo.ObjectMapping;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Picklistvalue;
import com.solvavo.middleware.registry.vo.Relation;
import com.solvavo.middleware.registry.vo.Uniquekey;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class LocalMetadataDaoImpl implements LocalMetadataDao {
	private static final Logger logger = Logger.getLogger(LocalMetadataDaoImpl.class);
	/**
	 * Operation names matched case-insensitively against each mapping's operation in
	 * getTableDtoFromObject to choose which service id setter receives its service id.
	 */
	private static final String GET = "get";
	private static final String CREATE = "create";
	private static final String UPDATE = "update";
	private static final String DELETE = "delete";


	private List<Operationmapping> getOperationmappings(Application app) throws DataAccessException {
		// Missing mappings are an error here, so getTableDtoFromObject always receives a non-null
		// list from this class.
		// The operation mappings now sit under each object mapping; a mapping without its own
		// object id is copied with the id of the object mapping that holds it.
		List<Operationmapping> mappings = new ArrayList<Operationmapping>();
		if (app.getObjectMappings() != null && app.getObjectMappings().getObjectMapping() != null) {
			for (ObjectMapping objectMapping : app.getObjectMappings().getObjectMapping()) {
				if (objectMapping.getOperationMappings() == null || objectMapping.getOperationMappings().getOperationMapping() == null) {
					continue;
				}
				for (Operationmapping mapping : objectMapping.getOperationMappings().getOperationMapping()) {
					// Building a new Operationmapping instead of setting the id on the existing
					// one leaves the Application's own mapping object unchanged by this method.
					if (mapping.getObjectid() == null) {
						Operationmapping copy = new Operationmapping();
						copy.setObjectid(objectMapping.getObjectid());
						copy.setOperation(mapping.getOperation());
						copy.setServiceid(mapping.getServiceid());
						copy.setSupportedObjects(mapping.getSupportedObjects());
						mapping = copy;
					}
					mappings.add(mapping);
				}
			}
		}
		// An application whose object mappings exist but all lack operation lists also ends up
		// here, not only one with no object mappings at all.
		if(mappings.isEmpty()){
			logger.error("Error in getOperationmappings, operationmappings are missing in objectDef");
			throw new DataAccessException(DataAccessExceptionCode.CD_OPERATION_MAPPING_MISSING,
					DataAccessExceptionCode.MSG_OPERATION_MAPPING_MISSING,
					null);
		}
		return mappings;
	}

	/**
	 * Only the first object group is read, so objects in any later group never become tables. An
	 * empty object list passes this check, so callers can get back no tables.
	 */
	private List<com.solvavo.middleware.registry.vo.Object> getObjects(Application app) throws DataAccessException {
		if(app.getObjectGroups() == null || app.getObjectGroups().getObjectGroup() == null 
				|| app.getObjectGroups().getObjectGroup().size() == 0 ||
				app.getObjectGroups().getObjectGroup().get(0).getObject() == null ){
			logger.error("Error in getObjects,Objects are missing in objectDef");
			throw new DataAccessException(DataAccessExceptionCode.CD_OBJECTS_MISSING,
					DataAccessExceptionCode.MSG_OBJECTS_MISSING,
					null);
		}
		return app.getObjectGroups().getObjectGroup().get(0).getObject();
	}

	private TableDto getTableDto(String objServiceName, String tableName) throws DataAccessException {
		Application app = null;

		//Read from object def registry
		IKonyAppRegistryRead registry = IKonyAppRegistryRead.InstanceManager.getInstance();

		// The DataAccessExceptions thrown inside this try are not AppRegistryException, so they
		// pass out unchanged; only registry read errors are wrapped as CD_OBJECT_DEF_READ_ERROR.
		try{
			app = registry.getApplication(objServiceName);

			if(app==null){
				logger.error("Error in getTableDto,object service not found");
				throw new DataAccessException(DataAccessExceptionCode.CD_OBJECT_SERVICE_NOT_FOUND,
						DataAccessExceptionCode.MSG_OBJECT_SERVICE_NOT_FOUND,
						null);
			}
			String appId = app.getId();
			if(appId==null){
				logger.error("Error in getTableDto,app id is missing");
				throw new DataAccessException(DataAccessExceptionCode.CD_APP_ID_MISSING,
						DataAccessExceptionCode.MSG_APP_ID_MISSING,
						null);
			}
			// Mappings are gathered before the object is searched, so an application without
			// operation mappings fails even when the named object exists.
			List<Operationmapping> operationMappings = getOperationmappings(app);
			
			List<com.solvavo.middleware.registry.vo.Object> objects = getObjects(app);
			for (com.solvavo.middleware.registry.vo.Object object : objects) {
				// The name match is exact and case-sensitive, unlike the case-insensitive object
				// id match used for service ids; the first object with that name wins.
				if (tableName.equals(object.getName())) {
					return getTableDtoFromObject(object, appId, operationMappings);
				}
			}
		}catch(AppRegistryException ex){
			logger.error("Error in getTableDto, while reading object def");
			MiddlewareUtils.maskTrace("Cannot Access Registry", ex);
			throw new DataAccessException(ex, DataAccessExceptionCode.CD_OBJECT_DEF_READ_ERROR,
					DataAccessExceptionCode.MSG_OBJECT_DEF_READ_ERROR, 
					null);
		}
		// Reached only when the loop finds no object whose name equals tableName.
		logger.error("Error in getTableDto, object not found");
		throw new DataAccessException(DataAccessExceptionCode.CD_OBJECT_NOT_FOUND,
				DataAccessExceptionCode.MSG_OBJECT_NOT_FOUND, 
				null);
	}

	/**
	 * Runs the same registry checks as getTableDto but converts every object; a single object
	 * lacking a primary key aborts the whole list with CD_PRIMARY_KEY_UNDEFINED.
	 */
	private List<TableDto> getTableDtos(String objServiceName) throws DataAccessException{

		Application app = null;

		//Read from object def registry
		IKonyAppRegistryRead registry = IKonyAppRegistryRead.InstanceManager.getInstance();

		// Filled only as each object converts; any exception thrown in the loop discards the
		// tables built so far.
		List<TableDto> tableDtos = new ArrayList<>();
		try{
			app = registry.getApplication(objServiceName);

			if(app==null){
				logger.error("Error in getTableDtos,Object service not found");
				throw new DataAccessException(DataAccessExceptionCode.CD_OBJECT_SERVICE_NOT_FOUND,
						DataAccessExceptionCode.MSG_OBJECT_SERVICE_NOT_FOUND,
						null);
			}
			String appId = app.getId();
			if(appId==null){
				logger.error("Error in getTableDtos,AppId is missing in objectDef");
				throw new DataAccessException(DataAccessExceptionCode.CD_APP_ID_MISSING,
						DataAccessExceptionCode.MSG_APP_ID_MISSING,
						null);
			}
			List<Operationmapping> operationMappings = getOperationmappings(app);
			List<com.solvavo.middleware.registry.vo.Object> objects = getObjects(app);
			for (com.solvavo.middleware.registry.vo.Object object : objects) {
				TableDto tableDto =  getTableDtoFromObject(object, appId, operationMappings);
				tableDtos.add(tableDto);
			}
		}catch(AppRegistryException ex){
			logger.error("Error in getTableDtos, while reading object def");
			MiddlewareUtils.maskTrace("Cannot Access Registry", ex);
			throw new DataAccessException(ex, DataAccessExceptionCode.CD_OBJECT_DEF_READ_ERROR,
					DataAccessExceptionCode.MSG_OBJECT_DEF_READ_ERROR, 
					null);
		}
		return tableDtos;
	}

	/**
	 * Copies a registry field into a ColumnDto. primaryFieldName must be non-null because equals
	 * is called on it, which getTableDtoFromObject ensures by checking the key name before calling
	 * here.
	 */
	private ColumnDto getColumnDtoFromField(Field field, String primaryFieldName){
		ColumnDto columnDto = new ColumnDto();
		columnDto.setName(field.getName());
		columnDto.setDatatype(field.getDatatype());
		columnDto.setDisplayName(field.getDisplayName());
		if(primaryFieldName.equals(field.getName())){
			columnDto.setPrimaryKey(true);
		}
		if(field.getPicklistValues() != null) {
			ArrayList<PicklistValueDto> pListValueDtoList = new ArrayList<PicklistValueDto>();
			ListIterator<Picklistvalue> listIterator = field.getPicklistValues().getPicklistValue().listIterator();
			while(listIterator.hasNext()){
				Picklistvalue pValue = listIterator.next();
				PicklistValueDto pValueDto = new PicklistValueDto();
				pValueDto.setLabel(pValue.getLabel());
				pValueDto.setValue(pValue.getValue());
				pValueDto.setActive(pValue.isActive());
				pValueDto.setDefaultValue(pValue.isIsdefault());
				// A missing sequence id becomes 0 rather than staying null.
				pValueDto.setSequenceId(pValue.getSequenceid() != null ? pValue.getSequenceid() : 0);
				pListValueDtoList.add(pValueDto);
			}
			columnDto.setPicklistValues(pListValueDtoList);
		}
		// Params are matched by exact name and unknown names are ignored; if a name repeats, the
		// later value wins because each match calls the setter again.
		List<Fieldparam> fieldParamList = field.getFieldParam();
		for (Fieldparam fieldParam : fieldParamList) {
			// Boolean.valueOf yields true only for "true" in any letter case; any other text,
			// including null, gives false.
			if("auditColumn".equals(fieldParam.getName())){
				columnDto.setAuditColumn(Boolean.valueOf(fieldParam.getValue()));
			}
			if("hasIndex".equals(fieldParam.getName())){
				columnDto.setHasIndex(Boolean.valueOf(fieldParam.getValue()));
			}
			if("hasTranslation".equals(fieldParam.getName())){
				columnDto.setHasTranslation(Boolean.valueOf(fieldParam.getValue()));
			}
			if("customizable".equals(fieldParam.getName())){
				columnDto.setCustomizable(Boolean.valueOf(fieldParam.getValue()));
			}
			if("sourceFieldName".equals(fieldParam.getName())){
				columnDto.setSourceFieldName(fieldParam.getValue());
			}
			if("table".equals(fieldParam.getName())){
				columnDto.setTable(fieldParam.getValue());
			}
			if("updateable".equals(fieldParam.getName())){
				columnDto.setUpdateable(Boolean.valueOf(fieldParam.getValue()));
			}
			if("description".equals(fieldParam.getName())){
				columnDto.setDescription(fieldParam.getValue());
			}
			if("sourceDatatype".equals(fieldParam.getName())){
				columnDto.setSourceDatatype(fieldParam.getValue());
			}
			if("namefield".equals(fieldParam.getName())){
				columnDto.setNameField(Boolean.valueOf(fieldParam.getValue()));
			}
			if("nullable".equals(fieldParam.getName())){
				columnDto.setNullable(Boolean.valueOf(fieldParam.getValue()));
			}
			if("creatable".equals(fieldParam.getName())){
				columnDto.setCreateable(Boolean.valueOf(fieldParam.getValue()));
			}
			// A non-numeric length makes Integer.parseInt throw NumberFormatException, which is
			// not caught here and stops the build of the whole table.
			if("fieldlength".equals(fieldParam.getName())){
				columnDto.setLength(Integer.parseInt(fieldParam.getValue()));
			}

		}
		return columnDto;
	}

	/**
	 * Maps a registry relation to a child relationship, taking the relation's target object as the
	 * parent entity. Only the first relation field is read, so for a relation joined on two field
	 * pairs only the first pair's source and target become the referencing and referenced fields;
	 * a null side is left unset.
	 */
	private ChildRelationshipDto getChildRelationshipDtoFromRelation(Relation relation){
		ChildRelationshipDto childRelationshipDto = new ChildRelationshipDto();
		childRelationshipDto.setRelationshipName(relation.getName());
		childRelationshipDto.setRelationshipType(relation.getType());
		childRelationshipDto.setParentEntity(relation.getTargetObject());
		if (relation.getRelationFields() != null && relation.getRelationFields().getRelationField()!=null && relation.getRelationFields().getRelationField().size()!=0 ){
			if(relation.getRelationFields().getRelationField().get(0).getSourceField()!=null) {
				childRelationshipDto.setReferencingField(relation.getRelationFields().getRelationField().get(0).getSourceField());
			}
			if(relation.getRelationFields().getRelationField().get(0).getTargetField()!=null) {
				childRelationshipDto.setReferencedField(relation.getRelationFields().getRelationField().get(0).getTargetField());
			}
		}
		return childRelationshipDto;
	}

	private TableDto getTableDtoFromObject(com.solvavo.middleware.registry.vo.Object object, String appId, List<Operationmapping> operationmappings ) throws DataAccessException{
	
		TableDto tableDto = new TableDto();
		//set primarykey
		if(object.getKey() == null || object.getKey().getKeyField() == null || 
				object.getKey().getKeyField().size() == 0 || object.getKey().getKeyField().get(0).getName()== null){
			// A missing key is an error rather than a table without a primary key, since every
			// column is compared to the key name.
			throw new DataAccessException(DataAccessExceptionCode.CD_PRIMARY_KEY_UNDEFINED,
					DataAccessExceptionCode.MSG_PRIMARY_KEY_UNDEFINED, 
					null);
		}
		// Only the first key field is used, so a composite key of (orderId, lineNo) yields orderId
		// alone as the primary key.
		String primaryKeyName = object.getKey().getKeyField().get(0).getName();
		tableDto.setPrimaryKeyName(primaryKeyName);
		//set name
		tableDto.setName(object.getName());
		//set ChildRelationshipDto
		if(object.getRelations() != null && object.getRelations().getRelation() != null){
			List<ChildRelationshipDto> childRelationshipDtos = new ArrayList<>();
			List<Relation> relations = object.getRelations().getRelation();
			for (Relation relation : relations) {
				childRelationshipDtos.add(getChildRelationshipDtoFromRelation(relation));
			}
			tableDto.setChildRelationshipList(childRelationshipDtos);
		}
		//set columns
		List<Field> fields = object.getFields() != null ? object.getFields().getField() : null;
		ArrayList<String> uniqueColNames = new ArrayList<String>();
		// Without fields, the columns stay unset on the DTO instead of becoming an empty list, and
		// unique keys are not read.
		if(object.getFields() != null && fields != null){
			List<ColumnDto> columns = new ArrayList<>();
			if(object.getUniqueKeys() != null  && object.getUniqueKeys().getUniqueKey() != null){
				ListIterator<Uniquekey> uniqueKeysIterator = object.getUniqueKeys().getUniqueKey().listIterator();
				while(uniqueKeysIterator.hasNext()){
					// Each unique key contributes only its first key field, so a unique key over
					// (email, tenant) marks just email as unique.
					uniqueColNames.add(uniqueKeysIterator.next().getKeyField().get(0).getName());
				}
			}
			for (Field field : fields) {
				ColumnDto colDto = getColumnDtoFromField(field, primaryKeyName);
				if(uniqueColNames.contains(colDto.getName())){
					colDto.setUnique(true);
				}
				columns.add(colDto);
			}
			tableDto.setColumns(columns);
		}

		//set serviceIds
		if (operationmappings != null){
			// Service ids are matched to this table by object id ignoring case, so an object id of
			// "ACCOUNT" fits table "account". When two mappings give the same operation, the later
			// one in the list overwrites the earlier; operations other than the four names are
			// skipped.
			for (Operationmapping mapping : operationmappings) {
				if(mapping.getObjectid()!=null && mapping.getObjectid().equalsIgnoreCase(tableDto.getName()) && mapping.getOperation()!=null){
					if(mapping.getOperation().equalsIgnoreCase(GET)){
						tableDto.setSelectServiceId(mapping.getServiceid());
					}
					else if(mapping.getOperation().equalsIgnoreCase(CREATE)){
						tableDto.setCreateServiceId(mapping.getServiceid());
					}
					else if(mapping.getOperation().equalsIgnoreCase(UPDATE)){
						tableDto.setUpdateServiceId(mapping.getServiceid());
					}
					else if(mapping.getOperation().equalsIgnoreCase(DELETE)){
						tableDto.setDeleteServiceId(mapping.getServiceid());
					}
				}
			}
		}
		//set appId
		tableDto.setAppId(appId);
		return tableDto;
	}

	/**
	 * Resolves one object through getTableDto; the logging context is not passed on.
	 */
	@Override
	public TableDto getLocalMetaDataObjectFieldsByEntName(String objServiceName, String objectName, SFLoggingContext sfLoggingContext) throws DataAccessException {
		return getTableDto(objServiceName, objectName);
	
	}

	@Override
	public String getReferencingFieldName(String entityName, String junctionTable, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		return null;
	}

	/**
	 * Takes the same path as getLocalMetaDataObjectFieldsByEntName, returning a new TableDto built
	 * from the registry on each call.
	 */
	@Override
	public TableDto getLocalMetaDataObjectFields(String objServiceName, String objectName, SFLoggingContext sfLoggingContext) throws DataAccessException {
		return getTableDto(objServiceName, objectName);
	}

	@Override
	public ChildRelationshipDto getRelationshipDetailsFromRelationshipId(int relationshipId,
			SFLoggingContext sfLoggingContext) throws DataAccessException {
		return null;
	}

	@Override
	public ChildRelationshipDto getRelationshipDetails(String relationshipName, SFLoggingContext sfLoggingContext) throws DataAccessException {
		return null;
	}
	
	/**
	 * Returns every object of the first object group as a TableDto, in the order the registry
	 * lists them.
	 */
	@Override
	public List <TableDto> getLocalMetaData(String objServiceName) throws DataAccessException {
		return getTableDtos(objServiceName);
	}
}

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

/**
 * Turns an application diff into per-namespace object lists for incremental metadata responses.
 */
public class IncrementalMetadataHelper {

	/**
	 * Output order follows appDiffMap's iteration order, since namespaces are grouped in a
	 * LinkedHashMap by first appearance.
	 */
	public static List<NamespaceDto> getNamespaceDtosFromAppDiffBean(ApplicationDiffBean appDiffBean) { 
		
		Map<String, ObjectBean> appDiffMap = appDiffBean.getAppDiffMap();
		
		Map<String, NamespaceDto> namespaceDtoMap = new LinkedHashMap<String, NamespaceDto>();
		List<NamespaceDto> namespaceDtoList = new ArrayList<NamespaceDto>();
		
		//iterate the appDiffMap to fill the namespace and object data.
		for ( Map.Entry<String, ObjectBean> publishedAppDiffEntry : appDiffMap.entrySet() ) {
			
			String objectId = publishedAppDiffEntry.getKey();
			
			//get the ObjectDto corresponding to current iteration
			ObjectDto objectDto = getObjectDtoFromObjectBean(publishedAppDiffEntry.getKey(), publishedAppDiffEntry.getValue());
			
			// check if this object belongs to some namespace
			String namespace = getNamespaceFromNamespaceObject(objectId);
			// Objects with no "." in their id are grouped under the "" namespace.
			List<ObjectDto> objectDtoList = null;
			
			//check if the map already contains this namespace
			NamespaceDto namespaceDto = namespaceDtoMap.get(namespace);

			//map already has this namespace hence, get the list of objects from the existing namespace object.
			if( namespaceDto != null ){
				
				objectDtoList = namespaceDto.getObjects();
				
				//update object to current objectDtoList
				objectDtoList.add(objectDto);
				
				//update the namespace action = "" if the objectAction is different from namespaceAction 
				if( !( namespaceDto.getAction().equalsIgnoreCase(objectDto.getAction()) ) ) {
					
					//update the action to ""
					namespaceDto.setAction("");
				}
			}
			//map does not contain this namespace hence, create a new Namespace object.
			else{
				// The action starts as CREATE and is then replaced by the first object's action
				// when it differs, so a new namespace takes its first object's action.
				namespaceDto = new NamespaceDto("");
				
				//set the name
				namespaceDto.setName(namespace);
				
				//set namespace actionstatus = CREATE
				namespaceDto.setAction(ActionBean.ACTION_VALUES.CREATE.name());
				
				//Create new ObjectDto list to add objects
				objectDtoList = new ArrayList<ObjectDto>();
				//add objectDto to the list
				objectDtoList.add(objectDto);
				
				//check if objectDto action is anything other that CREATE. If yes, update the namespace actionstatus
				if( !( namespaceDto.getAction().equalsIgnoreCase(objectDto.getAction()) ) ){
					
					namespaceDto.setAction(objectDto.getAction());
				}
			}
			
			//update objects list in namespace object
			namespaceDto.setObjects(objectDtoList);
			//add the modified namespace to NamespaceMap
			namespaceDtoMap.put(namespace, namespaceDto);
		}

		//iterate through the map entries and add the namespace dtos into list
		for (Map.Entry<String,NamespaceDto> namespaceDtoEntry : namespaceDtoMap.entrySet()) {
			namespaceDtoList.add(namespaceDtoEntry.getValue());
		}

		return namespaceDtoList;
	}

	private static String getNamespaceFromNamespaceObject(String objectId) {
		// Only the part before the first "." is the namespace, e.g. "ns.obj" gives "ns"; "a.b.c"
		// gives "a".
		return objectId.contains(".") ? objectId.split("\\.")[0]: "";
	}
	
	private static String getObjectIdFromNamespaceObject(String objectId) {
		// Takes the second segment only, e.g. "a.b.c" gives "b"; an id ending in "." such as "ns."
		// would throw, since split drops trailing empty strings.
		return objectId.contains(".") ? objectId.split("\\.")[1]: objectId;
	}

	/**
	 * Mutates and returns the ObjectDto held by the ObjectBean rather than a copy; name comes from
	 * objectBean.getObjectId(), not the map key.
	 */
	private static ObjectDto getObjectDtoFromObjectBean(String objectId, ObjectBean objectBean ) {
		
		ObjectDto objectDto = objectBean.getObjectDto();
		
		//set the object id irrespective of namespace
		objectDto.setName(getObjectIdFromNamespaceObject(objectBean.getObjectId()));
		
		//set the ObjectDto action
		objectDto.setAction(objectBean.getAction());

		Map<MetadataKey, ObjectMetadataBean> objectMetadataMap = objectBean.getObjectMetadataMap();
		
		// Metadata entries of any type other than Field or Relation are ignored.
		for (Map.Entry<MetadataKey,ObjectMetadataBean> metadataEntry : objectMetadataMap.entrySet()) {
			
			if ("com.solvavo.middleware.registry.vo.Field".equalsIgnoreCase(metadataEntry.getKey().getType())){
				updateFieldsListInObjectDto(objectDto, metadataEntry);
			}
			else if ("com.solvavo.middleware.registry.vo.Relation".equalsIgnoreCase(metadataEntry.getKey().getType())) {
				updateRelationshipListInTableDto(objectDto, metadataEntry);
			}
		}
		return objectDto;
	}
	

	private static void updateRelationshipListInTableDto(ObjectDto objectDto,
			Map.Entry<MetadataKey, ObjectMetadataBean> metadataEntry) {
		
		ObjectMetadataBean relationMetadata = metadataEntry.getValue();
		RelationshipDto relationshipDto = (RelationshipDto)relationMetadata.getMetadata() ;
		relationshipDto.setAction(relationMetadata.getAction());
		
		// Appends to the existing list when present, so fields and relationships already on the
		// ObjectDto are kept.
		List<RelationshipDto> relationshipDtoList = objectDto.getRelationships();
		if( relationshipDtoList == null){
			relationshipDtoList = new ArrayList<RelationshipDto>();
		}
		
		relationshipDtoList.add(relationshipDto);
		objectDto.setRelationships(relationshipDtoList);
		
	}

	private static void updateFieldsListInObjectDto(ObjectDto objectDto,
			Map.Entry<MetadataKey, ObjectMetadataBean> metadataEntry) {
		
		ObjectMetadataBean columnMetadata = metadataEntry.getValue();
		FieldDto fieldDto = (FieldDto)columnMetadata.getMetadata() ;
		fieldDto.setAction(columnMetadata.getAction());
		
		List<FieldDto> fieldDtoList = objectDto.getFields();
		if( fieldDtoList == null){
			fieldDtoList = new ArrayList<FieldDto>();
		}
		
		fieldDtoList.add(fieldDto);
		objectDto.setFields(fieldDtoList);
		
	}

	/**
	 * Only the offline, uploadCache and conflict_policy config diffs reach the response; unknown
	 * keys (null enum) and other enum values are skipped.
	 */
	public static void setAppConfigParamsToRespDto(ApplicationDiffBean appDiffBean, ResponseDto responseDto) {
 
		for (Map.Entry<String,String> appDiffEntry : appDiffBean.getAppConfigParmDiffMap().entrySet()) {
			
			ObjectParamEnum objectParamEnum = ObjectParamEnum.getObjectParamByValue(appDiffEntry.getKey());
			
			if( objectParamEnum != null ){
				
				switch (objectParamEnum) {
				case offline:
					responseDto.setOffline(appDiffEntry.getValue());
					break;
				case uploadCache:
					responseDto.setUploadCache(appDiffEntry.getValue());
					break;
				case conflict_policy:
					responseDto.setConflict_policy(appDiffEntry.getValue());
					break;
				default:
					break;
				}
			}
		}
		
	}
	
}

/*
 * Turns an application metadata diff into response DTOs. Objects keyed by a dotted
 * "namespace.object" id become ObjectDtos carrying their changed fields and relationships. These
 * are grouped into NamespaceDtos by the segment before the first dot, and each namespace gets an
 * action derived from its objects' actions. A separate entry point copies changed app config
 * parameters onto a ResponseDto. The converters write names, actions and metadata lists onto the
 * DTO objects returned by the diff beans' getters.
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

/**
 * helper class for IncrementalMetadata Processing
 *
 */
public class IncrementalMetadataHelper {
	
	public static List<NamespaceDto> getNamespaceDtosFromAppDiffBean(ApplicationDiffBean appDiffBean){
		Map<String, ObjectBean> appDiffMap=appDiffBean.getAppDiffMap();
		
		// The LinkedHashMap keeps namespaces in the order they are first met in the diff map, and
		// that becomes the order of the returned list.
		Map<String, NamespaceDto> namespaceDtoMap = new LinkedHashMap<>();
		List<NamespaceDto> namespaceDtoList = new ArrayList<>();
		for(Map.Entry<String, ObjectBean> publishedAppDiffEntry: appDiffMap.entrySet()){ 
			String objectId = publishedAppDiffEntry.getKey();
			ObjectDto objectDto = getObjectDtoFromObjectBean(publishedAppDiffEntry.getValue());
			String namespace = getNamespaceFromNamespaceObject(objectId);
			
			NamespaceDto namespaceDto = null;
			List<ObjectDto> objectDtoList = null;
			namespaceDto = namespaceDtoMap.get(namespace);
			if(namespaceDto!=null){
				objectDtoList = namespaceDto.getObjects();
				objectDtoList.add(objectDto);
				
				// A namespace keeps one action only while all its objects agree, compared ignoring
				// case. One mismatch blanks it, and a blank action then stays blank unless an
				// object's action is also blank. For example, CREATE then CREATE gives CREATE,
				// while CREATE then DELETE gives "".
				if(!namespaceDto.getAction().equalsIgnoreCase(objectDto.getAction())){
					namespaceDto.setAction("");
				}
			}
			else {
				// A new namespace starts as CREATE and adopts the first object's action when it
				// differs, so a first object with UPDATE yields UPDATE.
				namespaceDto = new NamespaceDto("");
				namespaceDto.setName(namespace);
				namespaceDto.setAction(ActionBean.ACTION_VALUES.CREATE.name());

				objectDtoList = new ArrayList<>();
				objectDtoList.add(objectDto);
			
				if(!namespaceDto.getAction().equalsIgnoreCase(objectDto.getAction())){
					namespaceDto.setAction(objectDto.getAction());
				}
			}
			// Storing the list and the map entry is needed for the new-namespace branch; for an
			// existing namespace it stores the same objects again.
			namespaceDto.setObjects(objectDtoList);
			namespaceDtoMap.put(namespace, namespaceDto);
        }
		
		//Moving the elements in the namespaceDtoList
		for(Map.Entry<String, NamespaceDto> namespaceDtoEntry : namespaceDtoMap.entrySet()){
			namespaceDtoList.add(namespaceDtoEntry.getValue());
		}
		
		return namespaceDtoList;
	}
	
	private static String getNamespaceFromNamespaceObject(String objectId) {
		// "sales.Order" gives "sales", and an id without a dot falls into the "" namespace. With
		// more dots only the first segment counts here while the name helper below takes the
		// second, so "a.b.c" gives namespace "a" and name "b".
		return (objectId.contains("."))? objectId.split("\\.")[0]: "";
	}

	private static String getObjectIdFromNamespaceObject(String objectId) {
		return (objectId.contains("."))? objectId.split("\\.")[1]: objectId;
	}

	private static ObjectDto getObjectDtoFromObjectBean(ObjectBean objectBean){
		ObjectDto objectDto = objectBean.getObjectDto();
		objectDto.setName(getObjectIdFromNamespaceObject(objectBean.getObjectId()));
		objectDto.setAction(objectBean.getAction());
		
		Map<MetadataKey, ObjectMetadataBean> objectMetadataMap = objectBean.getObjectMetadataMap();
		for(Map.Entry<MetadataKey, ObjectMetadataBean> metadataEntry : objectMetadataMap.entrySet()){
	
			// The metadata type is matched against fully qualified class name strings ignoring
			// case; entries of any other type are skipped.
			if("com.solvavo.middleware.registry.vo.Field".equalsIgnoreCase(metadataEntry.getKey().getType()))
			{
				updateFieldsListInObjectDto(objectDto, metadataEntry);
			}
			else if("com.solvavo.middleware.registry.vo.Relation".equalsIgnoreCase(metadataEntry.getKey().getType()))
			{
				updateRelationshipListInTableDto(objectDto, metadataEntry);
			}
	
		}		
		return objectDto;
	}
	
	private static void updateRelationshipListInTableDto(ObjectDto objectDto,
			Map.Entry<MetadataKey, ObjectMetadataBean> metadataEntry) {

		ObjectMetadataBean relationMetadata = (ObjectMetadataBean)metadataEntry.getValue();
		RelationshipDto relationshipDto = (RelationshipDto)relationMetadata.getMetadata();
		relationshipDto.setAction(relationMetadata.getAction());
		
		List<RelationshipDto> relationshipDtoList = objectDto.getRelationships(); 
		// Creates the list only when the DTO has none; otherwise it appends to the existing list,
		// so entries from earlier calls are kept.
		if(relationshipDtoList==null){
			relationshipDtoList = new ArrayList<>();
		}
	
		relationshipDtoList.add(relationshipDto);
		objectDto.setRelationships(relationshipDtoList);
		
	}
	
	private static void updateFieldsListInObjectDto(ObjectDto objectDto,
			Map.Entry<MetadataKey, ObjectMetadataBean> metadataEntry) {

		ObjectMetadataBean columnMetadata = (ObjectMetadataBean)metadataEntry.getValue();
		FieldDto fieldDto = (FieldDto)columnMetadata.getMetadata();
		fieldDto.setAction(columnMetadata.getAction());

		List<FieldDto> fieldDtoList = objectDto.getFields(); 
		if(fieldDtoList==null){
			fieldDtoList = new ArrayList<>();
		}
	
		fieldDtoList.add(fieldDto);
		objectDto.setFields(fieldDtoList);
		
	}
	
	public static void setAppConfigParamsToRespDto(ApplicationDiffBean appDiffBean, ResponseDto responseDto) {
		for(Map.Entry<String, String> appDiffEntry : appDiffBean.getAppConfigParmDiffMap().entrySet()){

			// Keys with no matching enum value return null and are skipped. Enum values other than
			// these three fall to the default branch and are ignored.
			ObjectParamEnum objectParamEnum = ObjectParamEnum.getObjectParamByValue(appDiffEntry.getKey());
			if(objectParamEnum != null)
			{
				switch(objectParamEnum){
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

/*
 * Converts registry value objects (object definitions with fields, keys, relations, indexes,
 * params and operation mappings) into the DTOs serialized as JSON metadata, and converts published
 * application diffs between Gson JSON and ApplicationDiffBean. getObjectDtoFromObject drives the
 * object conversion by calling the per-part helpers in turn. setSupportedObjectsForEachOperation
 * walks each operation's supported-object tree through the mutually recursive
 * setSupportedObjectDto and updateSupportedObjectDto, which share one StringBuffer that collects
 * OData expand paths. The diff side serializes a ResponseDto with Gson, or parses one back and
 * regroups its objects by namespace-qualified id.
 */
package com.solvavo.middleware.objservices.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.constants.FieldparamEnum;
import com.solvavo.middleware.appservices.common.constants.ObjectParamEnum;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.dto.ResponseDto;
import com.solvavo.middleware.appservices.common.helper.IncrementalMetadataHelper;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.registry.impl.ActionBean;
import com.solvavo.middleware.registry.impl.ApplicationDiffBean;
import com.solvavo.middleware.registry.impl.MetadataKey;
import com.solvavo.middleware.registry.impl.ObjectBean;
import com.solvavo.middleware.registry.impl.ObjectMetadataBean;
import com.solvavo.middleware.registry.vo.Actions;
import com.solvavo.middleware.registry.vo.Field;
import com.solvavo.middleware.registry.vo.Fieldparam;
import com.solvavo.middleware.registry.vo.Index;
import com.solvavo.middleware.registry.vo.Indexfield;
import com.solvavo.middleware.registry.vo.Keyfield;
import com.solvavo.middleware.registry.vo.Objectparam;
import com.solvavo.middleware.registry.vo.Objectparams;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Relation;
import com.solvavo.middleware.registry.vo.Relationfield;
import com.solvavo.middleware.registry.vo.SupportedObject;
import com.solvavo.middleware.registry.vo.SupportedObjects;
import com.solvavo.middleware.registry.vo.Uniquekey;
import com.solvavo.middleware.utilities.DBUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static helpers; the logger and the date format constant are its only shared state.
 */
public class MetadataUtils {

	private static final Logger LOGGER = LogManager.getLogger(MetadataUtils.class);
	
	/**
	 * Every date-typed field and every field carrying a timestamp format gets this same pattern
	 * text; nothing here parses dates with it.
	 */
	public static final String dateFormat = "YYYY-MM-DDTHH:mm:ss.sssZ";
	
	/*This function return object dto from object vo 
	 */
	public static ObjectDto getObjectDtoFromObject(com.solvavo.middleware.registry.vo.Object object, String objectGroupName) {
		ObjectDto objectDto = new ObjectDto("");
		objectDto.setName(object.getName());
		objectDto.setObject_group(objectGroupName);
		// Computed before the fields so the same list can be set as the object key and handed to
		// field conversion.
		List<String> primaryKeyNames = getPrimaryKeys(object); //List of primary keys for an object
		objectDto.setKey(primaryKeyNames);
		
		setFieldsToObjectDto(object, objectDto, primaryKeyNames);
				
		// When the params container is absent, setObjectParamsToObjectDto is not called, so
		// offline is not defaulted; a present but empty param list does default it to "false".
		Objectparams objectparams = object.getObjectParams();
		if (objectparams != null) {
			Map<String, String> objectParamMap = new HashMap<String, String>();
			List<Objectparam> objectparamList = objectparams.getObjectParam();
			if (objectparamList != null && objectparamList.size() > 0) {
				for (Objectparam objectparam : objectparamList) {
					// Flattened to name to value; if two params share a name, the later one wins.
					objectParamMap.put(objectparam.getName(), objectparam.getValue());
				}
			}
			setObjectParamsToObjectDto(objectParamMap, objectDto);
		}
		setRelationshipsToObjectDto(object, objectDto);
		// Both unique keys and indexes come back null when the object declares none, so these DTO
		// properties may be null.
		objectDto.setUnique_keys(getUniqueKeys(object));
		objectDto.setIndexes(getIndexes(object));
		return objectDto;
	}

	/*
	 * This function converts the fields in object vo to fields in objectDto.
	 */
	public static void setFieldsToObjectDto(com.solvavo.middleware.registry.vo.Object object, ObjectDto objectDto,
			List<String> primaryKeyNames) {
		// A null object or missing fields container leaves the DTO's fields untouched rather than
		// setting an empty list.
		if (object != null && object.getFields() != null) {
			List<Field> fields = object.getFields().getField();
			List<FieldDto> fieldDtosList = new ArrayList<FieldDto>();
			for (Field field : fields) {
				// Field order in the DTO follows the order of the source field list.
				FieldDto fieldDto = getFieldDtoFromField(field, primaryKeyNames);
				fieldDtosList.add(fieldDto);
			}
			objectDto.setFields(fieldDtosList);
		}
	}
		
	/*
	 * This function converts the fields represented in fieldMetadataMap of type FieldMetadata to equivalent representation of type FieldDto.
	 */
	public static void setFieldMetadataToObjectDto(Map<String, FieldMetadata> fieldMetadataMap,
			ObjectDto objectDto) {
		// Output order follows the map's key iteration, so it is only stable if the caller's map
		// keeps an order.
		if (fieldMetadataMap != null && !fieldMetadataMap.isEmpty()) {
			List<FieldDto> fieldDtosList = new ArrayList<FieldDto>();
			for (String fieldName : fieldMetadataMap.keySet()) {
				FieldMetadata fieldMetadata = fieldMetadataMap.get(fieldName);
				FieldDto fieldDto = new FieldDto("");
				fieldDto.setName(fieldMetadata.getName());
				fieldDto.setDatatype(fieldMetadata.getDatatype());
				// A date datatype (any case) gets the pattern here; a timestamp format below sets
				// the same value, so either condition alone is enough.
				if ("date".equalsIgnoreCase(fieldDto.getDatatype())) {
					fieldDto.setDate_format(dateFormat);
				}
				fieldDto.setAuto_generated(fieldMetadata.isAutoGenerated());
				if (fieldMetadata.getMetadata() != null) {
					// The stored metadata string must be a JSON object; Gson's getAsJsonObject
					// throws IllegalStateException for arrays or primitives.
					fieldDto.setMetadata(new JsonParser().parse(fieldMetadata.getMetadata()).getAsJsonObject());
				}
				fieldDto.setUpdatable(fieldMetadata.isUpdateable());
				fieldDto.setSource_datatype(fieldMetadata.getSourceDatatype());
				fieldDto.setNullable(fieldMetadata.isNullable());
				fieldDto.setCreatable(fieldMetadata.isCreatable());
				fieldDto.setLength(fieldMetadata.getLength());
				if (fieldMetadata.getTimeStampFieldFormat() != null) {
					fieldDto.setDate_format(dateFormat);
				}
				fieldDtosList.add(fieldDto);
			}
			objectDto.setFields(fieldDtosList);
		}
	}
	
	/*
	 * This function converts the relation in object vo to relation in objectDto.
	 */
	public static void setRelationshipsToObjectDto(com.solvavo.middleware.registry.vo.Object object, ObjectDto objectDto) {
		// Without relations the DTO's relationships are left unset; each relation is converted
		// independently and in source order.
		if (object.getRelations() != null && object.getRelations().getRelation() != null) {
			List<RelationshipDto> relationshipDtos = new ArrayList<RelationshipDto>();
			for (Relation relation : object.getRelations().getRelation()) {
				relationshipDtos.add(getChildRelationshipDtoFromRelation(relation));
			}
			objectDto.setRelationships(relationshipDtos);
		}
	}
	
	/*
	 * This function returns unique keys from the the object vo.
	 */
	public static Map<String, List<String>> getUniqueKeys(com.solvavo.middleware.registry.vo.Object object) {
		
		// Returns null when there are no unique keys at all, but an empty map when keys exist and
		// none has key fields.
		if (object.getUniqueKeys() != null 
				&& object.getUniqueKeys().getUniqueKey() != null 
				&& object.getUniqueKeys().getUniqueKey().size() > 0) {
			
			List<Uniquekey> uniqueKeys = object.getUniqueKeys().getUniqueKey();
			Map<String, List<String>> uniqueKeysDto = new HashMap<String, List<String>>();
			
			// The counter only advances for unnamed keys with several fields; for object "Order",
			// two such keys become "Order_1" and "Order_2".
			int noNameUniqueKeyCount = 1;//Used for unique keys of several fields without a name. In this case, name used will be --> objectName_1 
			
			for (Uniquekey uniqueKey : uniqueKeys) {
				// Unique keys without key fields are skipped and produce no map entry.
				if (uniqueKey.getKeyField() != null && uniqueKey.getKeyField().size() > 0) {
					List<Keyfield> keyFields = uniqueKey.getKeyField();
					List<String> keyFieldsDto = new ArrayList<String>();
					String uniqueKeyName;
					// An unnamed single-field key on field "email" is named "uk_email", and does
					// not consume a counter value.
					if (StringUtils.isEmpty(uniqueKey.getName()) && keyFields.size() == 1) {
						uniqueKeyName = "uk_" + keyFields.get(0).getName();
					} else if (StringUtils.isEmpty(uniqueKey.getName())) {
						uniqueKeyName = object.getName() + "_" + Integer.toString(noNameUniqueKeyCount);
						noNameUniqueKeyCount++;
					} else {
						uniqueKeyName = uniqueKey.getName();
					}
					for (Keyfield keyField : keyFields) {
						keyFieldsDto.add(keyField.getName());
					}
					// A HashMap keyed by name, so a later key with the same name (explicit or
					// generated) replaces the earlier one.
					uniqueKeysDto.put(uniqueKeyName, keyFieldsDto);
				}
			}
			return uniqueKeysDto;
		}
		
		return null;
	}
	
	/*
	 * This function returns indexes list from the the object vo.
	 */
	public static Map<String, List<String>> getIndexes(com.solvavo.middleware.registry.vo.Object object) {
		
		// Same null-versus-empty behaviour as getUniqueKeys: null when no indexes, empty map when
		// all indexes lack fields.
		if (object.getIndexes() != null 
				&& object.getIndexes().getIndex() != null 
				&& object.getIndexes().getIndex().size() > 0) {
			
			List<Index> indexes = object.getIndexes().getIndex();
			Map<String, List<String>> indexesDto = new HashMap<String, List<String>>();
			
			for (Index index : indexes) {
				if (index.getIndexField() != null && index.getIndexField().size() > 0) {
					List<Indexfield> indexFields = index.getIndexField();
					List<String> indexFieldsDto = new ArrayList<String>();
					
					for (Indexfield indexField : indexFields) {
						indexFieldsDto.add(indexField.getName());
					}
					
					// The index name is used as given with no generated fallback; duplicate names
					// overwrite, and a null name becomes the HashMap null key.
					indexesDto.put(index.getName(), indexFieldsDto);
				}
			}
			return indexesDto;
		}
		
		return null;
	}

	/*The function returns a list of primary keys from the given object
	 */
	public static List<String> getPrimaryKeys(com.solvavo.middleware.registry.vo.Object object) {
		// Never returns null; an absent key, empty key list or unnamed first key field yields an
		// empty list.
		List<String> primaryKeys = new ArrayList<String>();
		// Only the first key field's name is checked; later key fields are added whatever their
		// names.
		if (object.getKey() != null && object.getKey().getKeyField() != null && object.getKey().getKeyField().size() != 0 
				&& object.getKey().getKeyField().get(0).getName() != null) {
			List<Keyfield> keyset = object.getKey().getKeyField();
			if (keyset.size() > 0) {
				// Key order matches the declared key field order, which matters for composite
				// keys.
				for (Keyfield keyfield : keyset) {
					primaryKeys.add(keyfield.getName());
				}
			}
		}
		return primaryKeys;
	}

	/*This function set the object params of the object in the object dto.
	 */
	public static void setObjectParamsToObjectDto(Map<String, String> objectParamMap, ObjectDto objectDto) {
		// A null or empty map sets offline to "false"; otherwise each entry is applied separately,
		// and offline stays unset unless an offline param is present.
		if (objectParamMap != null && !objectParamMap.isEmpty()) {
			for (Map.Entry<String, String> objectparam : objectParamMap.entrySet()) {
				setObjectparamInObjectDto(objectDto, objectparam.getKey(), objectparam.getValue());
			}
		} else {
			objectDto.setOffline("false");
		}
	}
	
	/*This function converts the objectparam in object to those in objectDto.
	 */
	public static void setObjectparamInObjectDto(ObjectDto objectDto, String objectParamName, String objectParamValue) {
		// Names that do not match an ObjectParamEnum value give null and are ignored, as are
		// matched params without a case below.
		ObjectParamEnum objectParamEnum = ObjectParamEnum.getObjectParamByValue(objectParamName);
		if (objectParamEnum != null) {
			switch(objectParamEnum) {
			case storage:
				objectDto.setStorage(objectParamValue);
				break;
			case offline:
				// A null offline value falls back to "false", so the DTO never receives null from
				// this branch.
				objectDto.setOffline(objectParamValue != null?objectParamValue:"false");
				break;
			case cache_timeOut:
				// The value must be a decimal long; null or non-numeric text throws
				// NumberFormatException to the caller.
				objectDto.setCache_timeout(Long.parseLong(objectParamValue));
				break;
			case conflict_policy:
				objectDto.setConflict_policy(objectParamValue);
				break;
			default:
				break;
			}
		}
	}
		
	/*The function converts a field from the object to field in objectDto.
	 */
	public static FieldDto getFieldDtoFromField(Field field, List<String> primaryFieldNames) {
		FieldDto fieldDto = new FieldDto("");
		fieldDto.setName(field.getName());
		fieldDto.setDatatype(field.getDatatype());
		if ("date".equalsIgnoreCase(fieldDto.getDatatype())) {
			fieldDto.setDate_format(dateFormat);
		}
		
		// Params apply in order, so a repeated param name overrides an earlier one; unknown names
		// are ignored.
		for (Fieldparam fieldParam :  field.getFieldParam()) {
			FieldparamEnum fieldparamEnum = FieldparamEnum.getFiledParamByValue(fieldParam.getName());
			if (fieldparamEnum != null) {
				switch (fieldparamEnum) {
				case autoGenerated:
					// Boolean.valueOf is true only for "true" in any case; any other text,
					// including null, gives false.
					fieldDto.setAuto_generated(Boolean.valueOf(fieldParam.getValue()));
					break;
				case updateable:
					fieldDto.setUpdatable(Boolean.valueOf(fieldParam.getValue()));
					break;
				case sourceDatatype:
					fieldDto.setSource_datatype(fieldParam.getValue());
					break;
				case nullable:
					fieldDto.setNullable(Boolean.valueOf(fieldParam.getValue()));
					break;
				case creatable:
					fieldDto.setCreatable(Boolean.valueOf(fieldParam.getValue()));
					break;
				case fieldlength:
					// Length must be a valid int string; otherwise NumberFormatException
					// propagates out of the object conversion.
					fieldDto.setLength(Integer.parseInt(fieldParam.getValue()));
					break;
				case timeStampFieldFormat:
					// The param's own value is not read; its presence alone sets the shared
					// pattern.
					fieldDto.setDate_format(dateFormat);
					break;
				default:
					break;
				}
			}
		}
		return fieldDto;
	}
	
	/*The function converts a relationship from the object to relationship in objectDto.
	 */
	public static RelationshipDto getChildRelationshipDtoFromRelation(Relation relation) {
		// Name, cascade flag, type and target are copied as-is; only the field pairs need
		// unpacking.
		RelationshipDto relationshipDto = new RelationshipDto("");
		relationshipDto.setName(relation.getName());
		relationshipDto.setCascade(relation.isCascade());
		relationshipDto.setType(relation.getType());
		relationshipDto.setTarget_object(relation.getTargetObject());
		List<String> sourceFields = new ArrayList<String>();
		List<String> targetFields = new ArrayList<String>();
		if (relation.getRelationFields() != null && relation.getRelationFields().getRelationField() != null 
				&& relation.getRelationFields().getRelationField().size() > 0) {
			List<Relationfield> relationfields = relation.getRelationFields().getRelationField();
			// Source and target lists stay parallel: index i in both lists comes from the same
			// relation field.
			for (Relationfield relationfield : relationfields) {
				sourceFields.add(relationfield.getSourceField());
				targetFields.add(relationfield.getTargetField());
			}
			// Field lists are only set when relation fields exist, otherwise the DTO keeps its own
			// defaults.
			relationshipDto.setSource_fields(sourceFields);
			relationshipDto.setTarget_fields(targetFields);
		}
		return relationshipDto;
	}
	
	/*
	 * The operation map of the object is traversed and corresponsing supportedObjects node is traversed to generate 
	 * equivalent representation of the node in objectDto.
	 * If supported object is not specified for an operation then objectDto gets, current object as the supported object for that operation.
	 */
	public static Map<String, SupportedObjectDto> setSupportedObjectsForEachOperation(
			Map<String, Operationmapping> operationMappingMap, ObjectDto objectDto) {
		
		// Operations whose mapping value is null are left out of the result entirely.
		Map<String, SupportedObjectDto> operations = new HashMap<String, SupportedObjectDto>();
		if (operationMappingMap != null) {
			for (Map.Entry<String, Operationmapping> entry: operationMappingMap.entrySet()) {
				String operation = entry.getKey();
				if (entry.getValue() != null) {
					SupportedObjects supportedObjects = entry.getValue().getSupportedObjects();
					SupportedObjectDto supportedObjectDto = null;
					if (supportedObjects != null) {
						List<SupportedObject> supportedObjectsList = supportedObjects.getSupportedObject();
						for (SupportedObject supportedObject : supportedObjectsList) {
							supportedObjectDto = new SupportedObjectDto(supportedObject.getObjectid());
							// Each top-level supported object starts a fresh expand buffer and an
							// empty hierarchy, so paths are relative to it and it does not appear
							// in its own paths.
							StringBuffer odataExpand = new StringBuffer(); 
							setSupportedObjectDto(supportedObject, supportedObjectDto, operation, odataExpand, StringUtils.EMPTY);
							// For non-get operations the hierarchy is never extended, so leaves
							// append only empty text and the expand stays unset.
							if (odataExpand.length() > 0) {
								supportedObjectDto.setExpand(odataExpand.toString());
							}
						}
					} else {
						// With no supported objects, the operation is served by the object itself,
						// with no actions.
						supportedObjectDto = new SupportedObjectDto(objectDto.getName());
					}
					operations.put(operation, supportedObjectDto);//Operations map of the supported object dto gets stored here.
				}
			}
		}
		// Replaces any operations already on the DTO, even with an empty map when nothing was
		// mapped.
		objectDto.setOperations(operations);
		return operations;
	}
	
	/*This function fills the actions node of the objectDto.
	 */
	private static void setSupportedObjectDto(SupportedObject supportedObject, SupportedObjectDto supportedObjectDto, String operation, 
			StringBuffer odataExpand, String parentHierarchyForGet) {
		// Explicit actions take precedence; the supported object's direct children are only walked
		// when it has no actions.
		List<Actions> actionsList = supportedObject.getActions();
		ActionsDto actionsDto = null;
		if (actionsList != null && actionsList.size() > 0) {
			for (Actions actions : actionsList) {
				String actionTypes = actions.getType();
				// A type such as "create,update" becomes two entries; StringTokenizer skips empty
				// tokens, so "create,,update" also gives two.
				StringTokenizer st = new StringTokenizer(actionTypes, ",");
				actionsDto = new ActionsDto();
				while (st.hasMoreTokens()) {
					String actionType = st.nextToken();
					actionsDto.getType().add(actionType);
				}
				List<SupportedObject> supportedObjectList = actions.getSupportedObject();
				// Children of each actions node are built recursively, with the same expand buffer
				// and the same parent hierarchy.
				updateSupportedObjectDto(operation, supportedObjectList, actionsDto, odataExpand, parentHierarchyForGet);
				supportedObjectDto.getActions().add(actionsDto);
			}
		} else {
			// Without explicit actions the types are derived from the operation name instead.
			String actionTypes = getActionTypesBasedOnOperation(operation);
			StringTokenizer st = new StringTokenizer(actionTypes, ",");
			actionsDto = new ActionsDto();
			while (st.hasMoreTokens()) {
				String actionType = st.nextToken();
				actionsDto.getType().add(actionType);
			}
			// Here children come from the supported object itself, not from an actions node.
			List<SupportedObject> supportedObjectList = supportedObject.getSupportedObject();
			updateSupportedObjectDto(operation, supportedObjectList, actionsDto, odataExpand, parentHierarchyForGet);
			supportedObjectDto.getActions().add(actionsDto);
		}
	}

	/*
	 * This function builds the supported object nodes of the actionsDto; at a leaf the hierarchy is added to odataExpand.
	 */
	public static void updateSupportedObjectDto(String operation,
			List<SupportedObject> supportedObjectList, ActionsDto actionsDto, StringBuffer odataExpand,
			String parentHierarchyForGet) {
		
		// Recursion ends at a node with no children, which is the only point where a path is added
		// to the buffer.
		if (supportedObjectList != null && supportedObjectList.size() > 0) {
			for (SupportedObject childSupportedObject : supportedObjectList) {
				SupportedObjectDto childSupportedObjectDto = new SupportedObjectDto(childSupportedObject.getObjectid());
				
				// Only for get is the child's id appended to the hierarchy; e.g. root A with
				// children B (child C) and D yields paths "B/C" and "D", so the expand becomes
				// "B/C,D".
				setSupportedObjectDto(childSupportedObject, childSupportedObjectDto, operation, odataExpand,
						(OperationEnum.get.getOperationName()).equalsIgnoreCase(operation)?buildOdataExpand(parentHierarchyForGet, 
								childSupportedObject):parentHierarchyForGet); 
				// The child DTO is attached after its whole subtree has been built.
				actionsDto.getSupportedObjects().add(childSupportedObjectDto);
			}
		} else {
			// A comma is written only between entries, never before the first one.
			if (odataExpand.length() > 0) {
				odataExpand.append(",");
			}
			// A node reached through several childless actions nodes appends its path once per
			// actions node.
			odataExpand.append(parentHierarchyForGet);
		}
	}

	
	/*Build parent hierarchy by appending the child object id to the parent hierarchy, separated by "/".
	 */
	public static String buildOdataExpand(String parentHierarchyForGet,
			SupportedObject childSupportedObject) {
		StringBuffer parentHierarchy = new StringBuffer();
		// The hierarchy must not be null; an empty one means the child is directly under the
		// top-level supported object.
		if (parentHierarchyForGet.isEmpty()) {
			parentHierarchy.append(childSupportedObject.getObjectid());
		} else {
			// Parent "B" and child id "C" give "B/C".
			parentHierarchy.append(parentHierarchyForGet + "/" + childSupportedObject.getObjectid());
		}
		return parentHierarchy.toString();
	}

	/*This function returns the action types that is stored against an action node, if supported objects of an operation
	 * does not give actions.
	 */
	private static String getActionTypesBasedOnOperation(String operation) {
		// Names are compared ignoring case; null or unrecognised operations fall through to the
		// last branch.
		if ((OperationEnum.get.getOperationName()).equalsIgnoreCase(operation)) {
			return new String(OperationEnum.get.getOperationName());
		} else if ((OperationEnum.delete.getOperationName()).equalsIgnoreCase(operation)) {
			return new String(OperationEnum.delete.getOperationName());
		} else {
			// Anything that is neither get nor delete is treated as a write and allowed the
			// create, update and partialupdate names joined by commas.
			return new String(OperationEnum.create.getOperationName() + "," + OperationEnum.update.getOperationName() + ","
					+ OperationEnum.partialupdate.getOperationName());
		}
	}
	
	/*This function returns a blank metadata bean for a given type from one of Relation or Field.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ObjectMetadataBean<T> getMetadataBeanFromType(String metadataBeanType) {
		// Matches the fully qualified registry class names ignoring case; any other type string
		// returns null, so callers must handle null.
		if (Field.class.getName().equalsIgnoreCase(metadataBeanType)) {
			// The cast is unchecked because generics are erased; the caller's T must match the
			// chosen DTO type.
			return (ObjectMetadataBean<T>) new ObjectMetadataBean<FieldDto>("");
		} else if (Relation.class.getName().equalsIgnoreCase(metadataBeanType)) {
			return (ObjectMetadataBean<T>) new ObjectMetadataBean<RelationshipDto>("");
		} 
		return null;
	}
	
	/*This function returns metadata type from one of FieldDto or RelationshipDto
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> String getMetadataType(ObjectMetadataBean<T> publishedObjectMetadataBean) {
		// Decided by the exact runtime class of the bean's metadata; subclasses of FieldDto or
		// RelationshipDto map to null.
		if (FieldDto.class.getName().equalsIgnoreCase(((ObjectMetadataBean)publishedObjectMetadataBean).getMetadata().getClass().getName()))  {
			return Field.class.getName();
		} else if (RelationshipDto.class.getName().equalsIgnoreCase(((ObjectMetadataBean)publishedObjectMetadataBean).getMetadata().getClass().getName())) {
			return Relation.class.getName();
		}
		return null;
	}
	
	/*This function returns metadata from the app diff bean. The namespace dtos and app config params are taken from the app diff bean
	 * and set in the response dto to be used for constructing the json metadata.
	 */
	public static String getMetadataFromAppDiffBean(Timestamp timestamp, ApplicationDiffBean toBePublishedAppDiffBean,
			ResponseDto responseDto) {
		// The passed ResponseDto is filled in place: namespaces and app config params first, then
		// status and timestamp, then it is serialized.
		List<NamespaceDto> namespaceDtoList = IncrementalMetadataHelper.getNamespaceDtosFromAppDiffBean(toBePublishedAppDiffBean);
		IncrementalMetadataHelper.setAppConfigParamsToRespDto(toBePublishedAppDiffBean, responseDto);
		responseDto.setNamespaces(namespaceDtoList);
		setResponseDto(responseDto, timestamp);
		// A plain GsonBuilder is used, so field DTOs are serialized without the custom serializer
		// used when reading back from a blob.
		return getGsonStringFromResponseDto(responseDto, new GsonBuilder());
		
	}
	
	/*This function returns gson string from the response dto by using the GsonBuilder if there is need for a custom serializer.
	 */
	public static String getGsonStringFromResponseDto(ResponseDto responseDto, GsonBuilder gsonBuilder) {
		// Any type adapters must be registered on the builder before this call, because create
		// fixes the configuration.
		Gson gson = gsonBuilder.create();
		return gson.toJson(responseDto);
	}
	
	public static ApplicationDiffBean getAppDiffBeanFromSerializedObject(InputStream publishedAppDiffBlobAsStream) throws SQLException{

		Gson gson = new Gson();
		ApplicationDiffBean appDiffBean = new ApplicationDiffBean();
		// Reads the stream as JSON into a ResponseDto; the stream is not closed here.
		ResponseDto responseDto = gson.fromJson(new InputStreamReader(publishedAppDiffBlobAsStream), ResponseDto.class);
		
		List<NamespaceDto> namespaceDtoList = responseDto.getNamespaces();
		for (int i = 0; i < namespaceDtoList.size(); i++) {
			NamespaceDto namespaceDto = namespaceDtoList.get(i);
			String namespace = namespaceDto.getName();
			List<ObjectDto> objectDtoList = namespaceDto.getObjects();
			for (int j = 0; j < objectDtoList.size(); j++) {
				ObjectDto objectDto = objectDtoList.get(j);
				// Object ids are namespace-qualified, e.g. "sales.Order", and key the diff map.
				String objectId = MetadataUtils.getObjectIdBasedOnNamespaceAndObject(namespace, objectDto.getName());
				String actionOnObject = objectDto.getAction();
				ObjectBean objectBean = new ObjectBean(actionOnObject, objectId);
				// For non-create actions the per-field and per-relation changes go into the
				// metadata map rather than the DTO lists, each keeping its own action.
				if (!ActionBean.Actions.CREATE.name().equalsIgnoreCase(actionOnObject)) {
					List<FieldDto> fieldDtoList =objectDto.getFields();
					if(fieldDtoList != null) {
						// An empty list is kept on the DTO as empty, which keeps an explicitly
						// empty list apart from a null (absent) one that leaves the DTO untouched.
						if (fieldDtoList.size() == 0) {
							objectBean.getObjectDto().setFields(fieldDtoList);
						} else {
							objectBean.getObjectDto().setFields(new ArrayList<FieldDto>());
							Iterator<FieldDto> fieldIterator = fieldDtoList.iterator();
							while (fieldIterator.hasNext()) {
								FieldDto fieldDto = fieldIterator.next();
								ObjectMetadataBean<FieldDto> fieldMetadata = new ObjectMetadataBean<FieldDto> (fieldDto.getAction(), fieldDto);
								// Keyed by name plus the registry Field class name, so a field and
								// a relation with the same name do not collide, while duplicate
								// field names overwrite.
								MetadataKey metadataKey = new MetadataKey(fieldDto.getName(), Field.class.getName());
								objectBean.getObjectMetadataMap().put(metadataKey, fieldMetadata);
							}
						}
					}
					List<RelationshipDto> relationshipDtoList =objectDto.getRelationships();
					if(relationshipDtoList != null) {
						if (relationshipDtoList.size() == 0) {
							objectBean.getObjectDto().setRelationships(relationshipDtoList);
						} else {
							objectBean.getObjectDto().setRelationships(new ArrayList<RelationshipDto>());
							Iterator<RelationshipDto> relationshipIterator = relationshipDtoList.iterator();
							while (relationshipIterator.hasNext()) {
								RelationshipDto relationshipDto = relationshipIterator.next();
								ObjectMetadataBean<RelationshipDto> relationMetadata = new ObjectMetadataBean<RelationshipDto>(relationshipDto.getAction(), relationshipDto);
								MetadataKey metadataKey = new MetadataKey(relationshipDto.getName(), Relation.class.getName());
								objectBean.getObjectMetadataMap().put(metadataKey, relationMetadata);
							}
						}
					}
				} else {
					objectBean.setObjectDto(objectDto);//For a created object the whole object dto is taken over.
				}
				// Object-level properties are copied in every case; for a created object this
				// copies the DTO onto itself.
				objectBean.getObjectDto().setKey(objectDto.getKey());
				objectBean.getObjectDto().setDelete_keys(objectDto.getDelete_keys());
				objectBean.getObjectDto().setCache_timeout(objectDto.getCache_timeout());
				objectBean.getObjectDto().setDelta_context_field(objectDto.getDelta_context_field());
				objectBean.getObjectDto().setObject_group(objectDto.getObject_group());
				objectBean.getObjectDto().setOffline(objectDto.isOffline());
				objectBean.getObjectDto().setStorage(objectDto.getStorage());
				// An object id seen twice keeps only the later bean.
				appDiffBean.getAppDiffMap().put(objectId, objectBean);
			}
		}
		// Conflict policy and upload cache are recorded only when offline parses as "true" (any
		// case); offline itself is always recorded.
		if (Boolean.parseBoolean(responseDto.isOffline())) {
			appDiffBean.getAppConfigParmDiffMap().put(ObjectParamEnum.conflict_policy.name(), responseDto.getConflict_policy());
			appDiffBean.getAppConfigParmDiffMap().put(ObjectParamEnum.uploadCache.name(), responseDto.isUploadCache());
		}
		appDiffBean.getAppConfigParmDiffMap().put(ObjectParamEnum.offline.name(), responseDto.isOffline());
		return appDiffBean;
	}

	public static void setResponseDto(ResponseDto responseDto, Timestamp timestamp) {
		//Initailize other response dto parameters here
		responseDto.setOpstatus(0);
		responseDto.setHttpStatusCode(200);
		// A null timestamp leaves any existing timestamp on the DTO unchanged.
		if (timestamp != null) {
			responseDto.setTimestamp(getTimeTillSeconds(timestamp));
		}
	}
	
	//Removes the left over milliseconds from the timestamp so that it is second precise.
	public static long getTimeTillSeconds(Timestamp timestamp) {
		// Integer division drops the milliseconds: 12345 becomes 12000, and a negative value such
		// as -1500 becomes -1000 because division truncates toward zero.
		return 1000l*(timestamp.getTime() / 1000);
	}
	
	public static String getMetadataFromAppDiffBean(Blob publishedAppDiffBlob, Timestamp nextTimeStampToBeUsedInFilter) {
		
		String metadata = "";
		ResponseDto responseDto = new ResponseDto();
		try {
			// The stored blob is turned back into plain JSON bytes by DBUtils before parsing.
			byte[] publishedAppDiffBlobAsBytes = DBUtils.uncompressAndDecrypt(publishedAppDiffBlob, "gzipdata");
			ByteArrayInputStream publishedAppDiffBlobAsStream = new ByteArrayInputStream(publishedAppDiffBlobAsBytes);
			Gson gson = new Gson();
			responseDto = gson.fromJson(new InputStreamReader(publishedAppDiffBlobAsStream), ResponseDto.class);
			// Unlike setResponseDto, the full millisecond value is kept here without truncation to
			// seconds.
			responseDto.setTimestamp(nextTimeStampToBeUsedInFilter.getTime());
			GsonBuilder gsonBuilder = new GsonBuilder();
			// Field DTOs are written through the custom serializer, while everything else uses
			// Gson defaults.
			gsonBuilder.registerTypeAdapter(FieldDto.class, new CustomSerializerForFieldDto());
			metadata = MetadataUtils.getGsonStringFromResponseDto(responseDto, gsonBuilder);
		} catch (Exception e) {
			// Any failure, including a null timestamp, is only logged, and the caller gets the
			// initial empty string.
			LOGGER.error("Error while performing incremental metadata", e);
		}
		return metadata;
	}
	
	private static String getObjectIdBasedOnNamespaceAndObject(String namespace, String objectId) {
		// A null or empty namespace yields the bare object name; otherwise namespace and name are
		// joined by a dot.
		return StringUtils.isEmpty(namespace)?objectId:namespace + "." + objectId;
	}
	
	public static String getServiceVersionForMetadata(String versionInHeader) {
		// Only null or empty text falls back to the default version; whitespace-only text is
		// returned unchanged.
		if (!StringUtils.isEmpty(versionInHeader)) {
		 	return versionInHeader;
		 }
		return "1.0";
	}
}

/*
 * Turns a service-definition XML document into runtime application metadata and can register it in
 * an app cache. buildApplication unmarshals the XML into an Application tree. buildAppMetadata
 * then walks that tree in a fixed order: services (with config params, storage connection settings
 * and frontend routes), app config params, per-object field, operation and source mappings, and
 * finally object groups, which become ObjectMetadata with fields, relations, conflict handling and
 * a download chain. Operation mappings are read after services because each mapping annotates an
 * already registered ServiceMetadata. Object groups come last because each object's supported
 * hierarchies read those operation mappings.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.criteria.ExpandTreeNode;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.appservices.common.constants.FieldparamEnum;
import com.solvavo.middleware.appservices.common.constants.ObjectParamEnum;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MWConstants.RELATIONSHIPTYPE_ENUM;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.connectors.dataadapter.StorageEntityMetadata;
import com.solvavo.middleware.connectors.dataadapter.StorageEntityMetadataBuilder;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.frontendurls.ResourceIdentifierBuilder;
import com.solvavo.middleware.objservices.metadata.MetadataUtils;
import com.solvavo.middleware.objservices.metadata.ObjectDto;
import com.solvavo.middleware.objservices.metadata.RelationshipDto;
import com.solvavo.middleware.objservices.runtime.ConflictPolicy;
import com.solvavo.middleware.objservices.runtime.ConflictResolver;
import com.solvavo.middleware.objservices.runtime.metadata.DeltaContextFieldObject;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.objservices.runtime.metadata.SoftDeleteFieldObject;
import com.solvavo.middleware.processors.ServiceProcessorInfo;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.ApplicationInfo;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Field;
import com.solvavo.middleware.registry.vo.FieldMappings;
import com.solvavo.middleware.registry.vo.Fieldparam;
import com.solvavo.middleware.registry.vo.MappingField;
import com.solvavo.middleware.registry.vo.ObjectMapping;
import com.solvavo.middleware.registry.vo.ObjectMappings;
import com.solvavo.middleware.registry.vo.ObjectSource;
import com.solvavo.middleware.registry.vo.ObjectSourceMappings;
import com.solvavo.middleware.registry.vo.Objectgroup;
import com.solvavo.middleware.registry.vo.Objectparam;
import com.solvavo.middleware.registry.vo.Objectparams;
import com.solvavo.middleware.registry.vo.OperationMappings;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Relation;
import com.solvavo.middleware.registry.vo.Relationfield;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.Services;
import com.solvavo.middleware.request.builder.BaseCustomConflictResolver;
import com.solvavo.middleware.request.builder.ClientWinsConflictResolver;
import com.solvavo.middleware.request.builder.ConflictUploadStrategy;
import com.solvavo.middleware.request.builder.DefaultUploadStrategy;
import com.solvavo.middleware.request.builder.ServerWinsConflictResolver;
import com.solvavo.middleware.utilities.DBUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ApplicationHelper {

	private static final Logger LOGGER = LogManager.getLogger(ApplicationHelper.class);
	/**
	 * Written as "basepackage" into the config of storage-backed services by
	 * populateStorageContextConfiguration.
	 */
	private static final String RDBMS_BASE_PACKAGE_NAME = "com.wellato.rdbms";
	/**
	 * Unmarshals a service definition with JAXB over a StAX reader. A null stream yields null
	 * rather than an error. Any parsing or binding failure is wrapped in AppRegistryException with
	 * the service-definition loading status. The caller owns the stream and closes it.
	 */
	public static Application buildApplication(InputStream fileStream) throws AppRegistryException {
		if (fileStream != null) {
			try {
				JAXBContext context = JAXBContext.newInstance(com.solvavo.middleware.registry.vo.Application.class);
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				// DTD support and external entities are switched off on the StAX factory, so a
				// DOCTYPE or entity reference in the document is not resolved from outside sources
				// while parsing.
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(fileStream);
				Unmarshaller um = context.createUnmarshaller();
				return (Application) um.unmarshal(xmlStreamReader);
			} catch (Exception e) {
				throw new AppRegistryException(e, Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
			}
		}

		return null;
	}
	
	/**
	 * Builds the cache key for an application from its id and apiVersion. A null, empty or
	 * whitespace-only version becomes "1.0". Example: id "bank" with version "  " gives the key
	 * ("bank", "1.0").
	 */
	public static AppVersion getAppVersionFromApplication(Application application) {
		LOGGER.debug("inside getAppMetadata(Application application)");
		String version = application.getApiVersion();
		if (StringUtils.isBlank(version)) {
			version = "1.0";
		}

		LOGGER.debug("version is {}", version);
		LOGGER.debug("application id {}", application.getId());
		return new AppVersion(application.getId(), version);
	}
	
	/**
	 * Registers the result under appVersion only when the build returned non-null. A failed build
	 * leaves the cache untouched and returns null.
	 */
	public static ApplicationMetadata prepareAppMetadata(Application application, ModifiableAppCache appCache, AppVersion appVersion, String envGuid) {
		ApplicationMetadata appMetadata = buildAppMetadata(application, appCache, appVersion, envGuid);
		// Add App Metadata Version in App Cache
		if (appMetadata != null) {
			appCache.addAppMetadata(appVersion, appMetadata);
		}
		return appMetadata;
	}
	
	/**
	 * This method is used to build App mata data for a given service definition
	 * file.
	 * 
	 * @param application
	 * @return
	 */
	public static ApplicationMetadata buildAppMetadata(Application application, ModifiableAppCache appCache, AppVersion appVersion, String envGuid) {

		LOGGER.debug("inside prepareAppMetadata");
		ApplicationMetadata appMetadata = null;
		// Storage-as-service apps get a StorageApplicationMetadata built from per-entity table
		// metadata for the environment. Without an envGuid such an app cannot be tied to a
		// database, so null is returned before anything is changed. Any other app gets plain
		// ApplicationMetadata.
		if (StorageConnectorUtils.isStorageAsService(application)) {
			if (StringUtils.isBlank(envGuid)) {
				return null;
			}
			Map<String, StorageEntityMetadata> tableMetaMap = StorageEntityMetadataBuilder
					.buildEntityMetadataObject(application,  envGuid);
			appMetadata = new StorageApplicationMetadata(appCache,tableMetaMap);
		} else {
			appMetadata = new ApplicationMetadata(appCache);
		}

		// The version is written back into the Application, so later readers of getApiVersion see
		// the same version the metadata carries.
		appMetadata.setApplicationVersion(appVersion);
		application.setApiVersion(appVersion.getVersion());

		// Any exception in the steps below is logged and turns into a null result instead of
		// propagating. This includes a missing config section and a field length that is not a
		// number.
		try {
			appMetadata.setFunctions(application.getFunctions());

			// 1. SETTING SERVICES LIST
			setServiceMetadataPerApp(application, appMetadata, envGuid);

			// set Application Config for App Metadata
			Map<String, ConfigParam> configParamMap = application.getAppconfig().getConfigparam().stream()
					.collect(Collectors.toMap(ConfigParam::getName, cp -> cp));
			// Config params are keyed by name. Collectors.toMap throws IllegalStateException on a
			// repeated name, which the catch below turns into a null result.
			appMetadata.setConfigParamMap(configParamMap);

			// Object mappings are optional. Each mapping contributes, per object id, a
			// source-to-target field name map, an operation map and a list of source trees.
			ObjectMappings objectMappings = application.getObjectMappings();

			if (objectMappings != null) {
				List<ObjectMapping> objectMappingList = objectMappings.getObjectMapping();
				for (ObjectMapping objectMapping : objectMappingList) {
					// Fresh maps are made for each mapping so entries of one object never reach
					// another. A later mapping with the same object id replaces the earlier maps
					// stored in appMetadata.
					Map<String, String> fieldsMap = new HashMap<String, String>();
					Map<String, Operationmapping> operationMap = new HashMap<String, Operationmapping>();
					String objectId = objectMapping.getObjectid();
					FieldMappings fieldMapping = objectMapping.getFieldMappings();
					if (fieldMapping != null) {
						List<MappingField> fieldParams = fieldMapping.getMappingField();
						for (MappingField param : fieldParams) {
							// A repeated sourceField keeps the targetField of its last occurrence.
							fieldsMap.put(param.getSourceField(), param.getTargetField());
						}
						appMetadata.getObjFieldMap().put(objectId, fieldsMap);
					}

					OperationMappings operationMappings = objectMapping.getOperationMappings();
					if (operationMappings != null) {
						List<Operationmapping> operationMapping = operationMappings.getOperationMapping();
						for (Operationmapping param : operationMapping) {
							// Each operation is keyed by its name. The service it points at is
							// stamped with that operation and object id, which needs the services
							// registered earlier by setServiceMetadataPerApp. A service used by
							// several operations keeps the last one written.
							operationMap.put(param.getOperation(), param);
							ServiceMetadata serviceMetadata = appMetadata.getServiceMetadata(param.getServiceid());
							serviceMetadata.setOperationId(param.getOperation());
							serviceMetadata.setObjectId(objectId);
						}

                        appMetadata.getOperatonMapingsMap().put(objectId, operationMap);
					}
					
					ObjectSourceMappings objectSrcMap = objectMapping.getObjectSourceMappings();
					if(objectSrcMap != null) {
						List<ObjectSource> objectSrcList = objectSrcMap.getObjectSource();
						// Each top-level ObjectSource becomes the root of its own TreeNode tree.
						appMetadata.getObjectSourceMap().put(objectId, prepareNodeList(objectSrcList));
					}

				}

			}

			/************************************************************
			 * Setting Object_Groups --> Objects list in AppMetadata
			 *************************************************************/

			if (application.getObjectGroups() != null && application.getObjectGroups().getObjectGroup() != null
					&& !application.getObjectGroups().getObjectGroup().isEmpty()) {
				// Must run before setNextDownloadableObject, which walks the object name order
				// this call fills.
				processObjectGroups(application, appMetadata);
				setNextDownloadableObject(appMetadata);
			}
		} catch (Exception e) {
			LOGGER.error("Error while preparing appMetadata", e);
			return null;
		}

		return appMetadata;
	}

	@Deprecated
	public static ApplicationMetadata prepareAppMetadata(Application application, ModifiableAppCache appCache, AppVersion appVersion) {
		// Passes a null envGuid, so a storage-as-service app yields null and nothing is cached.
		return prepareAppMetadata(application, appCache, appVersion, null);
	}

	/**
	 * Method aims to populate AppMetadata from the Application Meta info
	 *
	 * @param appInfo
	 *            Application Meta info
	 * @return AppMetadata
	 * @throws AppRegistryException
	 * @throws SQLException
	 */
	public static ApplicationMetadata buildAppMetadataFromAppInfo(ApplicationInfo appInfo, AppVersion appVersion,
			ModifiableAppCache appCache, String envGuid) throws AppRegistryException, SQLException {
		// DBUtils.uncompressAndDecrypt turns the stored content, according to its content type,
		// into the raw definition bytes. These are then parsed and built into metadata without
		// caching. The finally block closes the in-memory stream whether parsing succeeds or
		// throws.
		InputStream inputStream = null;
		try {
			byte[] decompress = DBUtils.uncompressAndDecrypt(appInfo.getAppContent(), appInfo.getContentType());
			inputStream = new ByteArrayInputStream(decompress);
			Application application = buildApplication(inputStream);
			return buildAppMetadata(application, appCache, appVersion, envGuid);
		} finally {
			Closer.closeQuietly(inputStream);
		}
	}

    /**
     * Builds a processor lookup keyed "objectId:operationId" from every operation mapping. Each
     * entry pairs the request and response processor names configured on the mapped service with
     * the given jar module. Example: object "Account" with operation "get" gives the key
     * "Account:get". Only objects that had operation mappings appear.
     */
    public static ServiceProcessorInfo preparePrePostProcessorsMetadata(ApplicationMetadata appMetadata, String jarModule) {
        LOGGER.debug("Preparing pre/post processors metadata for the service {}",
                appMetadata.getApplicationVersion());
        ServiceProcessorInfo serviceProcessorInfo = new ServiceProcessorInfo();

        // convert operation mapping of appMetadata to processor info map
        appMetadata.getOperatonMapingsMap().forEach((objectId, operationMappings) -> operationMappings.forEach((operationId, operationMapping) -> {
            String serviceUniqueId = operationMapping.getServiceid();
            ServiceMetadata serviceMetadata = appMetadata.getServiceMetadata(serviceUniqueId);
            String requestProcessorName =
                    serviceMetadata.getServiceConfigParamByParamName("requestprocessorname");
            String responseProcessorName =
                    serviceMetadata.getServiceConfigParamByParamName("responseprocessorname");

            ProcessorInfo processorInfo = new ProcessorInfo(requestProcessorName, responseProcessorName, jarModule);
            LOGGER.debug("Configured processor names for the object [{}] operation [{}] are {}",
                    objectId, operationId, processorInfo);

            serviceProcessorInfo.addProcessorInfo(objectId.concat(":").concat(operationId), processorInfo);
        }));
        return serviceProcessorInfo;
    }

	/**
	 * Chains objects for download in the order they were listed in the object groups. Each object
	 * points at the name of the next one, and the last gets no successor. Example: names [A, B, C]
	 * set A to B and B to C. A list of zero or one names sets nothing. The bound size()-1 keeps
	 * i+1 in range.
	 */
	private static void setNextDownloadableObject(ApplicationMetadata appMetadata) {
		// 1, get all object names.
		List<String> objectOrderList = appMetadata.getObjectNames();
		for (int i = 0; i < objectOrderList.size() - 1; i++) {
			ObjectMetadata runtimeObject = appMetadata.getObjectMap().get(objectOrderList.get(i));
			runtimeObject.setNextdownloadableObjId(objectOrderList.get(i + 1));
		}
	}
	
	/**
	 * Each group is handled in two passes. The first indexes every object of the group by id so
	 * relations can find their targets; the second converts each object. serviceDefObjMap and
	 * objectMetadataMap span all groups, so relation targets in earlier groups are found, targets
	 * in groups not yet reached are not, and an ObjectMetadata already built for an id is reused.
	 */
	private static void processObjectGroups(Application application, ApplicationMetadata appMetadata) {
		// 1. SETTING OBJECT_GROUPS LIST
		List<Objectgroup> objectGroupList = application.getObjectGroups().getObjectGroup();
		Map<String, com.solvavo.middleware.registry.vo.Object> serviceDefObjMap = new HashMap<String, com.solvavo.middleware.registry.vo.Object>();
		Map<String, ObjectMetadata> objectMetadataMap = new HashMap<String, ObjectMetadata>();
		// 2. SETTING OBJECTS LIST
		for (Objectgroup objectGroup : objectGroupList) {
			if (objectGroup.getObject() != null && !objectGroup.getObject().isEmpty()) {

				List<com.solvavo.middleware.registry.vo.Object> objects = objectGroup.getObject();
				for (com.solvavo.middleware.registry.vo.Object servicedefObject : objects) {
					serviceDefObjMap.put(servicedefObject.getId(), servicedefObject);
				}

				for (com.solvavo.middleware.registry.vo.Object servicedefObject : objects) {
					String objectName = servicedefObject.getName();
					// The group entry is overwritten even for an object already converted, so an
					// object listed in several groups ends up mapped to the last one.
					appMetadata.getObjectGroupMap().put(objectName, objectGroup);
					// A name already present in the object map is not rebuilt, but its name is
					// still appended to the order list below.
					if (appMetadata.getObjectMap().get(objectName) == null) {
						// A group without a name is recorded as the empty string in the object's
						// group name list.
						String objGroupName = objectGroup.getName() != null ? objectGroup.getName() : "";
						ObjectMetadata runtimeObject = objectMetadataMap.containsKey(servicedefObject.getId())
								? objectMetadataMap.get(servicedefObject.getId())
								: getObjectMetadata(objGroupName, servicedefObject,
								serviceDefObjMap, appMetadata, objectMetadataMap);
						appMetadata.getObjectMap().put(objectName, runtimeObject);
					}
					// Appended on every occurrence, so the order list can repeat a name. A
					// repeated name is re-pointed by its later position in
					// setNextDownloadableObject.
					appMetadata.getObjectNames().add(servicedefObject.getName());
				}

			}
		}
	}
	
	/**
	 * The object's own conflict_policy param wins. Otherwise the app-level config param of the
	 * same name is copied into the object's params. Any policy other than empty or "none" gets a
	 * resolver plus ConflictUploadStrategy; otherwise DefaultUploadStrategy is used.
	 */
	private static void setConflictResolver(ObjectMetadata runtimeObject,
			ApplicationMetadata appMetadata) {
		String conflictPolicy = runtimeObject.getObjectParamMap()
				.get(ObjectParamEnum.conflict_policy.toString());
		if (StringUtils.isEmpty(conflictPolicy)) {
			ConfigParam configParam = appMetadata
					.getConfigParamByParamName(ObjectParamEnum.conflict_policy.toString());
			if (configParam != null) {
				conflictPolicy = configParam.getValue();
				runtimeObject.getObjectParamMap().put(ObjectParamEnum.conflict_policy.toString(), conflictPolicy);
			}
		}
		// The "none" comparison is case-sensitive, while the resolver lookup below ignores case.
		if(!StringUtils.isEmpty(conflictPolicy) && !ConflictPolicy.none.toString().equals(conflictPolicy)) {
			runtimeObject.setConflictResolver(getConflictResolverBasedOnPolicy(conflictPolicy));
			runtimeObject.setUploadRowStrategy(new ConflictUploadStrategy());
		} else {
			runtimeObject.setUploadRowStrategy(new DefaultUploadStrategy());
		}
	}

	/**
	 * Matches the policy against the client_win, server_win and custom enum names, ignoring case.
	 * No match, or an exception while constructing, returns null.
	 */
	private static ConflictResolver getConflictResolverBasedOnPolicy(String conflictPolicy) {
		try {
			if(ConflictPolicy.client_win.name().equalsIgnoreCase(conflictPolicy)) {
				return new ClientWinsConflictResolver();
			} else if (ConflictPolicy.server_win.name().equalsIgnoreCase(conflictPolicy)) {
				return new ServerWinsConflictResolver();
			} else if (ConflictPolicy.custom.name().equalsIgnoreCase(conflictPolicy)) {
				return new BaseCustomConflictResolver();
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Builds one runtime object in a fixed order: keys, object params, unique keys, offline flag,
	 * conflict handling, indexes, fields, relations, and finally the supported operation
	 * hierarchies. Later steps depend on the params loaded early.
	 */
	private static ObjectMetadata getObjectMetadata(String objectGroupName, com.solvavo.middleware.registry.vo.Object servicedefObject,
			Map<String, com.solvavo.middleware.registry.vo.Object> objectsMap, ApplicationMetadata appMetadata, Map<String, ObjectMetadata> objectMetadataMap) {
		// Add new Runtime Object, (with updated params) and recursively call
		// this method to populate its relations
		ObjectMetadata runtimeObject = new ObjectMetadata(appMetadata);
		String objectName = servicedefObject.getName();
			runtimeObject.setId(servicedefObject.getId());
			runtimeObject.setName(objectName);
			runtimeObject.getObjectGroupName().add(objectGroupName);
			runtimeObject.setServiceDefObject(servicedefObject);
			// Registered by id before the relation loop, so a related object that relates back to
			// this one finds this instance in the map instead of recursing again.
			objectMetadataMap.put(servicedefObject.getId(), runtimeObject);
			// Add Primary Key, Params, And Relations into it

			runtimeObject.setPrimaryKeys(MetadataUtils.getPrimaryKeys(servicedefObject));

			Objectparams objectparams = servicedefObject.getObjectParams();
			if(objectparams != null) {
				List<Objectparam> objectparamList = objectparams.getObjectParam();
				if(objectparamList != null && !objectparamList.isEmpty() ) {
					for(Objectparam objectparam : objectparamList) {
						// A repeated param name keeps its last value. The conflict_policy and
						// offline params loaded here are read below.
						runtimeObject.getObjectParamMap().put(objectparam.getName(), objectparam.getValue());
					}	
				}
			}

			// Unique key from service def object
			runtimeObject.setUniqueKeys(MetadataUtils.getUniqueKeys(servicedefObject));

			
			String isOffline = runtimeObject.getObjectParamMap().get(ObjectParamEnum.offline.toString());
			// Only the exact lowercase string "true" marks the object offline; values such as
			// "TRUE" or "yes" leave it online.
			if((isOffline != null) && "true".equals(isOffline)) {
				runtimeObject.setOffline(true);
			}

			// Must run after the params are loaded, since it reads conflict_policy from the
			// object's param map.
			setConflictResolver(runtimeObject, appMetadata);

			// indexes from service def object
			runtimeObject.setIndexes(MetadataUtils.getIndexes(servicedefObject));

			processFieldsAndItsParams(servicedefObject, runtimeObject);

			List<Relation> relationShipList = null;
			if (servicedefObject.getRelations() != null) {
				relationShipList = servicedefObject.getRelations().getRelation();
			}
			if (relationShipList != null) {
				for (Relation relation : relationShipList) {
					// Every relation is recorded on this object, even when its target is not
					// indexed and no parent/child link is made.
					RelationshipDto relationshipMetadata = MetadataUtils.getChildRelationshipDtoFromRelation(relation);
					runtimeObject.getRelationshipMetadata().add(relationshipMetadata);
					// A related object of this group is built recursively if not built yet;
					// a self relation uses this object as the related one
					if(!servicedefObject.getId().equalsIgnoreCase(relation.getTargetObject())) {
						ObjectMetadata relatedObjectMetadata = objectMetadataMap.get(relation.getTargetObject());
						
						// Targets missing from objectsMap, such as objects of a group not yet
						// processed, are recorded above but not linked.
						if(objectsMap.get(relation.getTargetObject()) != null) {
							if(relatedObjectMetadata == null) {
								relatedObjectMetadata = getObjectMetadata(objectGroupName, objectsMap.get(relation.getTargetObject()), objectsMap, appMetadata, objectMetadataMap);
								// A newly built target is added to the app object map keyed by the
								// relation's target object id rather than by its name.
								appMetadata.getObjectMap().put(relation.getTargetObject(), relatedObjectMetadata);
							}
							setParentChildTypeForRelatedObjectMetadata( appMetadata,
									runtimeObject, relation, relatedObjectMetadata);
						}
					} else {
						setParentChildTypeForRelatedObjectMetadata( appMetadata,
								runtimeObject, relation, runtimeObject);
					}
				}
			}

			// Hierarchies come from this object's operation mappings, looked up by object name.
			// Those mappings were loaded in buildAppMetadata before object groups were processed.
			runtimeObject.getSupportedObjectHierarchy()
					.putAll(MetadataUtils
							.setSupportedObjectsForEachOperation(appMetadata.getOperatonMapingByObjectId(objectName),
									new ObjectDto("", objectName)));

		return runtimeObject;

	}

	/**
	 * For OneToMany, runtimeObject is the parent and the related object is the child. The child's
	 * name receives the pair in the app's by-child index, and the parent records the child. For
	 * ManyToOne the roles swap, and the related parent also records the pair in its own list. In
	 * both cases runtimeObject's list receives pcType.
	 */
	private static void setParentChildTypeForRelatedObjectMetadata( ApplicationMetadata appMetadata,
			ObjectMetadata runtimeObject, Relation relation, ObjectMetadata relatedObjectMetadata) {
		// Where the Current Metadta is parent and relation is one to many, the
		// target metadata is child
		ParentChildType pcType = null;
		if (RELATIONSHIPTYPE_ENUM.OneToMany.name().equals(relation.getType())) {
			pcType = getParentChildType(runtimeObject, relatedObjectMetadata, relation, appMetadata);

			addRelationToAppMetadata(relatedObjectMetadata, pcType, appMetadata);
			runtimeObject.putChildObjectMetadata(relatedObjectMetadata.getId(),  relatedObjectMetadata);

		} else if (RELATIONSHIPTYPE_ENUM.ManyToOne.name().equals(relation.getType())) {
			// where the current metadata is child and relation is many to one,
			// TARGET metadata is parent
			pcType = getParentChildType(relatedObjectMetadata, runtimeObject, relation, appMetadata);

			addRelationToAppMetadata(runtimeObject, pcType, appMetadata);

			relatedObjectMetadata.putChildObjectMetadata(runtimeObject.getId(),  runtimeObject);
			relatedObjectMetadata.getParentChildList().add(pcType);
		}
		runtimeObject.getParentChildList().add(pcType);
	}

	/**
	 * Builds the pair from the relation name plus the parent and child ids. Each relation field is
	 * then added as a source-to-target pair, in list order. Relation fields are read without a
	 * null check, so the relation must carry them.
	 */
	public static ParentChildType getParentChildType(ObjectMetadata parentObject, ObjectMetadata childObject,
			Relation relation, ApplicationMetadata appMetadata) {
		ParentChildType pcType = new ParentChildType(relation.getName(), parentObject.getId(),
				childObject.getId());
		List<Relationfield> relatedFields = relation.getRelationFields().getRelationField();
		for (Relationfield values : relatedFields) {
			pcType.addFields(values.getSourceField(), values.getTargetField());
		}
		return pcType;
	}
	
	/**
	 * Keeps one list per child object name: the first pair creates the list and later pairs append
	 * to it. Example: relations R1 and R2 that both have child "Order" give "Order" mapped to [R1,
	 * R2].
	 */
	private static void addRelationToAppMetadata(ObjectMetadata objMetadata, ParentChildType pcType, ApplicationMetadata appMetadata) {
		
			if (appMetadata.getParentChildListByChildObjectname().get(objMetadata.getName()) != null) {
				appMetadata.getParentChildListByChildObjectname().get(objMetadata.getName()).add(pcType);
			} else {
				List<ParentChildType> pcTypeList = new ArrayList<>();
				pcTypeList.add(pcType);
				appMetadata.getParentChildListByChildObjectname().put(objMetadata.getName(), pcTypeList);
			}
	}

	/**
	 * Builds a name-to-FieldMetadata map whose insertion order matches the definition order, and
	 * picks out special fields. A soft-delete flag takes precedence over the timestamp and
	 * workflow flags. Only one soft-delete and one delta-context field are kept: later ones
	 * replace earlier ones.
	 */
	private static void processFieldsAndItsParams(com.solvavo.middleware.registry.vo.Object servicedefObject,
			ObjectMetadata runtimeObject) {
		// RUN TIME RESERVE FIELDS
				Map<String, FieldMetadata> fieldMetadataMap = new LinkedHashMap<String, FieldMetadata>();

				for (Field field : servicedefObject.getFields().getField()) {
					FieldMetadata fieldMetadata = getFieldMetadataFromField(field);

					if (fieldMetadata.isSoftDeleteField()) {
						SoftDeleteFieldObject softDeleteObj = new SoftDeleteFieldObject();
						softDeleteObj.setSoftDeleteFieldName(field.getName());
						if (fieldMetadata.getSoftDeleteInactiveValue() != null) {
							// When the inactive value is set, the active value is not copied even
							// if it is also present.
							softDeleteObj.setDeletedValue(fieldMetadata.getSoftDeleteInactiveValue());
						} else if (fieldMetadata.getSoftDeleteActiveValue() != null) {
							softDeleteObj.setActiveValue(fieldMetadata.getSoftDeleteActiveValue());
						} else if ("boolean".equals(fieldMetadata.getDatatype())) {
							// A boolean soft-delete field with neither value given uses "true" as
							// its deleted value, since isSoftDeleteField is true in this branch.
							softDeleteObj.setDeletedValue(String.valueOf(fieldMetadata.isSoftDeleteField()));
						}
						runtimeObject.setSoftDeleteFieldObj(softDeleteObj);
					} else if (fieldMetadata.isUpdateTimeStampField()) {
						DeltaContextFieldObject deltaCtxtObj = new DeltaContextFieldObject();
						deltaCtxtObj.setDeltaContextFieldName(field.getName());
						deltaCtxtObj.setDataType(fieldMetadata.getDatatype());
						if (fieldMetadata.getTimeStampFieldFormat() != null) {
							deltaCtxtObj.setTimeStampFieldFormat(fieldMetadata.getTimeStampFieldFormat());
						}
						runtimeObject.setDeltaContextfieldObj(deltaCtxtObj);
					} else if (fieldMetadata.isWorkflowField()) {
						runtimeObject.addWorkflowField(fieldMetadata);
					}

					// Every field goes into the map, including the special ones handled above.
					fieldMetadataMap.put(field.getName(), fieldMetadata);
				}

				runtimeObject.setFieldMetadtaMap(fieldMetadataMap);
	}

	/**
	 * Maps recognised field params onto FieldMetadata; unrecognised names give a null enum and are
	 * ignored. A later param with the same name overrides an earlier one. Boolean.valueOf treats
	 * anything but a case-insensitive "true", including null, as false. fieldlength goes through
	 * Integer.parseInt, which throws NumberFormatException on a non-numeric value; during
	 * buildAppMetadata that ends in a null result.
	 */
	public static FieldMetadata getFieldMetadataFromField(Field field) {
		FieldMetadata fieldMetadta = new FieldMetadata();
		fieldMetadta.setName(field.getName());
		fieldMetadta.setDisplayName(field.getDisplayName());
		fieldMetadta.setDatatype(field.getDatatype());

		// Adding Field Params Values
		for (Fieldparam fieldParam : field.getFieldParam()) {
			FieldparamEnum fieldparamEnum = FieldparamEnum.getFiledParamByValue(fieldParam.getName());

			if (fieldparamEnum != null) {
				switch (fieldparamEnum) {

				case auditColumn:
					fieldMetadta.setAuditColumn(Boolean.valueOf(fieldParam.getValue()));
					break;
				case hasIndex:
					fieldMetadta.setHasIndex(Boolean.valueOf(fieldParam.getValue()));
					break;
				case hasTranslation:
					fieldMetadta.setHasTranslation(Boolean.valueOf(fieldParam.getValue()));
					break;
				case customizable:
					fieldMetadta.setCustomizable(Boolean.valueOf(fieldParam.getValue()));
					break;
				case description:
					fieldMetadta.setDescription(fieldParam.getValue());
					break;
				case sourceFieldName:
					fieldMetadta.setSourceFieldName(fieldParam.getValue());
					break;
				case autoGenerated:
					fieldMetadta.setAutoGenerated(Boolean.valueOf(fieldParam.getValue()));
					break;
				case sourceDatatype:
					fieldMetadta.setSourceDatatype(fieldParam.getValue());
					break;
				case nullable:
					fieldMetadta.setNullable(Boolean.valueOf(fieldParam.getValue()));
					break;
				case creatable:
					fieldMetadta.setCreatable(Boolean.valueOf(fieldParam.getValue()));
					break;
				case fieldlength:
					fieldMetadta.setLength(Integer.parseInt(fieldParam.getValue()));
					break;
				case table:
					fieldMetadta.setTable(fieldParam.getValue());
					break;
				case isSoftDeleteField:
					fieldMetadta.setSoftDeleteField(Boolean.valueOf(fieldParam.getValue()));
					break;
				case softDeleteInactiveValue:
					fieldMetadta.setSoftDeleteInactiveValue(fieldParam.getValue());
					break;
				case softDeleteActiveValue:
					fieldMetadta.setSoftDeleteActiveValue(fieldParam.getValue());
					break;
				case isUpdateTimeStampField:
					fieldMetadta.setUpdateTimeStampField(Boolean.valueOf(fieldParam.getValue()));
					break;
				case timeStampFieldFormat:
					fieldMetadta.setTimeStampFieldFormat(fieldParam.getValue());
					break;
				case isWorkflowField:
					fieldMetadta.setWorkflowField(Boolean.valueOf(fieldParam.getValue()));
					break;
				case workflowId:
					fieldMetadta.setWorkflowId(fieldParam.getValue());
					break;

				case updateable:
					fieldMetadta.setUpdateable(Boolean.valueOf(fieldParam.getValue()));
					break;

				case metadata:
					fieldMetadta.setMetadata(fieldParam.getValue());
					break;

				default:
					break;
				}
			}
		}
		return fieldMetadta;
	}

	/**
	 * Existing frontend routes for this app version are removed first, so a rebuild keeps only
	 * routes from the current definition. Each service's ServiceMetadata is stored on the service
	 * under "serviceMetadataKey". It receives the service's config params, where later duplicates
	 * win, and is then registered together with its throttling info.
	 */
	private static void setServiceMetadataPerApp(Application application, ApplicationMetadata appMetadata,
			String envGuid) {

		ResourceIdentifierBuilder resourceIdentifierBuilder = appMetadata.getAppCache()
				.getFrontendResourceIdentifier().getResourceIdentifierBuilder();
		resourceIdentifierBuilder.remove(appMetadata.getApplicationVersion());

		Services services = application.getServices();
		for (Service service : services.getService()) {
			ServiceMetadata servMeta = new ServiceMetadata(appMetadata, service);
			List<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
			service.getCustomObjMap().put("serviceMetadataKey", servMeta);
			for (ConfigParam configParam : configParams) {
				servMeta.getServiceConfigParamMap().put(configParam.getName(), configParam.getValue());
			}
			if (appMetadata instanceof StorageApplicationMetadata) {
				// Storage settings are written after the service's own params, so they overwrite
				// same-named keys such as jdbcUrl or password.
				populateStorageContextConfiguration(servMeta.getServiceConfigParamMap(), application.getId(), envGuid);
			}
			
			// service metadata is prepared
			// add frontend url of service
			String frontendUrl = servMeta.getServiceConfigParamByParamName("frontend_url");
			String frontendUrlVerb = servMeta.getServiceConfigParamByParamName("frontend_supported_method");
			// Both the URL and the verb must be non-blank; if either is missing, no route is
			// added.
			if (StringUtils.isNotBlank(frontendUrl) && StringUtils.isNotBlank(frontendUrlVerb)) {
				resourceIdentifierBuilder.add(appMetadata.getApplicationVersion(), servMeta.getService().getId(),
						frontendUrlVerb, frontendUrl);
			}
			appMetadata.addServiceMetadata(service.getId(), servMeta);
			appMetadata.populateThrottlingInfo(configParams);
			
		}
	}

	/**
	 * Populate the storage context configuration using the database helper
	 *
	 * @param config
	 * @param appId
	 */
	public static void populateStorageContextConfiguration(Map<String, Object> config, String appId, String envGuid) {

		LOGGER.debug("Populating RDBMS context configuration");
		// A new DatabaseHelper is created on every call. It resolves the storage database name for
		// this app and environment. The connection settings for that database are written into
		// config, together with the custom adapter type and the base package.
		DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
		String databaseName = databaseHelper.getStorageDatabaseName(appId, envGuid);
		populateStorageConnectionProps(databaseHelper, databaseName, config);
		// set custom adapter type
		config.put("adaptertype", DataAdapterFactory.DataAdapterType.CUSTOM.name());
		config.put("basepackage", RDBMS_BASE_PACKAGE_NAME);
	}

	/**
	 * Populate storage database connection properties using db helper
	 * 
	 * @param databaseHelper
	 * @param databaseName
	 */
	public static void populateStorageConnectionProps(final DatabaseHelper databaseHelper, final String databaseName,
			Map<String, Object> config) {
		// The JDBC URL on the helper's details object is set to point at the named database before
		// being read back. Driver, credentials, pool size and timeout are copied from the same
		// object.
		StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails();
		storageDatabaseDetails.setJdbcURL(databaseHelper.getJdbcUrlWithDatabaseName(databaseName));
		config.put("jdbcClass", storageDatabaseDetails.getDriverClass());
		config.put("jdbcUrl", storageDatabaseDetails.getJdbcURL());
		config.put("userId", storageDatabaseDetails.getUsername());
		config.put("password", storageDatabaseDetails.getPassword());
		config.put("maxPoolSize", storageDatabaseDetails.getMaxConnections());
		config.put("connectionTimeout", storageDatabaseDetails.getConnectionTimeout());
	}

	/**
	 * Converts each top-level object source into a tree, keeping list order. An empty list gives
	 * an empty result.
	 */
	public static List<TreeNode<String>> prepareNodeList(List<ObjectSource> objectSrcList){
		java.util.List<TreeNode<String>> treeNodeList = new ArrayList<>();
		for(ObjectSource objectSrc : objectSrcList) {
			treeNodeList.add(prepareNodeTree(objectSrc));
		}
		return treeNodeList;
	}
	
	/**
	 * Builds the node for this source and recursively appends one child node for each nested
	 * source, depth-first. The tree depth follows the nesting in the definition.
	 */
	private static TreeNode<String> prepareNodeTree (ObjectSource objectSource){
		ExpandTreeNode node = new ExpandTreeNode(objectSource.getSourceObject());
		List<ObjectSource> objectSrcList = objectSource.getObjectSource();
		for(ObjectSource objectSrc : objectSrcList) {
			node.addChildNode(prepareNodeTree(objectSrc));
		}
		return node;
	}
	
	/**
	 * Private constructor, since the class holds only static helpers.
	 */
	private ApplicationHelper() {
	}
	

     /**
      * Returns the cached application metadata for the application's id and API version
      * (version defaults to "1.0" when blank).
      * 
      * @param application
      * @return
      */
     public static ApplicationMetadata getAppMetadata(final Application application) {
          LOGGER.debug("inside getAppMetadata(Application application)");
          String version = application.getApiVersion();
          if (StringUtils.isBlank(version)) {
                    version = "1.0";
          }
          LOGGER.debug("version is " + version);
          LOGGER.debug("application id " +application.getId());
          final AppVersion appVersion = new AppVersion(
                    application.getId(),
                    version);
          // Only looks up; nothing is built here when no entry exists for the key.
          return getAppMetadata(appVersion);
     }

     public static ApplicationMetadata getAppMetadata(final AppVersion appVersion) {
          // Reads from the process-wide cache singleton, not from a ModifiableAppCache passed in
          // by a caller.
          return KonyAppCache.getInstance().getAppMetadata(appVersion);
     }
}

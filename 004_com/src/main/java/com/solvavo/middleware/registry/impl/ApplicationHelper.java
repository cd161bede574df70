/*
 * Turns a service-definition XML document into runtime application metadata and can register that
 * metadata in an app cache. buildApplication unmarshals the XML with JAXB through a stream reader
 * that has external entities and DTDs switched off, and buildAppMetadataFromAppInfo first
 * decompresses and decrypts stored content. buildAppMetadata picks storage-backed or plain
 * metadata, then populateAppMetadata fills it in a fixed order: services, config params, object
 * mappings, object groups, then event bindings. Services come first because operation mappings
 * look them up by id, and event binding comes last because it reads the operation and object ids
 * that the mappings set. Any failure while populating yields null, so prepareAppMetadata caches
 * only metadata that was fully built.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.criteria.ExpandTreeNode;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.appservices.common.constants.FieldParamEnum;
import com.solvavo.middleware.appservices.common.constants.ObjectParamEnum;
import com.solvavo.middleware.common.RelationshipType;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; the private constructor at the end prevents instances.
 */
public final class ApplicationHelper {

    private static final Logger LOGGER = Logger.getLogger(ApplicationHelper.class);
    /**
     * Written as the "basepackage" entry into every storage service's config by
     * populateStorageContextConfiguration.
     */
    private static final String RDBMS_BASE_PACKAGE_NAME = "com.wellato.rdbms";

    /**
     * This method converts xml stream to Application object
     *
     * @param fileStream
     * @return Application
     * @throws AppRegistryException
     */
    public static Application buildApplication(InputStream fileStream) throws AppRegistryException {
        Application app = null;
        // A null stream is not an error: the method returns null, so callers must handle a null
        // Application.
        if (null != fileStream) {
            try {

                JAXBContext context = JAXBContext.newInstance(Application.class);
                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false); // This disables XXE
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false); // This disables DTDs entirely for that factory
                XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(fileStream);
                Unmarshaller um = context.createUnmarshaller();
                // Unmarshalling from the reader built by the configured factory means the entity
                // and DTD restrictions set above govern the parse.
                app = (Application) um.unmarshal(xmlStreamReader);
            } catch (Exception e) {
                // Every failure, whether from building the context, creating the reader or
                // unmarshalling, is reported with the same service-definition loading opstatus.
                throw new AppRegistryException(e, Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
            }
        }
        return app;
    }

    public static AppVersion getAppVersionFromApplication(Application application) {
        LOGGER.D().debugLog(Logger.T, "inside getAppVersionFromApplication(Application application)");
        // A null or blank apiVersion falls back to "1.0", so "  " gives "1.0" while "2.1" is kept
        // as is.
        final String version = StringUtils.isBlank(application.getApiVersion()) ? "1.0"
                : application.getApiVersion();
        LOGGER.D().debugLog(Logger.T, "version is {}", version);
        LOGGER.D().debugLog(Logger.T, "application id {}", application.getId());
        return new AppVersion(application.getId(), version);
    }

    /**
     * this method will prepare metadata and store in AppCache
     *
     * @param application
     * @param appCache
     * @return
     */
    public static ApplicationMetadata prepareAppMetadata(Application application, ModifiableAppCache appCache, AppVersion appVersion, String envGuid) {
        // The result is null when a storage app has no environment guid or when population failed.
        ApplicationMetadata appMetadata = buildAppMetadata(application, appCache, appVersion, envGuid);
        // Only complete metadata is put into the cache; on null nothing is cached and the caller
        // receives the null.
        if (appMetadata != null) {
            appCache.addAppMetadata(appVersion, appMetadata);
        }
        return appMetadata;
    }

    /**
     * This method will build application metadata from contnet of servicedef file
     *
     * @param appInfo
     * @param appVersion
     * @param appCache
     * @return
     * @throws AppRegistryException
     */
    public static ApplicationMetadata buildAppMetadataFromAppInfo(ApplicationInfo appInfo, AppVersion appVersion, ModifiableAppCache appCache, String envGuid)
            throws AppRegistryException, SQLException {
        InputStream inputStream = null;
        try {
            // The stored content is compressed and encrypted according to its content type and
            // must be restored before XML parsing.
            byte[] decompress = DBUtils.uncompressAndDecrypt(appInfo.getAppContent(), appInfo.getContentType());
            inputStream = new ByteArrayInputStream(decompress);
            Application application = buildApplication(inputStream);
            // Unlike prepareAppMetadata, the built metadata is returned without being added to the
            // cache.
            return buildAppMetadata(application, appCache, appVersion, envGuid);
        } finally {
            // inputStream is still null if decompression throws, and the quiet close is used for
            // that case as well.
            Closer.closeQuietly(inputStream);
        }
    }

    /**
     * This method prepares the pre/post processors metadata
     *
     * @param appMetadata
     * @param jarModule
     * @return
     */
    public static ServiceProcessorInfo preparePrePostProcessorsMetadata(ApplicationMetadata appMetadata,
                                                                        String jarModule) {

        LOGGER.D().debugLog(Logger.T,
                "Preparing pre/post processors metadata for the service {}",
                appMetadata.getApplicationVersion());
        ServiceProcessorInfo serviceProcessorInfo = new ServiceProcessorInfo();

        // Walks each object's operation map, so only services referenced by an operation mapping
        // get processor info.
        appMetadata.getOperatonMapingsMap().forEach(
                (objectId, operationMappings) -> operationMappings.forEach((operationId, operationMapping) -> {

                    String serviceUniqueId = operationMapping.getServiceid();
                    ServiceMetadata serviceMetadata = appMetadata.getServiceMetadata(serviceUniqueId);
                    // The processor class names are read from the service's config params under
                    // these two fixed names.
                    String requestProcessorName =
                            serviceMetadata.getServiceConfigParamByParamName("requestprocessorname");
                    String responseProcessorName =
                            serviceMetadata.getServiceConfigParamByParamName("responseprocessorname");
                    ProcessorInfo processorInfo =
                            new ProcessorInfo(requestProcessorName, responseProcessorName, jarModule);

                    LOGGER.D().debugLog(Logger.T,
                            "Configured processor names for the object [{}] operation [{}] are {}", objectId,
                            operationId, processorInfo);
                    // Entries are keyed by object id and operation joined with a colon, for
                    // example object "Account" and operation "create" give "Account:create".
                    serviceProcessorInfo.addProcessorInfo(objectId.concat(":").concat(operationId), processorInfo);
                }));
        return serviceProcessorInfo;
    }

    public static void populateStorageConnectionProps(DatabaseHelper databaseHelper, final String databaseName,
                                                      Map<String, Object> config) {
        // The storage details object is changed in place: its JDBC URL is replaced by one that
        // includes the given database name before the values are copied.
        StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails();
        storageDatabaseDetails.setJdbcURL(databaseHelper.getJdbcUrlWithDatabaseName(databaseName));

        // These keys become connection settings in the service config map, overwriting any
        // same-named entries already there.
        config.put("jdbcClass", storageDatabaseDetails.getDriverClass());
        config.put("jdbcUrl", storageDatabaseDetails.getJdbcURL());
        config.put("userId", storageDatabaseDetails.getUsername());
        config.put("password", storageDatabaseDetails.getPassword());
        config.put("maxPoolSize", storageDatabaseDetails.getMaxConnections());
        config.put("connectionTimeout", storageDatabaseDetails.getConnectionTimeout());
    }

    /**
     * Fills the metadata in an order later steps depend on; any exception thrown here propagates
     * to buildAppMetadata.
     */
    private static void populateAppMetadata(ApplicationMetadata appMetadata, Application application, String envGuid) {
        appMetadata.setFunctions(application.getFunctions());

        // Service metadata must exist before the operation mappings below look services up by id
        // and stamp operation and object ids on them.
        setServiceMetadataPerApp(application, appMetadata, envGuid);

        // Collectors.toMap throws IllegalStateException on a duplicate param name. That exception
        // is caught and logged by buildAppMetadata, which then returns null.
        Map<String, ConfigParam> configParamMap = application.getAppconfig().getConfigparam().stream()
                .collect(Collectors.toMap(ConfigParam::getName, cp -> cp));
        appMetadata.setConfigParamMap(configParamMap);

        ObjectMappings objectMappings = application.getObjectMappings();
        if (null != objectMappings) {
            List<ObjectMapping> objectMappingList = objectMappings.getObjectMapping();
            for (ObjectMapping objectMapping : objectMappingList) {
                // A fresh source-to-target field map is made per object mapping.
                Map<String, String> fieldsMap = new HashMap<>();
                String objectId = objectMapping.getObjectid();
                FieldMappings fieldMapping = objectMapping.getFieldMappings();
                if (null != fieldMapping) {
                    fieldMapping.getMappingField().forEach(mappingField -> {
                        // When two mappings share a source field, the later target replaces the
                        // earlier one.
                        String previousTarget = fieldsMap.put(mappingField.getSourceField(), mappingField.getTargetField());
                    });
                    // Objects without field mappings get no entry in the object field map.
                    appMetadata.getObjFieldMap().put(objectId, fieldsMap);
                }
                OperationMappings operationMappings = objectMapping.getOperationMappings();
                if (null != operationMappings) {
                    Map<String, Operationmapping> operationMap = new HashMap<>();
                    List<Operationmapping> operationMapping = operationMappings.getOperationMapping();
                    // Operations are keyed by operation name, so a repeated name keeps only the
                    // last mapping.
                    for (Operationmapping param : operationMapping) {
                        operationMap.put(param.getOperation(), param);
                        // The referenced service is tagged with this operation and object; a
                        // service mapped by several operations keeps the last one, which is what
                        // bindServiceToEvent later reads.
                        ServiceMetadata serviceMetadata = appMetadata.getServiceMetadata(param.getServiceid());
                        serviceMetadata.setOperationId(param.getOperation());
                        serviceMetadata.setObjectId(objectId);
                    }
                    appMetadata.getOperatonMapingsMap().put(objectId, operationMap);
                }
                ObjectSourceMappings objectSrcMap = objectMapping.getObjectSourceMappings();
                if (null != objectSrcMap) {
                    // Each object source list is converted into a tree list, one root per
                    // top-level source.
                    appMetadata.getObjectSourceMap().put(objectId, prepareNodeList(objectSrcMap.getObjectSource()));
                }
            }
        }
        // Object groups are processed only when the list exists and is non-empty; otherwise no
        // object metadata or download order is built.
        if (null != application.getObjectGroups() && null != application.getObjectGroups().getObjectGroup()
                && !application.getObjectGroups().getObjectGroup().isEmpty()) {

            processObjectGroups(application, appMetadata);
            // Runs after processObjectGroups because it needs the complete ordered list of object
            // names.
            setNextDownloadableObject(appMetadata);
        }
        // Done last so each service already carries the operation and object ids set by the
        // mappings above.
        bindServiceToEvent(appMetadata);
    }

    /**
     * Chains objects in the order their names were collected, for example names [A, B, C] give A
     * next B and B next C, while C gets no successor.
     */
    private static void setNextDownloadableObject(ApplicationMetadata appMetadata) {
        List<String> objectOrderList = appMetadata.getObjectNames();
        // Stopping one short of the size leaves the last object unlinked and avoids reading past
        // the list.
        for (int i = 0; i < objectOrderList.size() - 1; i++) {
            appMetadata.getObjectMap().get(objectOrderList.get(i)).setNextdownloadableObjId(objectOrderList.get(i + 1));
        }
    }

    /**
     * Builds runtime metadata for every object in every group, in group order.
     */
    private static void processObjectGroups(Application application, ApplicationMetadata appMetadata) {

        List<Objectgroup> objectGroupList = application.getObjectGroups().getObjectGroup();
        // Accumulates across groups and is keyed by object id; relationships can only resolve to
        // objects already entered here.
        Map<String, com.solvavo.middleware.registry.vo.Object> serviceDefObjMap = new HashMap<>();
        // Shared with getObjectMetadata so that each object id is built once, including objects
        // first reached through a relationship.
        Map<String, ObjectMetadata> objectMetadataMap = new HashMap<>();
        for (Objectgroup objectGroup : objectGroupList) {
            if (null != objectGroup.getObject() && !objectGroup.getObject().isEmpty()) {
                List<com.solvavo.middleware.registry.vo.Object> objects = objectGroup.getObject();
                // All ids of the current group are registered before any object is built, so
                // relations to later objects in the same group resolve.
                for (com.solvavo.middleware.registry.vo.Object servicedefObject : objects) {
                    serviceDefObjMap.put(servicedefObject.getId(), servicedefObject);
                }
                for (com.solvavo.middleware.registry.vo.Object servicedefObject : objects) {
                    String objectName = servicedefObject.getName();
                    // An object name listed in several groups ends up mapped to the last such
                    // group.
                    appMetadata.getObjectGroupMap().put(objectName, objectGroup);
                    // An object already present under its name is not rebuilt, but its name is
                    // still appended to the order list below.
                    if (null == appMetadata.getObjectMap().get(objectName)) {
                        // A missing group name is recorded as an empty string.
                        String objGroupName = (null != objectGroup.getName()) ? objectGroup.getName() : "";
                        ObjectMetadata runtimeObject =
                                getObjectMetadata(objGroupName, servicedefObject, serviceDefObjMap, appMetadata,
                                        objectMetadataMap);
                        appMetadata.getObjectMap().put(objectName, runtimeObject);
                        addWorkflowFieldIfExists(appMetadata, runtimeObject);
                    }
                    // Every listed object is appended, in group then declaration order, which
                    // defines the download chain.
                    appMetadata.getObjectNames().add(servicedefObject.getName());
                }
            }
        }
    }

    private static void addWorkflowFieldIfExists(ApplicationMetadata appMetadata, ObjectMetadata runtimeObject) {
        // Collects the workflow ids of the object's workflow fields, so it must run after the
        // fields have been processed.
        appMetadata.getMappedWorkflows().addAll(runtimeObject.getWorkflowFields().stream()
                .map(FieldMetadata::getWorkflowId).collect(Collectors.toList()));

    }

    private static void setConflictResolver(ObjectMetadata runtimeObject, ApplicationMetadata appMetadata) {
        // The object's own conflict_policy param takes precedence over the application-level
        // setting.
        String conflictPolicy = (String) runtimeObject.getObjectParamMap().get(ObjectParamEnum.conflict_policy.toString());
        if (StringUtils.isEmpty(conflictPolicy)) {
            ConfigParam configParam = appMetadata.getConfigParamByParamName(ObjectParamEnum.conflict_policy.toString());
            if (configParam != null) {
                conflictPolicy = configParam.getValue();
                // The application value is copied into the object's params, so an object with no
                // policy and an app config of "X" ends up holding "X" itself.
                runtimeObject.getObjectParamMap().put(ObjectParamEnum.conflict_policy.toString(), conflictPolicy);
            }
        }
        ConflictPolicy policy = ConflictPolicy.getPolicy(conflictPolicy);
        // Both the conflict resolver and the upload row strategy come from the single resolved
        // policy.
        runtimeObject.setConflictResolver(policy.getConflictResolver());
        runtimeObject.setUploadRowStrategy(policy.getUploadStrategy());
    }

    /**
     * Builds one object's runtime metadata and, through relationships, may build related objects
     * recursively.
     */
    private static ObjectMetadata getObjectMetadata(String objectGroupName,
                                                    com.solvavo.middleware.registry.vo.Object servicedefObject,
                                                    Map<String, com.solvavo.middleware.registry.vo.Object> objectsMap,
                                                    ApplicationMetadata appMetadata, Map<String, ObjectMetadata> objectMetadataMap) {
        ObjectMetadata runtimeObject = new ObjectMetadata(appMetadata);
        String objectName = servicedefObject.getName();
        runtimeObject.setId(servicedefObject.getId());
        runtimeObject.setName(objectName);
        runtimeObject.getObjectGroupName().add(objectGroupName);
        runtimeObject.setServiceDefObject(servicedefObject);
        runtimeObject.setPrimaryKeys(MetadataUtils.getPrimaryKeys(servicedefObject));
        runtimeObject.setUniqueKeys(MetadataUtils.getUniqueKeys(servicedefObject));
        // Registered by id before relationships are processed, so a cycle such as A to B to A
        // finds A already built and the recursion stops.
        objectMetadataMap.put(servicedefObject.getId(), runtimeObject);
        // set object params
        updateObjectParamMap(servicedefObject, runtimeObject);
        setOffline(runtimeObject);
        setConflictResolver(runtimeObject, appMetadata);
        // set indexes
        runtimeObject.setIndexes(MetadataUtils.getIndexes(servicedefObject));
        // process fields and its params
        processFieldsAndItsParams(servicedefObject, runtimeObject);
        // process relationships
        updateRelationship(appMetadata, runtimeObject, objectMetadataMap, objectsMap, objectGroupName, servicedefObject);
        // set supported object hierarchy
        runtimeObject.getSupportedObjectHierarchy().putAll(MetadataUtils.setSupportedObjectsForEachOperation(
                appMetadata.getOperatonMapingByObjectId(objectName), new ObjectDto("", objectName)));

        return runtimeObject;
    }

    private static void updateRelationship(ApplicationMetadata appMetadata, ObjectMetadata runtimeObject,
                                           Map<String, ObjectMetadata> objectMetadataMap,
                                           Map<String, com.solvavo.middleware.registry.vo.Object> objectsMap, String objectGroupName,
                                           com.solvavo.middleware.registry.vo.Object servicedefObject) {
        // An object without a relations element simply gets no relationships.
        List<Relation> relationShipList = null != servicedefObject.getRelations() ? servicedefObject.getRelations().getRelation() : null;
        if (null != relationShipList) {
            for (Relation relation : relationShipList) {
                // Every relation is recorded as a relationship entry, even when its target cannot
                // be resolved below.
                RelationshipDto relationshipMetadata = MetadataUtils.getChildRelationshipDtoFromRelation(relation);
                runtimeObject.getRelationshipMetadata().add(relationshipMetadata);
                // A relation whose target id equals this object's id, ignoring case, is a
                // self-relation and links the object to itself.
                if (!servicedefObject.getId().equalsIgnoreCase(relation.getTargetObject())) {
                    ObjectMetadata relatedObjectMetadata = objectMetadataMap.get(relation.getTargetObject());
                    // Targets not yet registered in the id map, such as objects from later groups,
                    // get no parent-child linking.
                    if (objectsMap.get(relation.getTargetObject()) != null) {
                        if (null == relatedObjectMetadata) {
                            // An unbuilt target is built now under the current group name and
                            // stored in the object map keyed by the relation's target value.
                            relatedObjectMetadata = getObjectMetadata(objectGroupName, objectsMap.get(relation.getTargetObject()),
                                    objectsMap, appMetadata, objectMetadataMap);
                            appMetadata.getObjectMap().put(relation.getTargetObject(), relatedObjectMetadata);
                        }
                        setParentChildTypeForRelatedObjectMetadata(appMetadata, runtimeObject, relation,
                                relatedObjectMetadata);
                    }
                } else {
                    setParentChildTypeForRelatedObjectMetadata(appMetadata, runtimeObject, relation, runtimeObject);
                }
            }
        }
    }

    private static void setOffline(ObjectMetadata runtimeObject) {
        String isOffline = (String) runtimeObject.getObjectParamMap().get(ObjectParamEnum.offline.toString());
        // Boolean.valueOf is true only for "true" in any case, so "TRUE" marks the object offline
        // while null or "yes" leaves the default.
        if (Boolean.valueOf(isOffline)) {
            runtimeObject.setOffline(true);
        }
    }

    private static void updateObjectParamMap(com.solvavo.middleware.registry.vo.Object servicedefObject,
                                             ObjectMetadata runtimeObject) {
        List<Objectparam> objectparamList;
        Objectparams objectparams = servicedefObject.getObjectParams();
        // Objects without params leave the map untouched; a repeated param name keeps its last
        // value.
        if (null != objectparams) {
            objectparamList = objectparams.getObjectParam();
            if (null != objectparamList && !objectparamList.isEmpty()) {
                for (Objectparam objectparam : objectparamList) {
                    runtimeObject.getObjectParamMap().put(objectparam.getName(), objectparam.getValue());
                }
            }
        }
    }

    private static void setParentChildTypeForRelatedObjectMetadata(ApplicationMetadata appMetadata,
                                                                   ObjectMetadata runtimeObject, Relation relation, ObjectMetadata relatedObjectMetadata) {
        ParentChildType pcType = null;
        // For OneToMany the current object is the parent and the related object the child;
        // ManyToOne swaps those roles.
        if (RelationshipType.OneToMany.name().equals(relation.getType())) {
            pcType = getParentChildType(runtimeObject, relatedObjectMetadata, relation);
            // The relation is indexed under the child object's name in the application-wide
            // parent-child map.
            addRelationToAppMetadata(relatedObjectMetadata, pcType, appMetadata);
            runtimeObject.putChildObjectMetadata(relatedObjectMetadata.getId(), relatedObjectMetadata);
        } else if (RelationshipType.ManyToOne.name().equals(relation.getType())) {
            pcType = getParentChildType(relatedObjectMetadata, runtimeObject, relation);
            addRelationToAppMetadata(runtimeObject, pcType, appMetadata);
            relatedObjectMetadata.putChildObjectMetadata(runtimeObject.getId(), runtimeObject);
            // In the ManyToOne branch the parent also records the relation in its own list.
            relatedObjectMetadata.getParentChildList().add(pcType);
        }
        // The current object's list receives the relation in both branches.
        runtimeObject.getParentChildList().add(pcType);
    }

    private static ParentChildType getParentChildType(ObjectMetadata parentObject, ObjectMetadata childObject, Relation relation) {

        ParentChildType pcType = new ParentChildType(relation.getName(), parentObject.getId(), childObject.getId());
        // Each relation field pairs a source field with a target field, for example id to
        // accountId; this expects a relation-fields element to be present.
        for (Relationfield relatedFields : relation.getRelationFields().getRelationField()) {
            pcType.addFields(relatedFields.getSourceField(), relatedFields.getTargetField());
        }
        return pcType;
    }

    private static void addRelationToAppMetadata(ObjectMetadata objMetadata, ParentChildType pcType,
                                                 ApplicationMetadata appMetadata) {
        // Groups relations by child object name, creating the list the first time a child name is
        // seen.
        if (appMetadata.getParentChildListByChildObjectname().get(objMetadata.getName()) != null) {
            appMetadata.getParentChildListByChildObjectname().get(objMetadata.getName()).add(pcType);
        } else {
            List<ParentChildType> pcTypeList = new ArrayList<>();
            pcTypeList.add(pcType);
            appMetadata.getParentChildListByChildObjectname().put(objMetadata.getName(), pcTypeList);
        }
    }

    private static void processFieldsAndItsParams(com.solvavo.middleware.registry.vo.Object servicedefObject,
                                                  ObjectMetadata runtimeObject) {
        // Insertion order keeps the fields in the order they are declared in the service
        // definition.
        Map<String, FieldMetadata> fieldMetadataMap = new LinkedHashMap<>();
        for (Field field : servicedefObject.getFields().getField()) {
            FieldMetadata fieldMetadata = getFieldMetadataFromField(field);
            // The roles are checked with else-if, so a field flagged as soft delete is never also
            // taken as the update timestamp or a workflow field.
            if (fieldMetadata.isSoftDeleteField()) {
                final SoftDeleteFieldObject softDeleteObj = new SoftDeleteFieldObject();
                softDeleteObj.setSoftDeleteFieldName(field.getName());
                // The deleted value wins over the active value, and for a boolean field with
                // neither the deleted value becomes "true", since isSoftDeleteField is true in
                // this branch.
                if (fieldMetadata.getSoftDeleteInactiveValue() != null) {
                    softDeleteObj.setDeletedValue(fieldMetadata.getSoftDeleteInactiveValue());
                } else if (fieldMetadata.getSoftDeleteActiveValue() != null) {
                    softDeleteObj.setActiveValue(fieldMetadata.getSoftDeleteActiveValue());
                } else if ("boolean".equals(fieldMetadata.getDatatype())) {
                    softDeleteObj.setDeletedValue(String.valueOf(fieldMetadata.isSoftDeleteField()));
                }
                runtimeObject.setSoftDeleteFieldObj(softDeleteObj);

            } else if (fieldMetadata.isUpdateTimeStampField()) {
                final DeltaContextFieldObject deltaCtxtObj = new DeltaContextFieldObject();
                deltaCtxtObj.setDeltaContextFieldName(field.getName());
                deltaCtxtObj.setDataType(fieldMetadata.getDatatype());
                // The timestamp format is copied only when configured; otherwise the delta context
                // object keeps its default.
                if (fieldMetadata.getTimeStampFieldFormat() != null) {
                    deltaCtxtObj.setTimeStampFieldFormat(fieldMetadata.getTimeStampFieldFormat());
                }
                runtimeObject.setDeltaContextfieldObj(deltaCtxtObj);

            } else if (fieldMetadata.isWorkflowField()) {
                runtimeObject.addWorkflowField(fieldMetadata);
            }
            // Every field is stored whatever its role, and a repeated name replaces the value
            // while keeping its first position.
            fieldMetadataMap.put(field.getName(), fieldMetadata);
        }
        runtimeObject.setFieldMetadtaMap(fieldMetadataMap);

    }


    private static FieldMetadata getFieldMetadataFromField(Field field) {
        FieldMetadata fieldMetadata = new FieldMetadata();
        fieldMetadata.setName(field.getName());
        fieldMetadata.setDisplayName(field.getDisplayName());
        fieldMetadata.setDatatype(field.getDatatype());
        fieldMetadata.setEnumValues(field.getEnumValues());
        for (Fieldparam fieldParam : field.getFieldParam()) {
            // Field params are matched by name; names with no matching enum entry are ignored.
            FieldParamEnum fieldparamEnum = FieldParamEnum.getFieldParamByValue(fieldParam.getName());
            if (fieldparamEnum != null) {
                // The enum entry decides which metadata property the raw string value is written
                // to.
                fieldparamEnum.setFieldMetadataValue(fieldMetadata, fieldParam.getValue());
            }
        }
        return fieldMetadata;
    }

    /**
     * this method will populate all information related to application and
     * services including service metadata. and store in applicationMetadata
     * object and return back to caller
     *
     * @param application
     * @return
     */
    private static ApplicationMetadata buildAppMetadata(Application application, ModifiableAppCache appCache, AppVersion appVersion, String envGuid) {
        LOGGER.D().debugLog(Logger.T, "inside buildAppMetadata");
        ApplicationMetadata appMetadata = null;
        // Storage-as-service apps get table metadata built from the application and environment
        // alongside the usual metadata.
        if (StorageConnectorUtils.isStorageAsService(application)) {

            // A blank guid returns null before any metadata is created.
            if (StringUtils.isBlank(envGuid)) {
                // environment is mandatory for Storage apps
                return null;
            }

            Map<String, StorageEntityMetadata> tableMetaMap =
                    StorageEntityMetadataBuilder.buildEntityMetadataObject(application, envGuid);
            appMetadata = new StorageApplicationMetadata(appCache, tableMetaMap);
        } else {
            appMetadata = new ApplicationMetadata(appCache);
        }
        appMetadata.setApplicationVersion(appVersion);
        // The parsed Application is changed in place so its apiVersion matches the version used
        // for the cache key.
        application.setApiVersion(appVersion.getVersion());
        // Failures while populating are only logged, and null is returned in place of the partly
        // built metadata.
        try {
            populateAppMetadata(appMetadata, application, envGuid);
        } catch (Exception e) {
            // The exception is logged rather than rethrown, so callers see only a null result.
            LOGGER.E().errorLog(Logger.T, "Error while preparing application metadata", e);
            return null;
        }
        return appMetadata;
    }

    private static void setServiceMetadataPerApp(Application application, ApplicationMetadata appMetadata,
                                                 String envGuid) {
        AppVersion applicationVersion = appMetadata.getApplicationVersion();
        ResourceIdentifierBuilder resourceIdentifierBuilder =
                appMetadata.getAppCache().getFrontendResourceIdentifier().getResourceIdentifierBuilder();
        // Frontend URLs already registered for this app version are cleared first so a reload does
        // not keep entries for removed services.
        resourceIdentifierBuilder.remove(applicationVersion);
        Services services = application.getServices();
        for (Service service : services.getService()) {
            ServiceMetadata serviceMetadata = new ServiceMetadata(appMetadata, service);
            // Every service is expected to carry a service-config element.
            List<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
            // Links the service definition back to its runtime metadata under a fixed key.
            service.getCustomObjMap().put("serviceMetadataKey", serviceMetadata);
            for (ConfigParam configParam : configParams) {
                // A repeated config param name keeps the last value.
                serviceMetadata.getServiceConfigParamMap().put(configParam.getName(), configParam.getValue());
            }

            // Storage apps merge database connection settings into each service's config,
            // overwriting same-named keys.
            if (appMetadata instanceof StorageApplicationMetadata) {

                populateStorageContextConfiguration(serviceMetadata.getServiceConfigParamMap(), application.getId(),
                        envGuid);
            }

            configureFrontendUrl(applicationVersion, resourceIdentifierBuilder, serviceMetadata);

            // Services are keyed by service id, the value operation mappings refer to through
            // serviceid.
            appMetadata.addServiceMetadata(service.getId(), serviceMetadata);

            // Populate throttling specific service params
            appMetadata.populateThrottlingInfo(configParams);
        }
    }

    private static void populateStorageContextConfiguration(Map<String, Object> config, String appId, String envGuid) {
        LOGGER.D().debugLog(Logger.T, "Populating RDBMS context configuration");

        // A new database helper is created for each service being configured.
        DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
        String databaseName = databaseHelper.getStorageDatabaseName(appId, envGuid);
        populateStorageConnectionProps(databaseHelper, databaseName, config);
        // Marks the service as using the custom data adapter type, rooted at the fixed base
        // package.
        config.put("adaptertype", DataAdapterFactory.DataAdapterType.CUSTOM.name());
        config.put("basepackage", RDBMS_BASE_PACKAGE_NAME);
    }

    /**
     * this method will prepare the nodes related to object source
     *
     * @param objectSrcList
     * @return
     */
    private static List<TreeNode<String>> prepareNodeList(List<ObjectSource> objectSrcList) {
        // Returns one tree per top-level object source, in the listed order.
        List<TreeNode<String>> treeNodeList = new ArrayList<>();
        for (ObjectSource objectSrc : objectSrcList) {
            treeNodeList.add(prepareNodeTree(objectSrc));
        }
        return treeNodeList;
    }

    /**
     * this method will prepare tree node hierarchy object source nodes
     *
     * @param objectSource
     * @return
     */
    private static TreeNode<String> prepareNodeTree(ObjectSource objectSource) {
        // Recurses depth first, so a source A with children B and C, where B has child D, becomes
        // the tree A containing B with D, and C.
        ExpandTreeNode node = new ExpandTreeNode(objectSource.getSourceObject());
        for (ObjectSource objectSrc : objectSource.getObjectSource()) {
            node.addChildNode(prepareNodeTree(objectSrc));
        }
        return node;
    }

    // Registers the service's frontend URL when both the URL and its supported method are configured
    private static void configureFrontendUrl(AppVersion applicationVersion,
                                             ResourceIdentifierBuilder resourceIdentifierBuilder, ServiceMetadata serviceMetadata) {
        String frontendUrl = serviceMetadata.getServiceConfigParamByParamName("frontend_url");
        String frontendUrlVerb = serviceMetadata.getServiceConfigParamByParamName("frontend_supported_method");
        // Both values must be non-blank; a URL without a supported method, or the reverse, is not
        // registered.
        if (StringUtils.isNotBlank(frontendUrl) && StringUtils.isNotBlank(frontendUrlVerb)) {
            resourceIdentifierBuilder.add(applicationVersion, serviceMetadata.getService().getId(), frontendUrlVerb,
                    frontendUrl);
        }
    }

    private static void bindServiceToEvent(ApplicationMetadata applicationMetadata) {
        // Visits every registered service, including those not referenced by any operation
        // mapping.
        for (String serviceId : applicationMetadata.getServiceNames()) {
            ServiceMetadata serviceMetadata = applicationMetadata.getServiceMetadata(serviceId);
            String bindEventTopics = serviceMetadata.getServiceConfigParamByParamName("bind.event.topics");
            // isNotEmpty lets a whitespace-only topic list through, unlike the blank checks used
            // elsewhere in this class.
            if (StringUtils.isNotEmpty(bindEventTopics)) {
                // Services never mapped to an operation bind under their own service id instead.
                String operationId = StringUtils.isNotBlank(serviceMetadata.getOperationId())
                        ? serviceMetadata.getOperationId()
                        : serviceMetadata.getService().getId();
                // The topic string is passed on unchanged together with the app, object and
                // version of the service.
                EventController.getInstance().bindService(bindEventTopics, serviceMetadata.getAppId(),
                        serviceMetadata.getObjectId(), operationId, serviceMetadata.getVersion());
            }
        }
    }

    private ApplicationHelper() {
    }
}

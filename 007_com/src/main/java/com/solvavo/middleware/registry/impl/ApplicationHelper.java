/*
 * Turns an application XML descriptor into an Application object, and then into an
 * ApplicationMetadata lookup structure. buildApplication unmarshals the stream with JAXB.
 * prepareAppMetadata then walks the parsed Application and fills per-service metadata, a
 * config-parameter map, per-object field, operation and source-tree maps, and the object map from
 * the first object group. For a storage-as-service application, each service's config map also
 * gets database connection settings looked up for the app id. Prepared metadata is read back
 * through the KonyAppCache singleton, keyed by AppVersion; nothing here writes to that cache.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.criteria.ExpandTreeNode;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.connectors.dataadapter.StorageEntityMetadata;
import com.solvavo.middleware.connectors.dataadapter.StorageEntityMetadataBuilder;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.FieldMappings;
import com.solvavo.middleware.registry.vo.MappingField;
import com.solvavo.middleware.registry.vo.ObjectMapping;
import com.solvavo.middleware.registry.vo.ObjectMappings;
import com.solvavo.middleware.registry.vo.ObjectSource;
import com.solvavo.middleware.registry.vo.ObjectSourceMappings;
import com.solvavo.middleware.registry.vo.Objectgroup;
import com.solvavo.middleware.registry.vo.OperationMappings;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.Services;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static-only helper; the private constructor at the end prevents instances.
 */
public final class ApplicationHelper {

     private static final Logger LOGGER = Logger.getLogger(ApplicationHelper.class);
     
     /**
      * Returns null when the stream is null, without touching JAXB. Otherwise a new JAXB context
      * is created on every call, and parsing goes through a StAX reader so DTD and external-entity
      * handling can be switched off before reading. JAXB and StAX exceptions propagate to the
      * caller, and nothing here closes the stream, so the caller keeps ownership of it.
      */
     public static Application buildApplication(final InputStream fileStream)
               throws JAXBException, FactoryConfigurationError, XMLStreamException
     {
          Application application = null;
          
          if (fileStream != null) {
               JAXBContext context = JAXBContext.newInstance(Application.class);
               final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
               // Both properties are set before createXMLStreamReader because factory settings
               // only affect readers created afterwards. With them off, DOCTYPE declarations and
               // external entity references in the descriptor are not processed.
               xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
               xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
               final XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(fileStream);
               Unmarshaller um = context.createUnmarshaller();
               application = (Application) um.unmarshal(xmlStreamReader);
          }
          
          return application;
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
          // application must not be null; getApiVersion is called on it without a check.
          String version = application.getApiVersion();
          if (StringUtils.isBlank(version)) {
                    version = "1.0";
          }
          LOGGER.debug("version is " + version);
          LOGGER.debug("application id " +application.getId());
          // The key must equal the one the metadata was stored under, so the same blank-to-"1.0"
          // default is used as in KonyAbstractRegistryManager.buildApplication. For example, an
          // application with id X and no apiVersion is looked up as (X, "1.0").
          final AppVersion appVersion = new AppVersion(
                    application.getId(),
                    version);
          return getAppMetadata(appVersion);
     }
     
     /**
      * Returns null when nothing is cached under an equal AppVersion; the backing HashMap matches
      * keys through AppVersion's equals and hashCode.
      */
     public static ApplicationMetadata getAppMetadata(final AppVersion appVersion) {
          return KonyAppCache.getInstance().getAppMetadata(appVersion);
     }
     
     /**
      * Builds a fresh ApplicationMetadata, which this method does not store anywhere. A
      * storage-as-service application gets a StorageApplicationMetadata built from its entity
      * metadata, and that type makes setServiceMetadataPerApp add database settings to every
      * service. Any exception after the version is set is logged and swallowed, so the caller may
      * get partly filled metadata. For example, if getAppconfig() returns null, the services are
      * filled but the config map stays null.
      */
     public static ApplicationMetadata prepareAppMetadata(final AppVersion appVersion, final Application application) {
          LOGGER.debug("inside prepareAppMetadata(AppVersion appVersion,Application application)");
          ApplicationMetadata appMetadata = null;
          
          if (StorageConnectorUtils.isStorageAsService(application)) {
               Map<String, StorageEntityMetadata> tableMetaMap = StorageEntityMetadataBuilder.buildEntityMetadataObject(application);
               appMetadata = new StorageApplicationMetadata(tableMetaMap);
          } else {
               appMetadata = new ApplicationMetadata();
          }
          
          // Set before the try block so the version is present even when later steps fail.
          appMetadata.setApplicationVersion(appVersion);
          
          try {
               appMetadata.setFunctions(application.getFunctions());

               // Runs before the config map is built, so a failure here (for example, an
               // application with no services element) skips every later step.
               setServiceMetadataPerApp(application, appMetadata);
               
               final ArrayList<ConfigParam> configparamList = application.getAppconfig().getConfigparam();
               
               // Keyed by parameter name; when two parameters share a name, the later ConfigParam
               // wins.
               final Map<String, ConfigParam> configparamMap = new HashMap<String, ConfigParam>();
               
               for (final ConfigParam configParam : configparamList) {
                    configparamMap.put(configParam.getName(), configParam);
               }
               appMetadata.setConfigParamMap(configparamMap);
               final ObjectMappings objectMappings = application.getObjectMappings();
               if (objectMappings != null) {
                    final List<ObjectMapping> objectMappingList = objectMappings.getObjectMapping();
                    // If getObjectMapping() returns null, this loop throws and the remaining
                    // preparation ends in the catch below.
                    for (final ObjectMapping objectMapping : objectMappingList) {
                         // Fresh maps per object. Each map is stored only when its section exists,
                         // so an object with no field mappings has no entry in getObjFieldMap()
                         // rather than an empty map.
                         final Map<String, String> fieldsMap = new HashMap<String, String>();
                         final Map<String, String> operationMap = new HashMap<String, String>();
                         final String objectId = objectMapping.getObjectid();
                         final FieldMappings fieldMapping = objectMapping.getFieldMappings();
                         if (fieldMapping != null) {
                              final List<MappingField> fieldParams = fieldMapping.getMappingField();
                              for (final MappingField param : fieldParams) {
                                   // Maps source field to target field; a repeated source field
                                   // keeps the last target.
                                   fieldsMap.put(param.getSourceField(), param.getTargetField());
                              }
                              appMetadata.getObjFieldMap().put(objectId, fieldsMap);
                         }
                         final OperationMappings operationMappings = objectMapping.getOperationMappings();
                         if (operationMappings != null) {
                              final List<Operationmapping> operationMapping = operationMappings.getOperationMapping();
                              for (final Operationmapping param : operationMapping) {
                                   // Maps operation to service id, and a repeated operation keeps
                                   // the last one. All per-object maps are keyed by objectId, so a
                                   // second ObjectMapping with the same id replaces the first
                                   // one's maps.
                                   operationMap.put(param.getOperation(), param.getServiceid());
                              }
                              appMetadata.getOperatonMapingsMap().put(objectId, operationMap);
                         }
                         final ObjectSourceMappings objectSrcMap = objectMapping.getObjectSourceMappings();
                         if (objectSrcMap != null) {
                              final List<ObjectSource> objectSrcList = objectSrcMap.getObjectSource();                             
                              // Each top-level ObjectSource becomes the root of its own tree,
                              // built recursively by prepareNodeList.
                              appMetadata.getObjectSourceMap().put(objectId, prepareNodeList(objectSrcList));
                         }
                         
                    }
               }
               
               // Only the first object group is read; objects in later groups are not added.
               // Objects are keyed by id, so a repeated id keeps the last object.
               if ((application.getObjectGroups() != null) &&
            		   (application.getObjectGroups().getObjectGroup() != null) &&
            		   (application.getObjectGroups().getObjectGroup().size() > 0)) {
                    final List<com.solvavo.middleware.registry.vo.Object> objects =
                              ((Objectgroup) application.getObjectGroups().getObjectGroup().get(0)).getObject();
                    for (final com.solvavo.middleware.registry.vo.Object object : objects) {
                    	appMetadata.getObjectMap().put(object.getId(), object);
                    }
               }
          } catch (Exception e) {
               LOGGER.error("Error while preparing appMetadata", e);
          }
          
          return appMetadata;
          
     }

     /**
      * For each service, creates a ServiceMetadata and stores it in the service's custom object
      * map under "serviceMetadataKey", which makes it reachable from the Service object itself. It
      * then copies the service config parameters into it by name and registers it in appMetadata
      * by service id. A service with a repeated id replaces the earlier one in the metadata map.
      * The loop has no null checks, so missing services or service config throws to the caller's
      * catch.
      */
     private static void setServiceMetadataPerApp(final Application application, final ApplicationMetadata appMetadata) {

          final Services services = application.getServices();
          for (final Service service : services.getService()) {
               final ServiceMetadata servMeta = new ServiceMetadata(appMetadata, service);
               final List<ConfigParam> configparamList = service.getServiceConfig().getServiceConfig();

               service.getCustomObjMap().put("serviceMetadataKey", servMeta);

               for (final ConfigParam configParam : configparamList) {
                    servMeta.getServiceConfigParamMap().put(configParam.getName(), configParam.getValue());
               }
               
               // The storage settings are written after the declared parameters, so they overwrite
               // any service parameter with the same key, such as jdbcUrl or password.
               if (appMetadata instanceof StorageApplicationMetadata) {
                    ApplicationHelper.populateStorageContextConfiguration(servMeta.getServiceConfigParamMap(), application.getId());
               }
               
               appMetadata.getServiceMetadataMap().put(service.getId(), servMeta);
          }
     }
     
     /**
      * Overwrites eight fixed keys in config with connection settings for the app's storage
      * database, and marks the adapter as the CUSTOM type with a fixed base package. A new
      * DatabaseHelper is created on every call through getStorageDatabaseDetails.
      */
     public static void populateStorageContextConfiguration(final Map<String, Object> config, final String appId) {
          LOGGER.debug("Populating RDBMS context configuration");
          StorageDatabaseDetails storageDatabaseDetails = getStorageDatabaseDetails(appId);

          config.put("jdbcClass", storageDatabaseDetails.getDriverClass());
          config.put("jdbcUrl", storageDatabaseDetails.getJdbcURL());
          config.put("userId", storageDatabaseDetails.getUsername());
          config.put("password", storageDatabaseDetails.getPassword());
          config.put("maxPoolSize", storageDatabaseDetails.getMaxConnections());
          config.put("connectionTimeout", storageDatabaseDetails.getConnectionTimeout());
          config.put("adaptertype", DataAdapterFactory.DataAdapterType.CUSTOM.toString());
          config.put("basepackage", "com.wellato.rdbms");
     }
     
     private static StorageDatabaseDetails getStorageDatabaseDetails(final String appId) {

          final DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
          // The JDBC URL from these storage details is replaced by one built around the database
          // name for this app id; the other fields are used as returned.
          final StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails();
          final String databaseName = databaseHelper.getStorageDatabaseName(appId);
          storageDatabaseDetails.setJdbcURL(databaseHelper.getJdbcUrlWithDatabaseName(databaseName));
          
          return storageDatabaseDetails;
     }
     
     /**
      * Returns one tree per top-level ObjectSource, in input order. An empty list gives an empty
      * result, and a null list throws NullPointerException.
      */
     public static List<TreeNode<String>> prepareNodeList(final List<ObjectSource> objectSrcList) {
          final List<TreeNode<String>> treeNodeList = new ArrayList<TreeNode<String>>();
          for(final ObjectSource objectSrc: objectSrcList) {
               treeNodeList.add(prepareNodeTree(objectSrc));
          }
          return treeNodeList;
     }
     
     /**
      * Depth-first recursion: each node holds the value of getSourceObject and gets one child per
      * nested ObjectSource. For example, source A containing B and C, with B containing D, gives A
      * with children B (child D) and C. The nested list is iterated without a null check.
      */
     private static TreeNode<String> prepareNodeTree(final ObjectSource objectSource) {
          final ExpandTreeNode node = new ExpandTreeNode(objectSource.getSourceObject());
          final List<ObjectSource> objectSrcList = objectSource.getObjectSource();
          for(final ObjectSource objectSrc: objectSrcList) {                     
               node.addChildNode(prepareNodeTree(objectSrc));
          }          
          return node;
     }

     private ApplicationHelper() {
          
     }
}

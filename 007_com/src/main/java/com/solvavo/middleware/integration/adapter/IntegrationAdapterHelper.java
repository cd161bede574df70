/*
 * Adapts the integration adapter facade to the middleware's service layer. Create, update and
 * delete copy an entity's fields into a map, while read turns a query string into request
 * parameters. All four then look up the service id that the cached metadata maps to the object and
 * operation, and run that service through the service executor. Returned records and nested
 * datasets are converted recursively into entities. Metadata discovery methods answer from the
 * same cache without calling any service, and the cache is held in a static field set by the
 * constructor and cleared by close.
 */
package com.solvavo.middleware.integration.adapter;

import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.integration.adapter.IntegrationAdapterFacade;
import com.wellato.integration.connection.ApplicationConnectionManager;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.wellato.integration.metadata.model.FieldMetadata;
import com.wellato.integration.metadata.model.IntegrationObject;
import com.wellato.integration.metadata.model.IntegrationObjectEntity;
import com.wellato.integration.metadata.model.IntegrationObjectGroup;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Field;
import com.solvavo.middleware.registry.vo.Fieldparam;
import com.solvavo.middleware.registry.vo.Fields;
import com.solvavo.middleware.registry.vo.Keyfield;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ServiceConnectorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IntegrationAdapterHelper implements IntegrationAdapterFacade  {
	private static final Logger LOGGER = Logger.getLogger(IntegrationAdapterHelper.class);
	/**
	 * Static, so every instance shares one cache manager: constructing another helper replaces it
	 * for all instances, and close clears it for all.
	 */
	private static IntegrationAdapterCacheManager integrationAdapterCacheManager;
	
	/**
	 * Scanning and parsing of all application XML files happen here, so a malformed file makes
	 * construction fail.
	 */
	public IntegrationAdapterHelper(String basePackage, ClassLoader classLoader) throws IntegrationAdapterException {
		integrationAdapterCacheManager = new IntegrationAdapterCacheManager(basePackage, classLoader);
	}
	
	public IntegrationAdapterCacheManager getIntegrationAdapterCacheManager() {
		return integrationAdapterCacheManager;
	}

	@Override
	public void read(ApplicationConnectionManager appConnectionManager, IntegrationObject objectMetaData, EntityList entityList, String queryParams)
			throws IntegrationAdapterException {
		// The object's application id doubles as the group name used to find the cached
		// application.
		String groupName = objectMetaData.getApplicationId();
		// Read sends an empty entity map, so only the query parameters reach the request.
		HashMap<String, Object> entityMap = new HashMap<String, Object>();
		try {
			Result result = prepareDcrAndExecuteService(appConnectionManager, objectMetaData, entityMap, groupName, queryParams, "get");
			// A non-empty errmsg parameter in the result counts as failure even though no
			// exception was thrown, and its text goes into the exception message.
			if (errorExists(result)) {
				throw new IntegrationAdapterException("Read operation failed on  " + objectMetaData.getObjectId() + ". Error Message " + result.findParam("errmsg").getValue());
			} else {
				resultToEntityList(result, entityList, objectMetaData);
			}
		} catch (ProcessorException | ConnectorInitializationException | ConnectorException e) {
			LOGGER.error(e, e);
			// Checked middleware exceptions are logged and rethrown as the facade's exception type
			// with the cause kept.
			throw new IntegrationAdapterException("Read operation failed on " + objectMetaData.getObjectId(), e);
		}
	}
	
	@Override
	public void create(ApplicationConnectionManager appConnectionManager, IntegrationObject objectMetaData, Entity entity)
			throws IntegrationAdapterException {
		// Create, update and delete differ only in the operation name, which selects the service
		// from the object's operation mapping and, for delete, skips writing the result back.
		performOperation(appConnectionManager, objectMetaData, entity, "create");
	}

	@Override
	public void update(ApplicationConnectionManager appConnectionManager, IntegrationObject objectMetaData, Entity entity)
			throws IntegrationAdapterException {
		performOperation(appConnectionManager, objectMetaData, entity, "update");
	}

	@Override
	public void delete(ApplicationConnectionManager appConnectionManager, IntegrationObject objectMetaData, Entity entity)
			throws IntegrationAdapterException {
		performOperation(appConnectionManager, objectMetaData, entity, "delete");
	}
	
	@Override
	public void getAllServices(List<IntegrationObjectGroup> metadataList) throws IntegrationAdapterException {
		for (ApplicationMetadata applicationMetadata : integrationAdapterCacheManager.getApplicationMetadataList()) {
			// Each cached application becomes one group named by its app id; groups are appended
			// to the caller's list, which is not cleared first.
			metadataList.add(new IntegrationObjectGroup(applicationMetadata.getApplicationVersion().getAppId()));
		}
	}

	@Override
	public void getAllObjectsFromService(List<IntegrationObject> objectMetadataList, IntegrationObjectGroup integrationObjectGroup)
			throws IntegrationAdapterException {
		com.solvavo.middleware.registry.vo.Object object;
		ApplicationMetadata applicationMetadata = integrationAdapterCacheManager.getApplicationMetadata(integrationObjectGroup.getApplicationId()); 
		// An unknown application id adds nothing rather than failing.
		if (applicationMetadata != null) {
			Map<String, com.solvavo.middleware.registry.vo.Object> objectMap = applicationMetadata.getObjectMap();
			for(String objectId : objectMap.keySet()) {
				object = objectMap.get(objectId);
				// The object name fills the first three constructor arguments, the map key becomes
				// the object id, and the application id ties the object back to its group.
				objectMetadataList.add(new IntegrationObject(object.getName(), object.getName(), object.getName(), objectId, applicationMetadata.getApplicationVersion().getAppId() ));
			}
		}
	}

	@Override
	public void getObjectDetails(IntegrationObject objectMetadata, List<FieldMetadata> fieldMetadataList)
			throws IntegrationAdapterException {
		ApplicationMetadata applicationMetadata = integrationAdapterCacheManager.getApplicationMetadata(objectMetadata.getApplicationId());
		FieldMetadata fieldMetaData;
		List<String> keyFieldList = new ArrayList<>();
		com.solvavo.middleware.registry.vo.Object currentObject = applicationMetadata.getObjectMap().get(objectMetadata.getObjectId());
		Fields fields = currentObject.getFields();
		List<Field> fieldList =  fields.getField();
		// Key field names are gathered first so that each field can be flagged primary by name
		// match; a field not named in the key stays non-primary.
		for (Keyfield keyField : currentObject.getKey().getKeyField()) {
			keyFieldList.add(keyField.getName());
		}
		for (Field field : fieldList) {
			fieldMetaData = setFieldMetaDataValues(field);
			if(keyFieldList.contains(field.getName())) {
				fieldMetaData.setPrimary(true);
			}
			fieldMetadataList.add(fieldMetaData);
		}
	}

	@Override
	public void close() {
		// Only drops the static reference, and because the field is shared, every instance
		// afterwards sees it as null.
		if(integrationAdapterCacheManager != null) {
			integrationAdapterCacheManager = null;
		}
	}
	
	private static Result prepareDcrAndExecuteService(ApplicationConnectionManager appConnectionManager, IntegrationObject objectMetaData, HashMap<String, Object> entityMap,
			String groupName, String queryParams, String operation) throws ProcessorException,	ConnectorInitializationException, ConnectorException {
		// Chain of lookups: the cached wrapper by group, then the service id the metadata maps to
		// this object and operation (read uses the key get), then the service itself.
		ApplicationWrapperObject applicationWrapperObject = integrationAdapterCacheManager.getApplicationWrapperObject(groupName);
		Application application = applicationWrapperObject.getApplication();
		ApplicationMetadata applicationMetaData = applicationWrapperObject.getAppMetaData();
		String serviceId = applicationMetaData.getOperatonMapingByObjectId(objectMetaData.getObjectId()).get(operation);
		Service service = ServiceConnectorUtil.getService(serviceId, objectMetaData.getObjectId(), application, applicationMetaData);
		DataControllerRequest dcRequest = prepareDataControllerRequest(entityMap, queryParams);
		// The cache manager is passed on so the connector resolves applications from the same
		// cache.
		return ServiceExecutor.executService(service, dcRequest, groupName, integrationAdapterCacheManager);
	}
	
	private static DataControllerRequest prepareDataControllerRequest(HashMap<String, Object> entityMap, String queryParams) {
		DataControllerRequest dcRequest = DataControllerRequestFactory.newInstance(entityMap); 
		//set query parameters
		if(!StringUtils.isEmpty(queryParams)) {
			String[] queryParamsArray = queryParams.split("&");
			for(String queryParam:queryParamsArray) {
				if(queryParam.contains("=")) {
					String[] queryParamaters = queryParam.split("=", -1);
					dcRequest.addRequestParam_(queryParamaters[0].trim(), queryParamaters[1].trim());
				}
			}
		}
		return dcRequest;
	}
	
	private static void entityToMapConversion(Entity entity, HashMap<String, Object> entityMap) {
		// Copies each named field value as is; the filled map is later handed to the request
		// factory.
		for(String fieldName: entity.getFieldNames()) {
			entityMap.put(fieldName, entity.getFieldValue(fieldName));	
		}
	}
	
	private static boolean errorExists(Result result) {
		// A missing or empty errmsg means success.
		return (result.findParam("errmsg") != null && StringUtils.isNotEmpty(result.findParam("errmsg").getValue()));
	}
	
	private static void resultToEntityList(Result result, EntityList entityList, IntegrationObject objectMetaData) {
		// Only the dataset whose id equals the object id is read; any other top-level datasets in
		// the result are ignored.
		List<Record> recordList =  result.getDatasetsMap().get(objectMetaData.getObjectId()).getRecords();
		for(Record record: recordList) {
			entityList.addEntity(recordToEnity(record, objectMetaData, null));
		}
	}
	
	/**
	 * With a null entity, a new one is created from the record id. With an existing entity, as
	 * after create or update, its values are overwritten in place. Params set fields by name, with
	 * a later duplicate winning. Each nested dataset becomes a related entity list under the
	 * dataset id, built by recursing on its records with fresh entities.
	 */
	private static Entity recordToEnity(Record record, IntegrationObject objectMetaData, Entity entity) {
		Entity convertedEntity = entity;
		if(convertedEntity == null) {
			convertedEntity = new IntegrationObjectEntity(record.getId());
		}
		List<Param> paramList =  record.getParams();
		for(Param param: paramList) {
			convertedEntity.setFieldValue(param.getName(), param.getValue());
		}
		List<Dataset> dataSets = record.getDatasets();
		for (Dataset dataSet : dataSets) {
			EntityList relatedEntityList = new EntityList();
			List<Record> recordList =  dataSet.getRecords();
			Entity relatedEntity;
			for(Record downRecord: recordList) {
				relatedEntity = recordToEnity(downRecord, objectMetaData, null);
				relatedEntityList.addEntity(relatedEntity);
			}
			convertedEntity.setRelatedEntities(dataSet.getId(), relatedEntityList);
		}
		return convertedEntity;
	}
	
	private static void performOperation(ApplicationConnectionManager appConnectionManager, IntegrationObject objectMetaData, Entity entity, String operation) throws IntegrationAdapterException {
		String groupName = objectMetaData.getApplicationId();
		HashMap<String, Object> entityMap = new HashMap<String, Object>();
		entityToMapConversion(entity, entityMap);
		try {
			// An empty query string adds no request parameters.
			Result result = prepareDcrAndExecuteService(appConnectionManager, objectMetaData, entityMap, groupName, "", operation);
			// A null result arises when no service was found, and delete ignores its result.
			// Otherwise only the first record of the object's dataset is merged back into the
			// caller's entity.
			if(result != null && !"delete".equalsIgnoreCase(operation)) {
				Record record = result.getDatasetsMap().get(objectMetaData.getObjectId()).getRecords().get(0);
				recordToEnity(record, objectMetaData, entity);
			}
		} catch (ProcessorException | ConnectorInitializationException | ConnectorException e) {
			LOGGER.error(e, e);
			throw new IntegrationAdapterException(operation + " operation failed on " + objectMetaData.getObjectId(), e);
		}
	}
	
	private static FieldMetadata setFieldMetaDataValues(Field field) {
		FieldMetadata fieldMetaData = new FieldMetadata();
		// All five flags default to false and change only when a field param with exactly that
		// name appears; other names are ignored.
		boolean isCreatable= false, isCustomizable = false, isNullable = false, isUpdatable = false , isAutoGenerated = false;
		fieldMetaData.setName(field.getName());
		fieldMetaData.setDisplayName(field.getDisplayName());
		List<Fieldparam> fieldParams = field.getFieldParam();
		for (int index = 0; index < fieldParams.size(); index++) {
			switch (fieldParams.get(index).getName()) {
				case "customizable":
					// new Boolean(String) is true only for the text true in any letter case, so
					// values such as yes or 1 read as false; if a name repeats, the last value
					// wins.
					isCustomizable = new Boolean(fieldParams.get(index).getValue());
					break;
				case "updateable":
					isUpdatable = new Boolean(fieldParams.get(index).getValue());
					break;
				case "nullable":
					isNullable = new Boolean(fieldParams.get(index).getValue());
					break;
				case "creatable":
					isCreatable = new Boolean(fieldParams.get(index).getValue());
					break;
				case "autoGenerated":
					isAutoGenerated = new Boolean(fieldParams.get(index).getValue());
					break;
			}
		}
		fieldMetaData.setCreatable(isCreatable);
		fieldMetaData.setNullable(isNullable);
		fieldMetaData.setUpdatable(isUpdatable);
		fieldMetaData.setCustomizable(isCustomizable);
		fieldMetaData.setAutoGenerated(isAutoGenerated);
		return fieldMetaData;
	}
}

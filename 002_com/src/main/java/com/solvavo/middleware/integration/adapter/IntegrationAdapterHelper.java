/*
 * Translates integration-adapter facade calls into runs of registry-defined services and converts
 * what comes back. For read, create, update, delete, binary and direct service invocation, the
 * code builds a DataControllerRequest from entity fields or input maps, OData-style query
 * parameters derived from Criteria, batch paging parameters and the session tokens as headers. It
 * then hands that request to ServiceExecutor under a service id found through the object's
 * operation mapping. Results are read back from the request's "results" attribute or the
 * response's binary attribute and turned into entities, plain maps or BinaryData. The metadata
 * methods walk the application metadata held by the cache manager to describe objects, fields,
 * relations and service parameters, so that cache manager is state shared by both the metadata and
 * execution paths.
 */
package com.solvavo.middleware.integration.adapter;

import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.util.criteria.CriteriaToStringUtil;
import com.wellato.integration.adapter.IntegrationAdapterFacade;
import com.wellato.integration.connection.ApplicationConnectionManager;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.wellato.integration.metadata.model.FieldMetadata;
import com.wellato.integration.metadata.model.IntegrationObject;
import com.wellato.integration.metadata.model.IntegrationObjectEntity;
import com.wellato.integration.metadata.model.IntegrationObjectGroup;
import com.wellato.integration.metadata.model.IntegrationService;
import com.wellato.integration.metadata.model.RelatedFields;
import com.wellato.integration.metadata.model.RelationshipMetadata;
import com.wellato.integration.params.ArrayMetadata;
import com.wellato.integration.params.CustomMetadata;
import com.wellato.integration.params.ObjectMetadata;
import com.wellato.integration.params.PrimitiveMetaData;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Field;
import com.solvavo.middleware.registry.vo.Fieldparam;
import com.solvavo.middleware.registry.vo.Fields;
import com.solvavo.middleware.registry.vo.Keyfield;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Relation;
import com.solvavo.middleware.registry.vo.Relationfield;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.registry.vo.ServiceOutput;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Keeps no per-call state: every facade call builds a fresh request, so the cache manager field is
 * the only thing shared between calls.
 */
public class IntegrationAdapterHelper implements IntegrationAdapterFacade {

	/**
	 * Source of every application-metadata lookup, and also passed to ServiceExecutor on each
	 * execution. It stays null after the no-arg constructor and becomes null again after close,
	 * and any method that reaches it then fails with a NullPointerException.
	 */
	private IntegrationAdapterCacheManager integrationAdapterCacheManager;

	/**
	 * Builds the cache manager from the zip stream and placeholder map first, so if that
	 * construction throws, ServiceExecutor.init is never reached.
	 */
	public IntegrationAdapterHelper(InputStream zipName, Map<String, Object> placeHolders) throws ControllerInitializationException, DataAdapterException {
		integrationAdapterCacheManager = new IntegrationAdapterCacheManager(zipName, placeHolders);
		ServiceExecutor.init();
	}

    /** 
     * Default Constructor 
     */
    public IntegrationAdapterHelper() {
    }

	public IntegrationAdapterCacheManager getIntegrationAdapterCacheManager() {
		return integrationAdapterCacheManager;
	}

	/**
	 * Runs the service mapped to the "get" verb with an empty entity map and the criteria rendered
	 * as query parameters. Matching records are appended to the caller's entityList; a null result
	 * leaves the list untouched.
	 */
	public void read(ApplicationConnectionManager appConnectionManager, IntegrationObject integrationObject, EntityList entityList, Criteria criteria, Context context) throws IntegrationAdapterException {
		String groupName = integrationObject.getApplicationId();
		Map<String, Object> entityMap = new HashMap<String, Object>();
		String oDataString = getODataString(criteria);
		// The application id doubles as the group name that ServiceExecutor uses to pick the
		// application.
		Result result = prepareDcrAndExecuteService(integrationObject, entityMap, groupName, oDataString, "get", context);
		if (result != null) {
			// Any non-empty "errmsg" parameter turns the read into an exception before any record
			// is converted, so a partial list is never filled.
			if (errorExists(result)) {
				throw new IntegrationAdapterException("Read operation failed on " + " " + integrationObject.getObjectId() + ". Error Message " + result.getParamValueByName("errmsg"), null);
			}
			resultToEntityList(result, entityList, integrationObject);
		}
	}

	/**
	 * The create, update and delete methods all delegate with a verb string that must match a key
	 * in the object's operation mapping, or the service-id lookup finds no entry.
	 */
	public void create(ApplicationConnectionManager appConnectionManager, IntegrationObject integrationObject, Entity entity, Context context) throws IntegrationAdapterException {
		performOperation(integrationObject, entity, "create", context);
	}

	public void update(ApplicationConnectionManager appConnectionManager, IntegrationObject integrationObject, Entity entity, Context context) throws IntegrationAdapterException {
		performOperation(integrationObject, entity, "update", context);
	}

	public void delete(ApplicationConnectionManager appConnectionManager, IntegrationObject integrationObject, Entity entity, Context context) throws IntegrationAdapterException {
		performOperation(integrationObject, entity, "delete", context);
	}

	/**
	 * Appends one group per loaded application, keyed by its app id, to the caller's list without
	 * clearing what is already there.
	 */
	public void getAllServices(List<IntegrationObjectGroup> metadataList) throws IntegrationAdapterException {
		List<ApplicationMetadata> applicationMetadataList = integrationAdapterCacheManager.getApplicationMetadataList();
		for (ApplicationMetadata applicationMetadata : applicationMetadataList) {
			metadataList.add(new IntegrationObjectGroup(applicationMetadata.getApplicationVersion().getAppId()));
		}
	}

	/**
	 * Adds nothing when the application id is unknown. Otherwise each object name is passed for
	 * the first three IntegrationObject arguments, with the definition's id and the app id after
	 * them.
	 */
	public void getAllObjectsFromService(List<IntegrationObject> objectMetadataList, IntegrationObjectGroup integrationObjectGroup) throws IntegrationAdapterException {
		ApplicationMetadata applicationMetadata = getAppMetadata(integrationObjectGroup.getApplicationId());
		if (applicationMetadata != null) {
			for (String objectName : applicationMetadata.getObjectNames()) {
				com.solvavo.middleware.registry.vo.Object object = applicationMetadata.getObjectMetadata(objectName).getServiceDefObject();
				objectMetadataList.add(new IntegrationObject(objectName, objectName, objectName, object.getId(), applicationMetadata.getApplicationVersion().getAppId()));
			}
		}
	}

	/**
	 * Builds one RelationshipMetadata per relation of the object, copying the cascade flag, the
	 * source/target field pairs, the resolved target object and the relation type mapped through
	 * RelationType.getByConsoleType.
	 */
	public void fillRelationsForObjects(com.solvavo.middleware.registry.vo.Object object, List<RelationshipMetadata> relationshipMetadataList, ApplicationMetadata applicationMetadata) {
		List<Relation> relationsList = object.getRelations().getRelation();
		for (Relation relation : relationsList) {
			RelationshipMetadata relationshipMetadata = new RelationshipMetadata();
			relationshipMetadata.setName(relation.getName());
			relationshipMetadata.setCascadeDelete(relation.isCascade());
			relationshipMetadata.setRelatedFieldMetadata(setRelatedFields(relation));
			relationshipMetadata.setTargetEntity(setTargetentity(relation, applicationMetadata));
			relationshipMetadata.setRelationType(RelationType.getByConsoleType(relation.getType()));
			relationshipMetadataList.add(relationshipMetadata);
		}
	}

	/**
	 * Resolves the target object's id by looking up the relation's target name in the same
	 * application, then reuses that name for the three name-like constructor arguments.
	 */
	private IntegrationObject setTargetentity(Relation relation, ApplicationMetadata appMeta) {
		String targetObjectID = appMeta.getObjectMetadata(relation.getTargetObject()).getId();
		String objectDetails = relation.getTargetObject();
		return new IntegrationObject(objectDetails, objectDetails, objectDetails, targetObjectID, appMeta.getApplicationVersion().getAppId());
	}

	/**
	 * Produces one source/target pair per relation field in definition order. Only the field names
	 * are carried into the FieldMetadata objects, not types or flags.
	 */
	public List<RelatedFields> setRelatedFields(Relation relation) {
		List<RelatedFields> relatedFieldsList = new ArrayList<>();
		List<Relationfield> reationFieldList = relation.getRelationFields().getRelationField();
		for (Relationfield relationfield : reationFieldList) {
			RelatedFields relatedFields = new RelatedFields();
			relatedFields.setSourceField(new FieldMetadata(relationfield.getSourceField()));
			relatedFields.setTargetField(new FieldMetadata(relationfield.getTargetField()));
			relatedFieldsList.add(relatedFields);
		}
		return relatedFieldsList;
	}

	/**
	 * Key field names are gathered before the field loop so each field can be flagged primary as
	 * it is converted. With a composite key such as [orderId, lineNo], both fields get
	 * setPrimary(true).
	 */
	public void fillFieldsForObject(com.solvavo.middleware.registry.vo.Object currentObject, List<FieldMetadata> fieldMetadataList) {
		Fields fields = currentObject.getFields();
		List<Field> fieldList = fields.getField();
		List<String> keyFieldList = new ArrayList<String>();
		for (Keyfield keyField : currentObject.getKey().getKeyField()) {
			keyFieldList.add(keyField.getName());
		}
		for (Field field : fieldList) {
			FieldMetadata fieldMetaData = setFieldMetaDataValues(field);
			if (keyFieldList.contains(field.getName()))
				fieldMetaData.setPrimary(true);
			fieldMetadataList.add(fieldMetaData);
		}
	}

	/**
	 * Looks the object up by its object id, fills fields and then relations into the caller's
	 * lists, and finally writes the supported verbs back onto the passed IntegrationObject, so the
	 * caller's argument is mutated.
	 */
	public void getObjectDetails(IntegrationObject objectMetadata, List<FieldMetadata> fieldMetadataList, List<RelationshipMetadata> relationshipMetadata) throws IntegrationAdapterException {
		ApplicationMetadata applicationMetadata = getAppMetadata(objectMetadata.getApplicationId());
		com.solvavo.middleware.registry.vo.Object currentObject = applicationMetadata.getObjectMetadata(objectMetadata.getObjectId()).getServiceDefObject();
		fillFieldsForObject(currentObject, fieldMetadataList);
		fillRelationsForObjects(currentObject, relationshipMetadata, applicationMetadata);
		populateSupportedVerbs(applicationMetadata, objectMetadata);
	}

	/**
	 * Supported verbs are exactly the operation-mapping keys. For example, a mapping holding only
	 * "get" and "create" advertises those two, and the same keys are what getServiceId later
	 * indexes by verb.
	 */
	private void populateSupportedVerbs(ApplicationMetadata applicationMetadata, IntegrationObject objectMetadata) {
		Map<String, Operationmapping> operationsMap = applicationMetadata.getOperatonMapingByObjectId(objectMetadata.getObjectId());
		objectMetadata.setSupportedVerbs(operationsMap.keySet());
	}

	/**
	 * Each service id is reused as its name, description, id and display name, because no separate
	 * labels are read from the metadata.
	 */
	public void getAllServicesFromApplication(List<IntegrationService> metadataList, IntegrationObjectGroup integrationObjectGroup) throws IntegrationAdapterException {
		ApplicationMetadata applicationMetadata = getAppMetadata(integrationObjectGroup.getApplicationId());
		for (String serviceId : applicationMetadata.getServiceNames()) {
			IntegrationService integrationService = new IntegrationService();
			integrationService.setApplicationId(applicationMetadata.getApplicationVersion().getAppId());
			integrationService.setServiceName(serviceId);
			integrationService.setDescription(serviceId);
			integrationService.setServiceId(serviceId);
			integrationService.setDisplayName(serviceId);
			metadataList.add(integrationService);
		}

	}

	/**
	 * Describes the service's declared input and output by appending primitive, array and object
	 * descriptors to the service's input-type and output-type lists. Dynamic connection properties
	 * are filtered out of the parameters.
	 */
	public void getServiceDetails(ApplicationConnectionManager appConnectionManager, IntegrationService integrationService) throws IntegrationAdapterException {
		ApplicationMetadata applicationMetadata = getAppMetadata(integrationService.getApplicationId());
		Service service = applicationMetadata.getServiceMetadata(integrationService.getServiceId()).getService();
		ServiceInput serviceInput = service.getServiceInput();
		addParamDatasetAndRecords(integrationService.getInputTypes(), serviceInput.getParams(), serviceInput.getDatasets(), serviceInput.getRecords(), appConnectionManager);
		ServiceOutput serviceOutput = service.getServiceOutput();
		addParamDatasetAndRecords(integrationService.getOutputTypes(), serviceOutput.getParams(), serviceOutput.getDatasets(), serviceOutput.getRecords(), appConnectionManager);
	}

	/**
	 * Unlike the CRUD path, this request gets no OData parameters and no batch context, and the
	 * session tokens are passed as headers directly rather than copied into a new map.
	 */
	public void invokeService(IntegrationService integrationService, Map<String, Object> inputMap, ApplicationConnectionManager appConnectionManager, Context context, Map<String, Object> result) throws IntegrationAdapterException {
		String applicationId = integrationService.getApplicationId();
		String serviceId = integrationService.getServiceId();
		// Dynamic connection properties are merged into the caller's own inputMap, overwriting any
		// input of the same name. This is also why addParamDatasetAndRecords hides those
		// parameters from the advertised inputs.
		if (appConnectionManager.getDynamicConnectionProperties() != null) {
			inputMap.putAll(appConnectionManager.getDynamicConnectionProperties());
		}
		DataControllerRequest dcRequest = new DataControllerRequestImpl(inputMap, context.getAllSessionTokens());
		addMetricsBeanAndParentTimerNameToDcr(context, dcRequest);
		DataControllerResponse dcResponse = ServiceExecutor.executeService(serviceId, dcRequest, applicationId, integrationAdapterCacheManager, context);
		// Services whose output definition is marked pass-through return their body as BinaryData
		// under "binaryKey"; all others are flattened from the "results" attribute into plain maps
		// and lists.
		if (isResponsePassThrough(applicationId, serviceId)) {
			BinaryData binaryData = prepareBinaryDataFromResponse(dcRequest, dcResponse);
			result.put("binaryKey", binaryData);
		} else {
			result.putAll(convertResultToMap((Result) dcRequest.getAttribute("results")));
		}

	}

	/**
	 * Runs the service mapped to "getBinary". The caller's inputParams become the request's entity
	 * map, and the criteria becomes query parameters exactly as in read.
	 */
	@Override
	public BinaryData readBinary(ApplicationConnectionManager appManager, IntegrationObject integrationObject, Map<String, Object> inputParams, Context context, BigInteger startPostion, BigInteger endPosition, Criteria criteria) throws IntegrationAdapterException {
		String groupName = integrationObject.getApplicationId();
		String oDataString = getODataString(criteria);
		return prepareDcrAndExecuteBinaryDownloadService(integrationObject, inputParams, groupName, oDataString, "getBinary", context);
	}

	/**
	 * Binary create, update and delete share performBinaryOperation and differ only in the verb
	 * and the payload, with delete passing null.
	 */
	@Override
	public void createBinary(ApplicationConnectionManager appManager, IntegrationObject integrationObject, Map<String, Object> inputParams, Context context, BinaryData binaryData) throws IntegrationAdapterException {
		performBinaryOperation(integrationObject, inputParams, context, binaryData, "createBinary");
	}

	@Override
	public void updateBinary(ApplicationConnectionManager appManager, IntegrationObject integrationObject, Map<String, Object> inputParams, Context context, BinaryData binaryData) throws IntegrationAdapterException {
		performBinaryOperation(integrationObject, inputParams, context, binaryData, "updateBinary");
	}

	@Override
	public void deleteBinary(ApplicationConnectionManager appManager, IntegrationObject integrationObject, Map<String, Object> inputParams, Context context) throws IntegrationAdapterException {
		performBinaryOperation(integrationObject, inputParams, context, null, "deleteBinary");
	}

	/**
	 * Dropping the cache manager reference makes every later metadata lookup or execution on this
	 * instance fail, so close must be the last call made.
	 */
	@Override
	public void close() {
		if (integrationAdapterCacheManager != null) {
			integrationAdapterCacheManager = null;
		}
	}

	/**
	 * The DataControllerResponse from execution is discarded here. The caller receives whatever
	 * ServiceExecutor left in the request's "results" attribute, which may be null.
	 */
	private Result prepareDcrAndExecuteService(IntegrationObject integrationObject, Map<String, Object> entityMap, String groupName, String oDataString, String operation, Context context) throws IntegrationAdapterException {
		DataControllerRequest dcRequest = prepareDataControllerRequest(entityMap, oDataString, context);
		getResult(integrationObject, groupName, operation, context, dcRequest);
		return (Result) dcRequest.getAttribute("results");
	}

	private BinaryData prepareDcrAndExecuteBinaryDownloadService(IntegrationObject integrationObject, Map<String, Object> entityMap, String groupName, String oDataString, String operationName, Context context) throws IntegrationAdapterException {
		DataControllerRequest dcRequest = prepareDataControllerRequest(entityMap, oDataString, context);
		DataControllerResponse response = getResult(integrationObject, groupName, operationName, context, dcRequest);
		return prepareBinaryDataFromResponse(dcRequest, response);

	}

	/**
	 * A missing "opstatus" counts as 0. A non-numeric value throws NumberFormatException from
	 * Integer.parseInt.
	 */
	private BinaryData prepareBinaryDataFromResponse(DataControllerRequest dcRequest, DataControllerResponse response) throws IntegrationAdapterException {
		BinaryData bData = null;
		Result result = (Result) dcRequest.getAttribute("results");
		int opstatus = 0;
		if (ServiceExecutor.isParamPresentInResult(result, "opstatus")) {
			opstatus = Integer.parseInt(result.getParamValueByName("opstatus"));
		}
		Object binaryResponse = response.getAttribute("chunkedresults_json");
		// On a non-zero opstatus the response attribute is stringified into a stream, so the
		// caller receives the error body as the binary content instead of an exception.
		if (opstatus != 0) {
			bData = new BinaryData(IOUtils.toInputStream(String.valueOf(binaryResponse)));
		} else {
			// On success, a raw InputStream is wrapped directly and a BufferedHttpEntity is
			// unwrapped through getContent. A null attribute fails on getClass, and any other type
			// leaves bData null.
			if (InputStream.class.isAssignableFrom(binaryResponse.getClass()))
				bData = new BinaryData((InputStream) binaryResponse);
			else if (binaryResponse instanceof BufferedHttpEntity) {
				try {
					bData = new BinaryData(((BufferedHttpEntity) binaryResponse).getContent());
				} catch (IOException e) {
					throw DataAdapterExceptionHelper.getIntegrationAdapterException(e);
				}
			}
		}
		// The field name is applied before the file name, so when both attributes are present the
		// file name is the one that remains on the BinaryData.
		String fieldName = String.valueOf((Object) response.getAttribute(BinaryOperandAttributes.fieldName.name()));
		if (StringUtils.isNotBlank(fieldName))
			bData.setName(fieldName);

		String fileName = String.valueOf((Object) response.getAttribute(BinaryOperandAttributes.fileName.name()));

		if (StringUtils.isNotBlank(fileName))
			bData.setName(fileName);

		return bData;
	}

	/**
	 * Used by the binary write verbs; no "results" attribute is read afterwards, so the caller
	 * learns of failure only through exceptions thrown during execution.
	 */
	private void prepareDcrAndExecuteBinaryService(IntegrationObject integrationObject, Map<String, Object> entityMap, String groupName, String oDataString, String operationName, Context context, BinaryData binaryData)
	throws IntegrationAdapterException {
		DataControllerRequest dcRequest = prepareBinaryDataControllerRequest(entityMap, oDataString, context, binaryData);
		getResult(integrationObject, groupName, operationName, context, dcRequest);
	}

	/**
	 * Resolves the verb to a service id and executes it against the application named by
	 * groupName, sharing this instance's cache manager.
	 */
	private DataControllerResponse getResult(IntegrationObject integrationObject, String groupName, String operation, Context context, DataControllerRequest dcRequest) throws IntegrationAdapterException {
		String serviceId = getServiceId(integrationObject, operation);
		return ServiceExecutor.executeService(serviceId, dcRequest, groupName, integrationAdapterCacheManager, context);
	}

	/**
	 * Chains application metadata, then the operation map for the object id, then the entry for
	 * the verb. A verb absent from the map yields a null entry, and getServiceid then throws.
	 */
	private String getServiceId(IntegrationObject integrationObject, String operation) {
		ApplicationMetadata applicationMetadata = getAppMetadata(integrationObject.getApplicationId());
		return applicationMetadata.getOperatonMapingByObjectId(integrationObject.getObjectId()).get(operation).getServiceid();
	}

	/**
	 * Session tokens are copied into a fresh map used as headers. The query string is split on '&'
	 * and each piece on its first '=' only, then trimmed; pieces without '=' are dropped. For
	 * example, "$filter=a eq 1&$top=5" gives $filter="a eq 1" and $top="5", while "$filter=x=y"
	 * keeps "x=y" as the value.
	 */
	static DataControllerRequest prepareDataControllerRequest(Map<String, Object> entityMap, String oDataString, Context context) {
		HashMap<String, Object> headersMap = new HashMap<>();
		headersMap.putAll(context.getAllSessionTokens());
		DataControllerRequest dcRequest = new DataControllerRequestImpl(entityMap, headersMap);
		if (!StringUtils.isEmpty(oDataString)) {
			String[] queryParamsArray = oDataString.split("&");
			for (String queryParam : queryParamsArray) {
				if (queryParam.contains("=")) {
					String[] queryParamaters = queryParam.split("=", 2);
					dcRequest.addRequestParam_(queryParamaters[0].trim(), queryParamaters[1].trim());
				}
			}
		}
		// Batch parameters are added after the query parameters, and metrics last, so both are
		// applied regardless of what the criteria produced.
		addBatchContextToDcr(context, dcRequest);
		addMetricsBeanAndParentTimerNameToDcr(context, dcRequest);
		return dcRequest;
	}

	/**
	 * Propagates the metrics bean and its parent timer name from the original request stored in
	 * the context under "request". When there is no such request or bean, nothing is added.
	 */
	private static void addMetricsBeanAndParentTimerNameToDcr(Context context, DataControllerRequest dcRequest) {
		DataControllerRequest originalDcr = (DataControllerRequest) context.get("request");
		if (originalDcr != null && originalDcr.getAttribute("metricsBean") != null) {
			MetricsBean originalMetricsBean = (MetricsBean) originalDcr.getAttribute("metricsBean");
			dcRequest.setAttribute("metricsBean", originalMetricsBean);
			dcRequest.setAttribute(MonitoringProperties.PARENT_TIMER_NAME.getName(), originalMetricsBean.getParentTimerName());
		}
	}

	/**
	 * With no batch context nothing is added. A pagination context with pointer 40 and page size
	 * 20 yields $top=20 and $skip=40. Any other context is cast to BufferBatchContext and yields
	 * $batchsize and $batchid, and a type that is neither throws ClassCastException.
	 */
	private static void addBatchContextToDcr(Context context, DataControllerRequest dcRequest) {
		BatchContext contextType = context.getBatchContext();
		if (contextType == null) {
			return;
		}
		if (contextType instanceof PaginationBatchContext) {
			PaginationBatchContext batchContext = (PaginationBatchContext) contextType;
			long skip = batchContext.getBatchPointerLong();
			long top = batchContext.getPageSize();
			dcRequest.addRequestParam_("$top", String.valueOf(top));
			dcRequest.addRequestParam_("$skip", String.valueOf(skip));
		} else { // BufferBatchContext
			BufferBatchContext batchContext = (BufferBatchContext) contextType;
			String batchPointer = batchContext.getBatchPointer();
			long bufferSize = batchContext.getBufferSize();
			dcRequest.addRequestParam_("$batchsize", String.valueOf(bufferSize));
			dcRequest.addRequestParam_("$batchid", batchPointer);
		}
	}

	/**
	 * Builds on the ordinary request, so binary calls also carry query, batch and metrics
	 * parameters. "binaryKey" is set even when it is null, and the payload's stream is exposed as
	 * "passThruHttpEntity".
	 */
	private static DataControllerRequest prepareBinaryDataControllerRequest(Map<String, Object> entityMap, String oDataString, Context context, BinaryData binaryData) {
		DataControllerRequest dcRequest = prepareDataControllerRequest(entityMap, oDataString, context);
		dcRequest.setAttribute("binaryKey", binaryData);
		// delete operations carry no binary payload
		if (binaryData != null) {
			dcRequest.setAttribute(BinaryOperandAttributes.fieldName.name(), binaryData.getName());
			dcRequest.setAttribute(BinaryOperandAttributes.fileName.name(), binaryData);
			dcRequest.setAttribute("passThruHttpEntity", binaryData.getInputStream());
		}
		return dcRequest;
	}

	/**
	 * Copies every field of the entity by name, which makes the entity's field names the service
	 * input names.
	 */
	private static void entityToMapConversion(Entity entity, Map<String, Object> entityMap) {
		for (String fieldName : entity.getFieldNames()) {
			entityMap.put(fieldName, entity.getFieldValue(fieldName));
		}
	}

	/**
	 * Uses isNotEmpty rather than isNotBlank, so an "errmsg" consisting only of spaces still
	 * counts as a failure.
	 */
	private static boolean errorExists(Result result) {
		return StringUtils.isNotEmpty(result.getParamValueByName("errmsg"));
	}

	/**
	 * Only the dataset whose id equals the object id is read; other datasets and top-level
	 * parameters in the result are ignored.
	 */
	private static void resultToEntityList(Result result, EntityList entityList, IntegrationObject integrationObject) {
		for (Record record : result.getDatasetById(integrationObject.getObjectId()).getAllRecords()) {
			entityList.addEntity(recordToEnity(record, integrationObject, null));
		}

	}

	/**
	 * Either fills the given entity in place or, when it is null, creates one using the record id.
	 * Parameters become field values, and each nested dataset becomes a related-entity list keyed
	 * by the dataset id, built recursively with fresh entities. Child records outside datasets are
	 * not converted.
	 */
	private static Entity recordToEnity(Record record, IntegrationObject integrationObject, Entity entity) {
		Entity object = entity;
		if (object == null) {
			object = new IntegrationObjectEntity(record.getId());
		}
		for (Param param : record.getAllParams()) {
			object.setFieldValue(param.getName(), param.getValue());
		}
		for (Dataset dataSet : record.getAllDatasets()) {
			EntityList relatedEntityList = new EntityList();
			for (Record downRecord : dataSet.getAllRecords()) {
				Entity relatedEntity = recordToEnity(downRecord, integrationObject, null);
				relatedEntityList.addEntity(relatedEntity);
			}
			object.setRelatedEntities(dataSet.getId(), relatedEntityList);
		}
		return object;
	}

	/**
	 * Sends an empty query string, so no OData parameters are added. For every verb except delete,
	 * a non-null result's first record in the object's dataset is written back into the caller's
	 * entity, overwriting fields of the same name.
	 */
	private void performOperation(IntegrationObject integrationObject, Entity entity, String operation, Context context) throws IntegrationAdapterException {
		String groupName = integrationObject.getApplicationId();
		Map<String, Object> entityMap = new HashMap<String, Object>();
		entityToMapConversion(entity, entityMap);
		Result result = prepareDcrAndExecuteService(integrationObject, entityMap, groupName, "", operation, context);
		if (result != null && !"delete".equalsIgnoreCase(operation)) {
			Record record = result.getDatasetById(integrationObject.getObjectId()).getRecord(0);
			recordToEnity(record, integrationObject, entity);
		}
	}

	/**
	 * Uses the application id as the group and an empty query string, as performOperation does.
	 */
	private void performBinaryOperation(IntegrationObject integrationObject, Map<String, Object> inputParams, Context context, BinaryData binaryData, String operationName) throws IntegrationAdapterException {
		String groupName = integrationObject.getApplicationId();
		prepareDcrAndExecuteBinaryService(integrationObject, inputParams, groupName, "", operationName, context, binaryData);

	}

	/**
	 * Flags default to false and sizes to 0. Unrecognised parameter names are ignored, and a
	 * repeated name keeps its last value. Boolean.valueOf treats anything but a case-insensitive
	 * "true" as false, and new Long throws NumberFormatException on non-numeric text.
	 */
	private static FieldMetadata setFieldMetaDataValues(Field field) {

		FieldMetadata fieldMetaData = new FieldMetadata();
		fieldMetaData.setName(field.getName());
		fieldMetaData.setDisplayName(field.getDisplayName());
		List<Fieldparam> fieldParams = field.getFieldParam();
		long length = 0L, precision = 0L;
		boolean isCreatable = false, isCustomizable = false, isNullable = false, isUpdatable = false, isAutoGenerated = false;
		for (int index = 0; index < fieldParams.size(); index++) {
			switch (fieldParams.get(index).getName()) {
			case "creatable":
				isCreatable = Boolean.valueOf(fieldParams.get(index).getValue());
				break;
			case "nullable":
				isNullable = Boolean.valueOf(fieldParams.get(index).getValue());
				break;
			case "updateable":
				isUpdatable = Boolean.valueOf(fieldParams.get(index).getValue());
				break;
			case "customizable":
				isCustomizable = Boolean.valueOf(fieldParams.get(index).getValue());
				break;
			case "autoGenerated":
				isAutoGenerated = Boolean.valueOf(fieldParams.get(index).getValue());
				break;
			case "fieldlength":
				length = new Long(fieldParams.get(index).getValue());
				break;
			case "precision":
				precision = new Long(fieldParams.get(index).getValue());
				break;
			}

		}
		fieldMetaData.setCreatable(isCreatable);
		fieldMetaData.setNullable(isNullable);
		fieldMetaData.setUpdatable(isUpdatable);
		fieldMetaData.setCustomizable(isCustomizable);
		fieldMetaData.setAutoGenerated(isAutoGenerated);
		fieldMetaData.setLength(length);
		fieldMetaData.setPrecision(precision);
		// The datatype is upper-cased and must name a FieldType constant, or valueOf throws
		// IllegalArgumentException. "number" is the one alias, mapped to DOUBLE.
		if ("NUMBER".equals(field.getDatatype().toUpperCase())) {
			fieldMetaData.setFieldType(FieldType.valueOf("DOUBLE"));
		} else
			fieldMetaData.setFieldType(FieldType.valueOf(field.getDatatype().toUpperCase()));

		return fieldMetaData;
	}

	/**
	 * Parameters are stored with getObjectValue, records as nested maps and datasets as lists of
	 * maps. Because all three share one map and are inserted in that order, a dataset overwrites a
	 * record or parameter with the same id.
	 */
	private Map<String, Object> convertResultToMap(Result result) {
		Map<String, Object> resultMap = new HashMap<>();
		for (Param param : result.getAllParams()) {
			resultMap.put(param.getName(), param.getObjectValue());
		}
		for (Record record : result.getAllRecords()) {
			resultMap.put(record.getId(), convertRecordToMap(record));
		}
		for (Dataset dataset : result.getAllDatasets()) {
			resultMap.put(dataset.getId(), convertDatasetToList(dataset));

		}
		return resultMap;
	}

	/**
	 * Converts each record of the dataset in order, giving a list of maps.
	 */
	private Object convertDatasetToList(Dataset dataset) {
		List<Object> resultList = new ArrayList<>();
		for (Record record : dataset.getAllRecords()) {
			resultList.add(convertRecordToMap(record));
		}
		return resultList;
	}

	/**
	 * Unlike convertResultToMap, parameter values here come from getValue. Child records and
	 * datasets recurse through this method and convertDatasetToList to any depth.
	 */
	private Object convertRecordToMap(Record record) {
		Map<String, Object> resultMap = new HashMap<>();
		for (Param param : record.getAllParams()) {
			resultMap.put(param.getName(), param.getValue());
		}
		for (Record childRecord : record.getAllRecords()) {
			resultMap.put(childRecord.getId(), convertRecordToMap(childRecord));
		}
		for (Dataset dataset : record.getAllDatasets()) {
			resultMap.put(dataset.getId(), convertDatasetToList(dataset));
		}
		return resultMap;
	}

	/**
	 * Null or empty lists are skipped, and entries are appended as params, then datasets, then
	 * records. A parameter that the connection manager reports as a dynamic connection property is
	 * left out, because invokeService supplies it from the connection itself.
	 */
	public static void addParamDatasetAndRecords(List<Object> list, List<com.solvavo.middleware.registry.vo.Param> params, List<com.solvavo.middleware.registry.vo.Dataset> datasets, List<com.solvavo.middleware.registry.vo.Record> records,
			ApplicationConnectionManager appConnectionManager) {
		if (CollectionUtils.isNotEmpty(params)) {
			for (com.solvavo.middleware.registry.vo.Param param : params) {
				if (!appConnectionManager.isDynamicConnectionProperty(param.getName()))
					list.add(createPrimitveMetaDataFromParam(param));
			}
		}
		if (CollectionUtils.isNotEmpty(datasets)) {
			for (com.solvavo.middleware.registry.vo.Dataset dataset : datasets) {
				list.add(createArrayMetadataFromDataSet(dataset));
			}
		}
		if (CollectionUtils.isNotEmpty(records)) {
			for (com.solvavo.middleware.registry.vo.Record record : records) {
				list.add(createObjectMetadata(record));
			}
		}
	}

	/**
	 * A "collection" type in any letter case becomes an ArrayMetadata with no element descriptors;
	 * every other type becomes a primitive descriptor.
	 */
	private static CustomMetadata createPrimitveMetaDataFromParam(com.solvavo.middleware.registry.vo.Param param) {
		if ("COLLECTION".equals(param.getDataType().toUpperCase()))
			return new ArrayMetadata(param.getName());
		return new PrimitiveMetaData(param.getName(), convertDataTypeToFieldType(param.getDataType().toUpperCase()));
	}

	/**
	 * Expects an already upper-cased name. "NUMBER" maps to DOUBLE and everything else must be an
	 * exact FieldType constant name.
	 */
	private static FieldType convertDataTypeToFieldType(String dataType) {
		if ("NUMBER".equals(dataType))
			return FieldType.valueOf("DOUBLE");
		return FieldType.valueOf(dataType);
	}

	/**
	 * Mutually recursive with createObjectMetadata, mirroring the nesting of the definition. Inner
	 * elements are added as params, then records, then datasets, which differs from the top-level
	 * order in addParamDatasetAndRecords.
	 */
	private static ArrayMetadata createArrayMetadataFromDataSet(com.solvavo.middleware.registry.vo.Dataset dataset) {
		ArrayMetadata arrayMetadata = new ArrayMetadata(dataset.getId());
		List<com.solvavo.middleware.registry.vo.Param> params = dataset.getParams();
		List<com.solvavo.middleware.registry.vo.Record> records = dataset.getRecords();
		List<com.solvavo.middleware.registry.vo.Dataset> datasets = dataset.getDatasets();
		for (com.solvavo.middleware.registry.vo.Param innerparam : params) {
			arrayMetadata.addElements(createPrimitveMetaDataFromParam(innerparam));
		}
		for (com.solvavo.middleware.registry.vo.Record innerrecord : records) {
			arrayMetadata.addElements(createObjectMetadata(innerrecord));
		}
		for (com.solvavo.middleware.registry.vo.Dataset innerdataset : datasets) {
			arrayMetadata.addElements(createArrayMetadataFromDataSet(innerdataset));
		}
		return arrayMetadata;
	}

	/**
	 * Same recursion and ordering as createArrayMetadataFromDataSet, but the elements are
	 * collected into an ObjectMetadata named by the record id.
	 */
	private static ObjectMetadata createObjectMetadata(com.solvavo.middleware.registry.vo.Record record) {
		ObjectMetadata objectMetadata = new ObjectMetadata(record.getId());
		List<com.solvavo.middleware.registry.vo.Param> params = record.getParams();
		List<com.solvavo.middleware.registry.vo.Record> records = record.getRecords();
		List<com.solvavo.middleware.registry.vo.Dataset> datasets = record.getDatasets();
		for (com.solvavo.middleware.registry.vo.Param innerparam : params) {
			objectMetadata.addElements(createPrimitveMetaDataFromParam(innerparam));
		}
		for (com.solvavo.middleware.registry.vo.Record innerrecord : records) {
			objectMetadata.addElements(createObjectMetadata(innerrecord));
		}
		for (com.solvavo.middleware.registry.vo.Dataset innerdataset : datasets) {
			objectMetadata.addElements(createArrayMetadataFromDataSet(innerdataset));
		}
		return objectMetadata;
	}

	/**
	 * Reads the pass-through flag from the service's output definition, so the flag comes from
	 * metadata and not from the actual response.
	 */
	private boolean isResponsePassThrough(String applicationId, String serviceId) {
		return getAppMetadata(applicationId).getServiceMetadata(serviceId).getService().getServiceOutput().isPassthrough();
	}

	/**
	 * Every lookup passes the same fixed version string, so only that version of each application
	 * is reachable through this class.
	 */
	private ApplicationMetadata getAppMetadata(String appId) {
		return integrationAdapterCacheManager.getApplicationMetadata(appId, "1.0");
	}
	
	/**
	 * Renders the criteria with a null second argument, and rewraps any DataAdapterException as an
	 * IntegrationAdapterException so the facade methods expose a single exception type.
	 */
	private static String getODataString(Criteria criteria) throws IntegrationAdapterException{
	    try {
	        return CriteriaToStringUtil.criteriaToString(criteria, null);
        } catch (DataAdapterException e) {
            throw DataAdapterExceptionHelper.getIntegrationAdapterException(e);
        }
	}
	
}

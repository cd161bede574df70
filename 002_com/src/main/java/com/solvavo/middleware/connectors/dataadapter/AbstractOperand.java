/*
 * Base for data adapter operations, which convert between middleware Result, Dataset, Record and
 * Param objects and adapter Entity, EntityList, ServiceInput and BinaryField objects. execute runs
 * a fixed sequence: it stores the request data and the result, optionally checks the storage
 * limit, calls the subclass's preExecuteStep, loads adapter reconfiguration into the context,
 * starts the metrics timer on the handler that preExecuteStep created, records the service id in
 * the context and finally calls executeStep. Any exception from these steps is caught and passed
 * to the caller's asyncHandler.onError instead of being thrown. The protected helpers read the
 * stored dataAdapterData and write to the stored result, so they are meant to be used only after
 * execute has set both.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryContextParamType;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.ByteRange;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceInputList;
import com.wellato.adapter.service.runtime.ServiceInputObject;
import com.wellato.adapter.service.runtime.ServiceInputParam;
import com.solvavo.middleware.appservices.common.util.BinaryOperandUtils;
import com.solvavo.middleware.appservices.common.util.UploadFileContainer;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.service.TenantStorageDetailsService;
import com.solvavo.middleware.utilities.ByteRangeUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the abstract class for all DataAdapterOperation (DAO) which will perform the main task of matching
 * middleware types with adapter
 *
 *
 * @param <T>
 *            result type
 */
abstract class AbstractOperand<T> implements DataAdapterOperand {

	private static final Logger LOGGER = LogManager.getLogger(AbstractOperand.class);
	/**
	 * Configuration key; a non-blank value turns on the storage check even when not multi-tenant.
	 */
	private static final String SERVER_DB_STORAGE_LIMIT = "SERVER_DB_STORAGE_LIMIT";
	/**
	 * Set again by every execute call and read by all the helper methods.
	 */
	private DataAdapterData dataAdapterData;
	/**
	 * Replaced on each execute; it is volatile, so a thread that reads it later sees the latest
	 * assignment.
	 */
	private volatile Result result;
	/**
	 * Must be assigned by preExecuteStep, because execute calls startMWMetricsTimer on it directly
	 * after that step.
	 */
	protected DataAdapterAsyncHandler<T> dataAdapterAsyncHandler;

	/**
	 * Holds the value a subclass builds before executeStep, such as the BinaryField in
	 * BinaryOperand; it is volatile for the same visibility reason as result.
	 */
	protected volatile T preparedResult;

	public DataAdapterData getDataAdapterData() {
		return dataAdapterData;
	}

	public void setDataAdapterData(DataAdapterData dataAdapterData) {
		this.dataAdapterData = dataAdapterData;
	}

	public Result getResult() {
		return result;
	}

	@Override
	public void execute(DataAdapterData data, Result results, AsyncHandler<Result> asyncHandler) {

		LOGGER.debug("Executing {}", getOperandName());
		// Both fields are stored before any step runs, so the hooks and helpers called below see
		// this request's data.
		this.dataAdapterData = data;
		this.result = results;

		try {
			// Off by default; a subclass turns it on by overriding isStorageSizeCheckRequired.
			if (isStorageSizeCheckRequired()) {
				validateStorageSizeLimit();
			}

			LOGGER.debug("Preparing for execute step for {}", getOperandName());
			// preExecuteStep must come first, because it has to assign dataAdapterAsyncHandler,
			// which the timer call below uses.
			preExecuteStep(result, asyncHandler);
			// Runs before executeStep, so any reconfiguration values are already in the context
			// when the operation starts.
			addAdapterReconfigurationToContextIfNeeded();
			LOGGER.debug("Calling executeStep for {}", getOperandName());

			dataAdapterAsyncHandler.startMWMetricsTimer();
			// Stores the observer id for this request under current_serviceID in the shared
			// context.
			dataAdapterData.getContext().put("current_serviceID",
					MiddlewareUtils.getEventObserverID(data.getDataControllerRequest()));

			executeStep();

		} catch (DataAdapterException e) {
			LOGGER.error("Exception during execution of {}", getOperandName(), e);
			asyncHandler.onError(e, dataAdapterData.getContext());
		} catch (Exception e) {
			LOGGER.error("Exception during execution of {}", getOperandName(), e);
			DataAdapterException exception = DataAdapterExceptionHelper.getDataAdapterException(e.getMessage(),
					getOpstatusCode(), 500);
			asyncHandler.onError(exception, dataAdapterData.getContext());
		}
	}

	/**
	 * Asks the storage service whether the limit is exceeded for this request's data and aborts
	 * with an exception if so; execute then reports that exception through onError.
	 */
	protected void validateStorageSizeLimit() throws DataAdapterException {
		TenantStorageDetailsService tenantStorageDetailsService = new TenantStorageDetailsService();
		if (tenantStorageDetailsService.hasExceededStorageLimit(getDataAdapterData())) {
			LOGGER.error("Server Storage Limit exceeded.");
			throw new DataAdapterException("Server Storage Limit exceeded.");
		}
	}

	/**
	 * True in multi-tenant mode, or when SERVER_DB_STORAGE_LIMIT is set to a non-blank value.
	 */
	protected boolean isStorageSizeCheckDefined() {
		return TenantUtilities.isMultiTenant()
				|| StringUtils.isNotBlank(ConfigUtility.getProperty(SERVER_DB_STORAGE_LIMIT));
	}

	protected boolean isStorageSizeCheckRequired() {
		return false;
	}

	/**
	 * Converts an EntityList to Dataset
	 *
	 * @param entityList
	 *            the entity list
	 * @param name
	 *            the name
	 * @return the dataset
	 */
	protected Dataset convertEntityListToDataset(EntityList entityList, String name) {
		LOGGER.debug("Converting the EntityList to Dataset.");
		Dataset dataset = new Dataset();
		dataset.setId(name);
		// Records keep the list's order, and related entities inside each entity are converted
		// recursively through convertEntityToRecord.
		for (Entity entity : entityList.getEntities()) {
			dataset.addRecord(convertEntityToRecord(entity));
		}

		return dataset;
	}

	/**
	 * Converts an Entity to Record object
	 *
	 * @param entity
	 *            the entity
	 * @return the record
	 */
	protected Record convertEntityToRecord(Entity entity) {
		LOGGER.debug("Converting the Entity to Record.");

		Record rec = new Record();
		// The record id is the entity name, and each field becomes a Param through setParamValue.
		rec.setId(entity.getEntityName());
		for (String fieldName : entity.getFieldNames()) {
			rec.addParam(setParamValue(entity, fieldName));
		}

		Map<String, EntityList> relatedEntityMap = entity.getRelatedEntityMap();
		// Each related entity list becomes a nested dataset whose id is its map key, converted
		// recursively. For example, a related key orders holding two entities yields a dataset
		// orders with two records.
		if (null != relatedEntityMap && relatedEntityMap.size() > 0) {
			for (String relatedName : relatedEntityMap.keySet()) {
				rec.addDataset(convertEntityListToDataset(relatedEntityMap.get(relatedName), relatedName));
			}
		}
		return rec;
	}

	/**
	 * Fetches the attribute from Entity and sets to the Param
	 *
	 * @param entity
	 *            the entity
	 * @param fieldName
	 *            the field name
	 * @return the param
	 */
	protected Param setParamValue(Entity entity, String fieldName) {
		Param outputParam = new Param();
		outputParam.setName(fieldName);
		Object fieldValue = entity.getFieldValue(fieldName);
		// Service input metadata with the same name as the field decides the formatting; without
		// it the value is stored as it is.
		com.solvavo.middleware.registry.vo.Param inputParam = dataAdapterData.getServiceInputParams() != null
				? (com.solvavo.middleware.registry.vo.Param) dataAdapterData.getServiceInputParams().get(fieldName)
				: null;
		if (null != inputParam && null != fieldValue) {
			String formatValue = inputParam.getFormatvalue();
			// Only a date-typed parameter whose value really is a Date gets date formatting; every
			// other value takes the plain path.
			if ("date".equalsIgnoreCase(inputParam.getDataType()) && fieldValue instanceof Date) {
				try {
					if (StringUtils.isNotBlank(formatValue)) {
						// With a pattern such as yyyy-MM-dd, the date is written in that pattern
						// in the JVM's default time zone, and the pattern is recorded on the
						// param.
						SimpleDateFormat sdfr = new java.text.SimpleDateFormat(formatValue);
						outputParam.setFormatValue(formatValue);
						outputParam.setFormat("Date");
						outputParam.setValue(sdfr.format((Date) fieldValue));

					} else {
						// Without a pattern, the date is printed as an xsd:dateTime string in UTC.
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
						cal.setTime((Date) fieldValue);
						outputParam.setValue(DatatypeConverter.printDateTime(cal));
					}

				} catch (Exception ex) {
					LOGGER.error("Unable to format the value", ex);
					outputParam.setValue(fieldValue.toString());
				}
			} else {
				// Non-date values keep both their string form and the original object.
				outputParam.setValue(fieldValue.toString());
				outputParam.setObjectValue(fieldValue);
			}

		} else if (null != fieldValue) {
			outputParam.setValue(fieldValue.toString());
			outputParam.setObjectValue(fieldValue);
		} else {
			// A null value stays null in both the value and the object value.
			outputParam.setValue((String) fieldValue);
			outputParam.setObjectValue(fieldValue);
		}

		return outputParam;
	}

	/**
	 * Retrieves Entity derived from the provided Dataset or User provided Entity
	 *
	 * @return Entity
	 * @throws DataAdapterException
	 */
	protected Entity prepareEntity() throws DataAdapterException {
		// An entity already supplied on the request data is returned unchanged; the input map is
		// used only when none was supplied.
		Entity entity = dataAdapterData.getEntity();

		if (null == entity) {
			// Builds a new entity from the operation's metadata; if the adapter returns null, null
			// is returned.
			entity = dataAdapterData.getDataAdapter().createEntity((EntityMetadata) dataAdapterData.getMetadata());
			Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();
			if (entity != null && inputObjectMap != null) {
				Set<String> fieldKeySet = inputObjectMap.keySet();
				for (String fieldKey : fieldKeySet) {
					// The cacheid key is skipped in any letter case.
					if (!"cacheid".equalsIgnoreCase(fieldKey)) {
						Object fieldValue = inputObjectMap.get(fieldKey);
						// Dataset values become related entity lists keyed by the input name; all
						// other values are set as field values.
						if (fieldValue instanceof Dataset) {
							entity.setRelatedEntities(fieldKey,
									convertDatasettoEntityList((Dataset) inputObjectMap.get(fieldKey)));
						} else {
							entity.setFieldValue(fieldKey, fieldValue);
						}
					}
				}
			}

		}
		return entity;
	}

	/**
	 * Prepares the generic service input collection from the input map, or falls back to the service data.
	 *
	 * @return service input collection
	 */
	protected ServiceInput prepareGenericInputCollection() {
		ServiceInput serviceInput;
		Map<String, Object> inputObjectMap = (Map<String, Object>) getDataAdapterData().getInputMap();
		// A null or empty input map falls back to the service data, which must already be a
		// ServiceInput.
		if (!(getDataAdapterData().getInputMap() == null || getDataAdapterData().getInputMap().isEmpty())) {
			Set<String> fieldKeySet = inputObjectMap.keySet();
			serviceInput = new ServiceInputObject();
			// Here only the exact lowercase key cacheid is skipped, whereas prepareEntity ignores
			// case.
			fieldKeySet.stream().filter(fieldKey -> (!"cacheid".equals(fieldKey)))
					.forEach((fieldKey) -> {
						Object fieldValue = inputObjectMap.get(fieldKey);
						prepareInputCollectionRecursive(fieldKey, fieldValue, serviceInput);
					});

		} else {
			serviceInput = (ServiceInput) getDataAdapterData().getServiceData();
		}

		return serviceInput;
	}

	/**
	 * Walks Dataset, Record and Param values depth first and adds the matching ServiceInput nodes
	 * to the given parent. For example, a Dataset items holding a Record r1 with a Param qty
	 * becomes a ServiceInputList items that contains a ServiceInputObject r1 with a
	 * ServiceInputParam qty.
	 */
	void prepareInputCollectionRecursive(String fieldKey, Object fieldValue, ServiceInput serviceInput) {
		if (fieldValue instanceof Dataset) {
			Dataset dataSet = (Dataset) fieldValue;
			ServiceInputList serviceInputList = new ServiceInputList(dataSet.getId());
			for (Record record : dataSet.getAllRecords()) {
				// Each record in the dataset is added to the list; the dataset id is passed as the
				// key but is not used for records.
				prepareInputCollectionRecursive(dataSet.getId(), record, serviceInputList);
			}
			serviceInput.addParamRecordDataset(serviceInputList);
		} else if (fieldValue instanceof Record) {
			Record record = (Record) fieldValue;
			ServiceInputObject serviceInputObject = new ServiceInputObject(record.getId());
			// Params, then nested records, then nested datasets are added in that order under the
			// record's object.
			for (Param param : record.getAllParams()) {
				prepareInputCollectionRecursive(record.getId(), param, serviceInputObject);
			}
			for (Record innerRecord : record.getAllRecords()) {
				prepareInputCollectionRecursive(record.getId(), innerRecord, serviceInputObject);
			}
			for (Dataset innerDataSet : record.getAllDatasets()) {
				prepareInputCollectionRecursive(record.getId(), innerDataSet, serviceInputObject);
			}
			serviceInput.addParamRecordDataset(serviceInputObject);
		} else if (fieldValue instanceof Param) {
			Param param = (Param) fieldValue;
			// A Param keeps its own name and object value, and fieldKey is ignored.
			serviceInput.addParamRecordDataset(new ServiceInputParam(param.getName(), param.getObjectValue()));
		} else {
			// Any other value, including null, becomes a parameter named by fieldKey.
			serviceInput.addParamRecordDataset(new ServiceInputParam(fieldKey, fieldValue));
		}
	}

	/**
	 * Converts the Dataset to EntityList
	 *
	 * @param dataset
	 *            the dataset
	 * @return the entity list
	 * @throws DataAdapterException
	 */
	private EntityList convertDatasettoEntityList(Dataset dataset) throws DataAdapterException {

		// Each record becomes an entity, in order, through convertRecordToEntity.
		EntityList entityList = new EntityList();
		for (Record record : dataset.getAllRecords()) {
			entityList.addEntity(convertRecordToEntity(record));
		}

		return entityList;
	}

	/**
	 * Converts a Record to Entity object
	 *
	 * @param entityRecordValue
	 *            the entity value
	 * @return Entity
	 * @throws DataAdapterException
	 */
	protected Entity convertRecordToEntity(Record entityRecordValue) throws DataAdapterException {

		LOGGER.debug("Converting the Record to Entity");
		EntityMetadata entityMetadata = null;

		// Metadata is looked up by the record id in the related-entity metadata map; a record id
		// with no entry aborts the whole conversion.
		if (dataAdapterData.getRelatedEntityMetadataMap().containsKey(entityRecordValue.getId())) {
			entityMetadata = (EntityMetadata) dataAdapterData.getRelatedEntityMetadataMap()
					.get(entityRecordValue.getId());
		} else {
			throw DataAdapterExceptionHelper.getDataAdapterException(
					Opstatus.DATA_ADAPTER_METADATA_NOT_FOUND.getMessage(new Object[] { entityRecordValue.getId() }),
					Opstatus.DATA_ADAPTER_METADATA_NOT_FOUND.getCode());
		}

		Entity entity = dataAdapterData.getDataAdapter().createEntity(entityMetadata);

		for (Param param : entityRecordValue.getAllParams()) {
			// Fields take each Param's string value, not its object value.
			entity.setFieldValue(param.getName(), param.getValue());
		}
		for (Dataset dataset : entityRecordValue.getAllDatasets()) {
			// Nested datasets recurse into related entity lists keyed by the dataset id.
			entity.setRelatedEntities(dataset.getId(), convertDatasettoEntityList(dataset));
		}
		return entity;
	}

	/**
	 * Prepares the BinaryField from the input map and, for byte responses, the Range header
	 *
	 * @return BinaryField
	 * @throws DataAdapterException
	 */
	protected BinaryField prepareBinaryField() throws DataAdapterException {
		LOGGER.debug("Preparing binary field");
		Map<String, Object> inputObjectMap = (Map<String, Object>) dataAdapterData.getInputMap();
		BinaryField binaryField = new BinaryField();
		binaryField.setEntityMetadata((EntityMetadata) dataAdapterData.getMetadata());

		// A null input map yields a field with only its metadata set, plus any byte range taken
		// from the request.
		if (null != inputObjectMap) {
			for (Map.Entry<String, Object> param : inputObjectMap.entrySet()) {
				String paramName = param.getKey();
				Object fieldValue = inputObjectMap.get(paramName);
				// Null values are skipped entirely.
				if (null != fieldValue) {
					// The data key must match exactly, while fieldName and fileName match in any
					// letter case; all remaining keys become attributes.
					if (BinaryOperandAttributes.data.name().equals(paramName)) {
						// The uploaded value is turned into content by the adapter's binary
						// adapter, using the upload's content type.
						UploadFileContainer uploadContainer = BinaryOperandUtils.getUploadedFileDataField(fieldValue,
								dataAdapterData);
						createBinaryContent(binaryField, uploadContainer.getFieldValue(),
								uploadContainer.getContentType());
					} else if ("fieldName".equalsIgnoreCase(paramName)) {
						binaryField.setName((String) fieldValue);
					} else if ("fileName".equalsIgnoreCase(paramName)) {
						binaryField.getBinaryContext().put(BinaryContextParamType.FILENAME, fieldValue);
					} else {
						binaryField.setAttribute(paramName, fieldValue);
					}
				}
			}
		}

		String outputDataType = getBinaryResponseType();
		// Only a bytes response is streamed and can carry a byte range.
		if ("bytes".equalsIgnoreCase(outputDataType)) {
			binaryField.setRequestType(BinaryContent.BINARY_CONTENT_TYPE.STREAM);

			String rangeHeader = dataAdapterData.getDataControllerRequest().getHeader("Range");
			// Without a Range header, no byte range is set on the field.
			if (rangeHeader != null) {

				// A malformed header stops the operation with an exception instead of being
				// ignored.
				if (!ByteRangeUtil.isRangeValid(rangeHeader)) {
					LOGGER.error("Range is invalid ");
					throw new DataAdapterException("Unsupported Range header value");
				}
				LOGGER.debug("Range values sent by client:{}", rangeHeader);
				List<ByteRange> byteRange = ByteRangeUtil.getStartAndEndPosition(rangeHeader);
				binaryField.setByteRange(byteRange);
			}

		}

		return binaryField;
	}

	/**
	 * this will retrieve user defined operation specific type
	 *
	 * @return Operation specific type
	 */
	protected String getBinaryResponseType() {
		// The request parameter wins; the type value in the input map is used only when the
		// parameter is absent.
		return dataAdapterData.getDataControllerRequest().getParameter("type") == null
				? (String) dataAdapterData.getInputMap().get("type")
				: dataAdapterData.getDataControllerRequest().getParameter("type");

	}

	protected void createBinaryContent(BinaryField binaryField, Object fieldValue,
			BinaryContent.BINARY_CONTENT_TYPE contentType) throws DataAdapterException {
		LOGGER.debug("Creating binary content.");
		// The adapter's binary adapter builds the content object from the raw value and its
		// content type.
		BinaryContent binaryContent = getDataAdapterData().getDataAdapter().getBinaryAdapter()
				.createBinaryContent(fieldValue, contentType);
		binaryField.setContent(binaryContent);
	}

	/**
	 * Converts entity object to result dataset object
	 *
	 * @param result
	 *            result
	 * @param entity
	 *            entity
	 */
	protected void setDatasetToResult(Result result, Entity entity) {
		LOGGER.debug("Setting dataset to result.");
		EntityList entityList = new EntityList();
		entityList.addEntity(entity);
		// The single entity is wrapped in a list, so it comes out as a one-record dataset named
		// after the operation's metadata.
		result.addDataset(convertEntityListToDataset(entityList, dataAdapterData.getMetadata().getName()));
	}

	/**
	 * set the string value to the result object
	 *
	 * @param key
	 *            String
	 * @param value
	 *            String
	 */
	protected void setResultParamString(String key, String value) {
		// Writes to the result stored by execute, so this must not be called before execute.
		result.addStringParam(key, value);
	}

	/**
	 * set the int value to the result object
	 *
	 * @param key
	 *            String
	 * @param value
	 *            int
	 */
	protected void setResultParamInt(String key, int value) {
		// Like setResultParamString, this depends on execute having stored the result.
		result.addIntParam(key, value);
	}

	// execution related methods
	protected abstract void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException;

	/**
	 * Does the operation's actual work; execute calls it last, after all setup steps.
	 */
	protected abstract void executeStep() throws DataAdapterException;

	// result handling methods
	protected abstract void processResults(T dataAdapterResult) throws DataAdapterException;

	/**
	 * Used here only in log messages.
	 */
	protected abstract String getOperandName();

	/**
	 * Code put on the exception when execute wraps an exception that is not a
	 * DataAdapterException.
	 */
	protected abstract int getOpstatusCode();

	/**
	 * When the adapter supports runtime reconfiguration, reads its JSON from the service config
	 * parameter KONY_ADAPTER_RECONFIGURATION_INFO and loads it into the shared context, passing an
	 * empty map as the second argument.
	 */
	private void addAdapterReconfigurationToContextIfNeeded() throws DataAdapterException {
		if (getDataAdapterData().getDataAdapter().getRuntimeReconfigurationHandler()
				.supportsRuntimeReconfiguration()) {
			LOGGER.debug("Adding Reconfiguration to the adapter's context");
			String reconfigPropsJson = dataAdapterData.getServiceMetadata()
					.getServiceConfigParamByParamName("KONY_ADAPTER_RECONFIGURATION_INFO");
			getDataAdapterData().getDataAdapter().getRuntimeReconfigurationHandler().fromJSON(reconfigPropsJson)
					.loadIntoContext(getDataAdapterData().getContext(), Collections.emptyMap());
		}
	}

}

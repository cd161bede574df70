/*
 * Runs one data adapter operation and converts data between the middleware's Dataset, Record and
 * Param shapes and the adapter's EntityList, Entity and ServiceInput shapes. execute stores the
 * request data and result, then in order runs an optional tenant storage check, the subclass's
 * preExecuteStep, the adapter's runtime reconfiguration, the metrics timer start and finally
 * executeStep. Any exception is logged and passed to the AsyncHandler's onError along with the
 * request context, not thrown to the caller. The conversion and binary helpers read the
 * dataAdapterData field, so they only work after execute or setDataAdapterData has set it.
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
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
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
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;
import com.temenos.tracer.TemnSpan;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstraction for the data adapter operands
 *
 * @param <T>
 *            the result expected from the execution of this operand
 */
abstract class AbstractOperand<T> implements DataAdapterOperand {

	private static final Logger LOGGER = Logger.getLogger(AbstractOperand.class);

	/**
	 * Request data for the current execution, assigned by execute; nearly every helper
	 * dereferences it, so calling one before it is set throws a NullPointerException.
	 */
	private DataAdapterData dataAdapterData;
	/**
	 * Volatile, so a result assigned on one thread is visible to reads on any other.
	 */
	private volatile Result result;

	/**
	 * Must be set through setDataAdapterAsyncHandler before execute: execute calls
	 * startMWMetricsTimer on it with no null check, while the error paths do check for null.
	 */
	private DataAdapterAsyncHandler<T> dataAdapterAsyncHandler;
	/**
	 * Volatile holder for the subclass's prepared result, reached only through the package-private
	 * accessors below.
	 */
	private volatile T preparedResult;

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
		LOGGER.D().debugLog(Logger.T, "Executing {}", getOperandName());
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "execute");
		// Both fields are assigned before the try so that the error handlers and helpers can read
		// them even if the first step fails.
		this.dataAdapterData = data;
		this.result = results;

		try {
			// The base isStorageSizeCheckRequired returns false, so the check runs only for
			// subclasses that override it.
			if (isStorageSizeCheckRequired()) {
				validateStorageSizeLimit();
			}

			LOGGER.D().debugLog(Logger.T, "Preparing for execute step for {}", getOperandName());
			preExecuteStep(result, asyncHandler);
			// Runs after preExecuteStep and before executeStep, so executeStep sees the
			// reconfiguration values in the context.
			addAdapterReconfigurationToContextIfNeeded();

			LOGGER.D().debugLog(Logger.T, "Calling executeStep for {}", getOperandName());
			// The timer starts only after the storage check and preparation steps, so their time
			// falls before the timer start.
			dataAdapterAsyncHandler.startMWMetricsTimer();
			// The event observer ID is written to the context before executeStep so that the step
			// and anything it calls can read it.
			dataAdapterData.getContext().put("current_serviceID",
					MiddlewareUtils.getEventObserverID(data.getDataControllerRequest()));
			executeStep();

		} catch (DataAdapterException e) {
			LOGGER.E().errorLog(Logger.T, "Exception during execution of {}", getOperandName());
			LOGGER.E().errorLog(Logger.T, "{}", e);
			// The null check matters: if the handler was never set, startMWMetricsTimer throws a
			// NullPointerException, which lands in the generic catch below, and this check stops a
			// second exception there.
			if (dataAdapterAsyncHandler != null)
				dataAdapterAsyncHandler.pushServiceTimeToMetricsBean();
			asyncHandler.onError(e, dataAdapterData.getContext());
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Exception during execution of {}", getOperandName());
			LOGGER.E().errorLog(Logger.T, "{}", e);
			if (dataAdapterAsyncHandler != null)
				dataAdapterAsyncHandler.pushServiceTimeToMetricsBean();
			// Any other exception is rebuilt from its message alone, with this operand's opstatus
			// code and 500 as the third argument.
			asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e.getMessage(),
					getOpstatusCode(), 500), dataAdapterData.getContext());
		} finally {
			// The span is stopped on every path, including both error paths.
			Tracer.stopSpan(span);
		}
	}

	/**
	 * Throws when the tenant has exceeded its storage limit; inside execute this reaches onError
	 * through the DataAdapterException catch before any preparation runs.
	 */
	protected void validateStorageSizeLimit() throws DataAdapterException {
		TenantStorageDetailsService tenantStorageDetailsService = new TenantStorageDetailsService();
		if (tenantStorageDetailsService.hasExceededStorageLimit(getDataAdapterData())) {
			LOGGER.E().errorLog(Logger.T, "Server Storage Limit exceeded.");
			throw new DataAdapterException("Server Storage Limit exceeded.");
		}
	}

	protected boolean isStorageSizeCheckDefined() {
		// True in multi-tenant mode or when a storage size is configured; subclasses can base
		// isStorageSizeCheckRequired on it.
		return TenantUtilities.isMultiTenant() || StorageProperties.isStorageSizeDefined();
	}

	protected boolean isStorageSizeCheckRequired() {
		return false;
	}

	/**
	 * Converts the EntityList passed as argument to a Dataset.
	 *
	 * @param entityList
	 *            {@link EntityList}
	 * @param resultName
	 *            {@link String}
	 * @return {@link Dataset}
	 */
	protected Dataset convertEntityListToDataset(EntityList entityList, String resultName) {
		LOGGER.D().debugLog(Logger.T, "Converting the EntityList to Dataset.");
		Dataset dataset = new Dataset(resultName);
		// Records keep the order of getEntities; an empty list gives an empty dataset that still
		// carries resultName.
		entityList.getEntities().forEach(entity -> dataset.addRecord(convertEntityToRecord(entity)));
		return dataset;

	}

	protected Record convertEntityToRecord(Entity entity) {
		LOGGER.D().debugLog(Logger.T, "Converting the Entity to Record.");
		Record record = new Record();
		// The record id is the entity name; each related-entity map key becomes the id of a nested
		// dataset, so recursion follows the related-entity nesting.
		record.setId(entity.getEntityName());
		entity.getFieldNames().forEach(field -> record.addParam(setParamValue(entity, field)));
		Map<String, EntityList> relatedEntityMap = entity.getRelatedEntityMap();
		if (relatedEntityMap != null) {
			relatedEntityMap.forEach((k, v) -> record.addDataset(convertEntityListToDataset(v, k)));
		}
		return record;
	}

	protected Param setParamValue(Entity entity, String field) {
		Param outputParam = new Param();
		outputParam.setName(field);
		Object fieldValue = entity.getFieldValue(field);
		/* Fields declared as boolean in the service output are written as true/false */
		if (Objects.nonNull(fieldValue) && checkAndSetBooleanValue(outputParam, field, fieldValue))
				return outputParam;

		com.solvavo.middleware.registry.vo.Param inputParam = null;
		if (dataAdapterData.getServiceInputParams() != null) {
			inputParam = dataAdapterData.getServiceInputParams().get(field);
		}
		// A field whose name matches a service input param may get date formatting; every other
		// non-null value becomes its toString with the raw object kept as objectValue.
		if (inputParam != null && fieldValue != null) {
			String formatValue = inputParam.getFormatvalue();
			if ("date".equalsIgnoreCase(inputParam.getDataType())
					&& fieldValue instanceof java.util.Date) {
				try {
					if (StringUtils.isNotBlank(formatValue)) {
						// With a pattern such as "yyyy-MM-dd" the Date is formatted with it and
						// marked as format "Date"; an invalid pattern makes SimpleDateFormat
						// throw, which the catch turns into a plain toString value. This branch
						// never sets objectValue.
						SimpleDateFormat sdfr = new SimpleDateFormat(formatValue);
						outputParam.setFormatValue(formatValue);
						outputParam.setFormat("Date");
						outputParam.setValue(sdfr.format((java.util.Date) fieldValue));
					} else {
						// With no pattern the Date is printed as an xsd:dateTime string through a
						// Calendar fixed to UTC, so the output does not depend on the server's
						// time zone.
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
						cal.setTime((java.util.Date) fieldValue);
						outputParam.setValue(DatatypeConverter.printDateTime(cal));
					}
				} catch (Exception ex) {
					LOGGER.E().errorLog(Logger.T, "Unable to format the value", ex);
					outputParam.setValue(fieldValue.toString());
				}
			} else {
				outputParam.setValue(fieldValue.toString());
				outputParam.setObjectValue(fieldValue);
			}
		} else {
			if (fieldValue != null) {
				outputParam.setValue(fieldValue.toString());
				outputParam.setObjectValue(fieldValue);
			} else {
				// A null field gives a param with both value and objectValue null.
				outputParam.setValue((String) fieldValue);
				outputParam.setObjectValue(fieldValue);
			}
		}
		return outputParam;
	}

	private boolean checkAndSetBooleanValue(Param outputParam, String fieldName, Object fieldValue) {
		String serviceOutputParamType = "";
		// Only the first dataset of the service output is searched, and the chain assumes service,
		// output and dataset list are all present.
		Optional<com.solvavo.middleware.registry.vo.Dataset> datasetOptional = dataAdapterData.getServiceMetadata()
									.getService()
									.getServiceOutput()
									.getDatasets()
									.stream()
									.findFirst();
		if (datasetOptional.isPresent()) {
			Optional<com.solvavo.middleware.registry.vo.Param> paramOptional = datasetOptional.get()
					.getParams()
					.stream()
					.filter(param -> StringUtils.equals(param.getName(), fieldName))
					.findFirst();
			if(paramOptional.isPresent()) {
				serviceOutputParamType = paramOptional.get().getDataType();
			}
		}

		// The match is exact and case-sensitive, so a declared type "Boolean" does not count, and
		// a field not found in the output leaves the type empty and returns false.
		if(! StringUtils.equals(serviceOutputParamType, "boolean")) {
			return false;
		}

		// Start value: a Boolean keeps its own value; any type not converted below, such as a
		// Date, becomes false.
		Boolean booleanValue = Boolean.class.isInstance(fieldValue) && (Boolean)fieldValue;

		if (Number.class.isInstance(fieldValue)) {
			Number numberFieldValue = (Number)fieldValue;
			// Any non-zero number is true, for example 0.5 gives true and 0 gives false.
			booleanValue = Double.compare(numberFieldValue.doubleValue(), 0.0) != 0;
		} else if (String.class.isInstance(fieldValue)){
			// Only "0", "false" and "off" in any case give false; any other string, for example
			// "no", gives true.
			booleanValue = ! StringUtils.equalsAnyIgnoreCase((String)fieldValue, "0", "false", "off");
		}

		outputParam.setValue(booleanValue.toString());
		outputParam.setObjectValue(booleanValue);

		return true;
	}

	/**
	 * Prepares an {@link Entity} using the inputMap from the dataAdapterData,
	 * unless the dataAdapterData already carries one.
	 *
	 * @return the prepared {@link Entity}
	 * @throws DataAdapterException
	 */
	protected Entity prepareEntity() throws DataAdapterException {
		// An entity already carried by the request is returned as is and the input map is ignored.
		Entity entity = dataAdapterData.getEntity();
		if (entity == null) {
			// If createEntity returns null, the input map is skipped and null is returned.
			entity = dataAdapterData.getDataAdapter().createEntity((EntityMetadata) dataAdapterData.getMetadata());
			Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();

			if (entity != null && inputObjectMap != null) {
				Set<String> fieldKeySet = inputObjectMap.keySet();
				for (String fieldKey : fieldKeySet) {
					// "cacheid" is skipped in any letter case here, unlike
					// prepareGenericInputCollection, which skips only the exact lowercase key.
					if (!"cacheid".equalsIgnoreCase(fieldKey)) {
						Object fieldValue = inputObjectMap.get(fieldKey);
						if (fieldValue instanceof Dataset) {
							// Dataset values become related entity lists, which throws if any
							// record id has no related entity metadata.
							entity.setRelatedEntities(fieldKey,
									convertDatasettoEntityList((Dataset) inputObjectMap.get(fieldKey)));
						} else
							entity.setFieldValue(fieldKey, fieldValue);
					}
				}
			}
		}
		return entity;
	}


	protected ServiceInput prepareGenericInputCollection() {
		Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();
		ServiceInput serviceInput;
		// A null or empty input map falls back to the request's service data, which must then be a
		// ServiceInput or the cast throws ClassCastException.
		if (dataAdapterData.getInputMap() == null || dataAdapterData.getInputMap().isEmpty()) {
			serviceInput = (ServiceInput) dataAdapterData.getServiceData();
		} else {
			Set<String> fieldKeySet = inputObjectMap.keySet();
			serviceInput = new ServiceInputObject();
			// Only the exact key "cacheid" is skipped, so "CacheId" is passed through.
			fieldKeySet.stream().filter(fieldKey -> !"cacheid".equals(fieldKey))
					.forEach(fieldKey -> prepareInputCollectionRecursive(fieldKey, inputObjectMap.get(fieldKey),
							serviceInput));
		}
		return serviceInput;
	}

	DataAdapterAsyncHandler<T> getDataAdapterAsyncHandler() {
		return dataAdapterAsyncHandler;
	}

	void setDataAdapterAsyncHandler(DataAdapterAsyncHandler<T> dataAdapterAsyncHandler) {
		this.dataAdapterAsyncHandler = dataAdapterAsyncHandler;
	}

	T getPreparedResult() {
		return preparedResult;
	}

	void setPreparedResult(T preparedResult) {
		this.preparedResult = preparedResult;
	}

	void prepareInputCollectionRecursive(String fieldKey, Object fieldValue, ServiceInput serviceInput) {
		// A Dataset becomes a ServiceInputList named by the dataset id, holding one converted
		// entry per record.
		if (fieldValue instanceof Dataset) {
			Dataset dataset = (Dataset) fieldValue;
			ServiceInputList serviceInputList = new ServiceInputList(dataset.getId());
			dataset.getAllRecords().forEach(
					record -> prepareInputCollectionRecursive(dataset.getId(), record, serviceInputList));
			serviceInput.addParamRecordDataset(serviceInputList);
		} else if (fieldValue instanceof Record) {
			Record record = (Record) fieldValue;
			// A Record becomes a ServiceInputObject named by the record id, holding its params
			// first, then nested records, then datasets.
			ServiceInputObject serviceInputObject = new ServiceInputObject(record.getId());
			record.getAllParams().forEach(param -> prepareInputCollectionRecursive(record.getId(), param, serviceInputObject));
			record.getAllRecords().forEach(rec -> prepareInputCollectionRecursive(record.getId(), rec, serviceInputObject));
			record.getAllDatasets().forEach(dts -> prepareInputCollectionRecursive(record.getId(), dts, serviceInputObject));
			serviceInput.addParamRecordDataset(serviceInputObject);
		} else if (fieldValue instanceof Param) {
			Param param = (Param) fieldValue;
			// A Param keeps its own name and object value; fieldKey is ignored in this case.
			serviceInput.addParamRecordDataset(new ServiceInputParam(param.getName(), param.getObjectValue()));
		} else {
			// Any other value is wrapped as a single param named by fieldKey.
			serviceInput.addParamRecordDataset(new ServiceInputParam(fieldKey, fieldValue));
		}
	}

	/**
	 * Converts Dataset to EntityList.
	 *
	 * @param dataset
	 * @return EntityList
	 * @throws DataAdapterException
	 */
	protected EntityList convertDatasettoEntityList(Dataset dataset) throws DataAdapterException {
		EntityList entityList = new EntityList();
		// Records are converted in order, and the first record without metadata stops the whole
		// conversion with an exception.
		for (Record record : dataset.getAllRecords()) {
			entityList.addEntity(convertRecordToEntity(record));
		}
		return entityList;
	}

	/**
	 * Converts Kony {@link Record} to {@link Entity} using the related entity
	 * metadata map. <br>
	 * <br>
	 * Throws exception when the related entity metadata map has no metadata
	 * for the record's id.
	 *
	 * @param entityRecordValue
	 * @return the converted {@link Entity}
	 * @throws DataAdapterException
	 */
	protected Entity convertRecordToEntity(Record entityRecordValue) throws DataAdapterException {
		LOGGER.D().debugLog(Logger.T, "Converting the Record to Entity");
		// Related entity metadata is looked up by the record id, so the record id must match an
		// entry in that map.
		if (dataAdapterData.getRelatedEntityMetadataMap().containsKey(entityRecordValue.getId())) {
			EntityMetadata entityMetadata = dataAdapterData.getRelatedEntityMetadataMap().get(entityRecordValue.getId());

			Entity entity = dataAdapterData.getDataAdapter().createEntity(entityMetadata);

			for (Param param : entityRecordValue.getAllParams()) {
				// Fields take the param's string value, not its object value.
				entity.setFieldValue(param.getName(), param.getValue());
			}

			for (Dataset dataset : entityRecordValue.getAllDatasets()) {
				entity.setRelatedEntities(dataset.getId(), convertDatasettoEntityList(dataset));
			}

			return entity;
		}
		throw DataAdapterExceptionHelper.getDataAdapterException(
				Opstatus.DATA_ADAPTER_METADATA_NOT_FOUND.getMessage(entityRecordValue.getId()),
				Opstatus.DATA_ADAPTER_METADATA_NOT_FOUND.getCode());
	}

	/**
	 * Prepares an {@link BinaryField} using the inputMap from the
	 * dataAdapterData. <br>
	 * <br>
	 * Throws exception when the Range header of a bytes request is invalid.
	 *
	 * @return the prepared {@link BinaryField}
	 * @throws DataAdapterException
	 */
	protected BinaryField prepareBinaryField() throws DataAdapterException {

		LOGGER.D().debugLog(Logger.T, "Preparing binary field");
		Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();
		BinaryField binaryField = new BinaryField();

		binaryField.setEntityMetadata((EntityMetadata) dataAdapterData.getMetadata());

		// Entries with null values are skipped; a null input map leaves the field with only its
		// entity metadata.
		if (inputObjectMap != null) {
			for (Map.Entry<String, Object> param : inputObjectMap.entrySet()) {
				String paramName = param.getKey();
				Object fieldValue = inputObjectMap.get(paramName);
				if (fieldValue != null) {
					// The upload "data" entry supplies the content, its content type and the total
					// byte count as the content length.
					if (BinaryOperandAttributes.data.name().equals(paramName)) {

						UploadFileContainer uploadContainer = BinaryOperandUtils.getUploadedFileDataField(fieldValue,
								dataAdapterData);
						createBinaryContent(binaryField, uploadContainer.getFieldValue(),
								uploadContainer.getContentType());
						binaryField.getBinaryContext().put(BinaryContextParamType.CONTENT_LENGTH,
								uploadContainer.getTotalBytes());
					} else if ("fieldName".equalsIgnoreCase(paramName)) {
						// The value is cast to String, so a non-string fieldName throws
						// ClassCastException.
						binaryField.setName((String) fieldValue);
					}else if ("fileName".equalsIgnoreCase(paramName)) {
						binaryField.getBinaryContext().put(BinaryContextParamType.FILENAME, fieldValue);
					} else {
						// Any other named entry is stored as a plain attribute on the field.
						binaryField.setAttribute(paramName, fieldValue);
					}
				}

			}

		}

		String outputDataType = getBinaryResponseType();
		// Only a response type of "bytes", in any case, turns on stream mode and Range header
		// handling.
		if ("bytes".equalsIgnoreCase(outputDataType)) {
			binaryField.setRequestType(BinaryContent.BINARY_CONTENT_TYPE.STREAM);

			String rangeHeader = dataAdapterData.getDataControllerRequest().getHeader("Range");
			if (rangeHeader != null) {
				// An invalid Range header fails the request; a valid one is parsed into a list of
				// byte ranges.
				if (!ByteRangeUtil.isRangeValid(rangeHeader)) {
					LOGGER.E().errorLog(Logger.T, "Range is invalid ");
					throw new DataAdapterException("Unsupported Range header value");
				}
				LOGGER.D().debugLog(Logger.T, "Range values sent by client:{}", rangeHeader);
				List<ByteRange> byteRange = ByteRangeUtil.getStartAndEndPosition(rangeHeader);
				binaryField.setByteRange(byteRange);
			}

		}
		return binaryField;
	}

	protected String getBinaryResponseType() {
		// The request parameter "type" wins; only when it is absent is "type" read from the input
		// map, which must then be non-null.
		return dataAdapterData.getDataControllerRequest().getParameter("type") == null
			? (String) dataAdapterData.getInputMap().get("type")
			: dataAdapterData.getDataControllerRequest().getParameter("type");
	}

	protected void createBinaryContent(BinaryField binaryField, Object fieldValue,
			BinaryContent.BINARY_CONTENT_TYPE contentType) throws DataAdapterException {
		LOGGER.D().debugLog(Logger.T, "Creating binary content.");
		// Content is built by the data adapter's binary adapter and replaces any content already
		// set on the field.
		BinaryContent binaryContent = getDataAdapterData().getDataAdapter().getBinaryAdapter().createBinaryContent(
				fieldValue, contentType);
		binaryField.setContent(binaryContent);
	}

	/**
	 * Converts the passed {@link Entity} to {@link EntityList} and adds that
	 * {@link EntityList} to the result.
	 *
	 * @param resultToBeUpdated
	 * @param entity
	 */
	protected void setDatasetToResult(Result resultToBeUpdated, Entity entity) {
		LOGGER.D().debugLog(Logger.T, "Setting dataset to result.");
		EntityList entityList = new EntityList();
		entityList.addEntity(entity);
		// The single entity is wrapped in a list so it can reuse the list conversion; the dataset
		// takes the metadata name.
		resultToBeUpdated.addDataset(convertEntityListToDataset(entityList, dataAdapterData.getMetadata().getName()));
	}

	protected void setResultParamString(String key, String value) {
		// Writes into the result stored by execute, not into a result passed as an argument.
		result.addStringParam(key, value);
	}

	protected void setResultParamInt(String key, int value) {
		result.addIntParam(key, value);
	}

	/**
	 * Run before {@link AbstractOperand#executeStep()}, prepares the operand
	 * for execution.
	 *
	 * @throws DataAdapterException
	 */
	protected abstract void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException;

	/**
	 * Does the actual data processing and hands the data to the data adapter
	 *
	 * @throws DataAdapterException
	 */
	protected abstract void executeStep() throws DataAdapterException;

	/**
	 * Reads the result from the dataAdapterResult object and correspondingly
	 * manipulates the resulting {@link Result} of data adapter response.
	 *
	 * @param dataAdapterResult
	 * @throws DataAdapterException
	 */
	protected abstract void processResults(T dataAdapterResult)
			throws DataAdapterException;

	/**
	 * Used only in log messages.
	 */
	protected abstract String getOperandName();

	/**
	 * Code given to the exception that wraps any non-DataAdapterException failure in execute.
	 */
	protected abstract int getOpstatusCode();

	private void addAdapterReconfigurationToContextIfNeeded() throws DataAdapterException {
		// Nothing is loaded unless the adapter's reconfiguration handler supports runtime
		// reconfiguration.
		if (getDataAdapterData().getDataAdapter().getRuntimeReconfigurationHandler().supportsRuntimeReconfiguration()) {
			LOGGER.D().debugLog(Logger.T, "Adding Reconfiguration to the adapter's context");
			// The reconfiguration settings come as JSON in the service config param named here and
			// are loaded into the request context with an empty map as the second argument.
			String reconfigPropsJson = dataAdapterData.getServiceMetadata().getServiceConfigParamByParamName("KONY_ADAPTER_RECONFIGURATION_INFO");
			getDataAdapterData().getDataAdapter().getRuntimeReconfigurationHandler()
			.fromJSON(reconfigPropsJson).loadIntoContext(getDataAdapterData().getContext(), Collections.emptyMap());
		}
	}
}

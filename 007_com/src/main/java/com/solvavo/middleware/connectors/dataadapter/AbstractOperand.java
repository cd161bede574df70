/*
 * Base for data adapter operands that converts between middleware Result, Dataset, Record and
 * Param objects and adapter Entity, EntityList, ServiceInput and BinaryField objects. execute
 * stores the call's data and result in fields, then runs the subclass hooks preExecuteStep and
 * executeStep in that order; the helpers read those fields, so each call overwrites state shared
 * by the whole instance. Any exception from the hooks goes to the async handler's onError. One not
 * already a DataAdapterException is wrapped with the subclass error code and status 500.
 * Conversions recurse both ways, since records hold datasets and datasets hold records.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.ByteRange;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceInputList;
import com.wellato.adapter.service.runtime.ServiceInputObject;
import com.wellato.adapter.service.runtime.ServiceInputParam;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.utilities.ByteRangeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * This is abstract class for the different CRUD operands of the Data Adapter.
 * 
 * @param <T>
 *            Extending concrete class will have to specify the type of the
 *            query result. So rather than receiving DataAdapterResult object,
 *            the concrete Operand class will have result object type of its own
 *            choice.
 */
abstract class AbstractOperand<T> implements DataAdapterOperand {

	private static final Logger LOGGER = Logger.getLogger(AbstractOperand.class);

	private DataAdapterData dataAdapterData;

	/**
	 * volatile makes the value written by execute visible to any other thread that later calls the
	 * setResultParam helpers.
	 */
	private volatile Result result;

	/**
	 * Subclasses create this handler in preExecuteStep, as BinaryOperand does.
	 */
	protected DataAdapterAsyncHandler<T> dataAdapterAsyncHandler;
	/**
	 * Holds the adapter-side input of type T built in preExecuteStep.
	 */
	protected volatile T preparedResult;

	/**
	 * @return the dataAdapterData
	 */
	public DataAdapterData getDataAdapterData() {
		return dataAdapterData;
	}

	/**
	 * @param dataAdapterData
	 *            the dataAdapterData to set
	 */
	public void setDataAdapterData(DataAdapterData dataAdapterData) {
		this.dataAdapterData = dataAdapterData;
	}

	/**
	 * @return the result
	 */
	public Result getResult() {
		return result;
	}

	@Override
	public void execute(DataAdapterData data, Result results, AsyncHandler<Result> asyncHandler) {
		LOGGER.debug("Executing " + getOperandName());
		// Both fields must be set before the hooks run, because the conversion helpers read
		// dataAdapterData and the setResultParam helpers write to result.
		this.dataAdapterData = data;
		this.result = results;
		try {
			LOGGER.debug("Preparing for execute step for " + getOperandName());
			preExecuteStep(result, asyncHandler);
			LOGGER.debug("Calling executeStep for " + getOperandName());
			executeStep();
		} catch (DataAdapterException e) {
			LOGGER.error("Exception during execution of " + getOperandName(), e);
			asyncHandler.onError(e, dataAdapterData.getContext());
		} catch (Exception e) {
			LOGGER.error("Exception during execution of " + getOperandName(), e);
			// Only the message is carried over; the original exception is not attached as a cause,
			// and the status is fixed at 500.
			DataAdapterException ex = new DataAdapterException(getErrorCode(), e.getMessage(), 500);
			asyncHandler.onError(ex, dataAdapterData.getContext());
		}
	}

	protected Dataset convertEntityListToDataset(EntityList entityList, String name) {
		LOGGER.debug("Converting the EntityList to Dataset.");
		Dataset dataset = new Dataset();
		dataset.setId(name);
		// Each entity becomes one record, in list order.
		for (Entity entity : entityList.getEntities()) {
			dataset.setRecord(convertEntityToRecord(entity));
		}
		return dataset;
	}

	protected Record convertEntityToRecord(Entity entity) {
		LOGGER.debug("Converting the Entity to Record.");

		Record rec = new Record();
		rec.setID(entity.getEntityName());
		for (String fieldName : entity.getFieldNames()) {
			rec.setParam(setParamValue(entity, fieldName));
		}

		// Each related entity list becomes a nested dataset named by its map key, converted
		// through convertEntityListToDataset, so nesting follows the entity graph to any depth.
		Map<String, EntityList> relatedEntityMap = entity.getRelatedEntityMap();
		if (relatedEntityMap != null && relatedEntityMap.size() > 0) {
			for (String relatedName : relatedEntityMap.keySet()) {
				rec.setDataset(convertEntityListToDataset(relatedEntityMap.get(relatedName), relatedName));
			}
		}
		return rec;
	}

	protected Param setParamValue(Entity entity, String fieldName) {
		Param outputParam = new Param();
		outputParam.setName(fieldName);
		Object fieldValue = entity.getFieldValue(fieldName);
		// Output formatting is driven by the service input param with the same name as the field;
		// with no param map there is no metadata, and the value is written as plain text.
		com.solvavo.middleware.registry.vo.Param inputParam = dataAdapterData.getServiceInputParams() != null
				? (com.solvavo.middleware.registry.vo.Param) dataAdapterData.getServiceInputParams().get(fieldName)
				: null;
		if (inputParam != null && fieldValue != null) {
			String formatValue = inputParam.getFormatvalue();
			// Date handling applies only when the metadata says "date" and the value really is a
			// java.util.Date; a date-typed field holding any other object falls through to
			// toString.
			if ("date".equalsIgnoreCase(inputParam.getDataType()) && (fieldValue instanceof Date)) {
				try {
					// In case of valid, non-blank formatValue use it
					if (StringUtils.isNotBlank(formatValue)) {
						// An invalid pattern makes the SimpleDateFormat constructor throw
						// IllegalArgumentException before any output field is set, which leads to
						// the fallback below.
						SimpleDateFormat sdfr = new SimpleDateFormat(formatValue);
						outputParam.setFormatValue(formatValue);
						outputParam.setFormat("Date");
						outputParam.setValue((sdfr.format((Date) fieldValue)));

					} else {
						// In case of no format, use the default xsd:date representation
						Calendar cal = Calendar.getInstance();
						cal.setTime((Date) fieldValue);
						// printDate writes the xsd:date lexical form, using the time zone of the
						// default Calendar instance.
						outputParam.setValue(DatatypeConverter.printDate(cal));
					}
				} catch (Exception ex) {
					// Fall back to the plain value if formatting fails
					LOGGER.error("Unable to format the value", ex);
					outputParam.setValue(fieldValue.toString());
				}

			} else {
				// When datatype is not date
				outputParam.setValue(fieldValue.toString());
			}
		} else if (fieldValue != null) {
			// in case of input param not available and fieldValue is not null
			outputParam.setValue(fieldValue.toString());
		} else {
			// in case of input param not available and fieldValue is null
			outputParam.setValue((String) fieldValue);
		}
		return outputParam;
	}

	/**
	 * Converts the request input map to an Entity
	 */
	protected Entity prepareEntity() throws DataAdapterException {
		// An entity already present on the data is returned unchanged, and the input map is
		// ignored.
		Entity entity = dataAdapterData.getEntity();
		if (entity == null) {
			// If createEntity returns null, the fields are not filled and null is returned.
			entity = dataAdapterData.getDataAdapter().createEntity((EntityMetadata) dataAdapterData.getMetadata());

			Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();

			if (entity != null && inputObjectMap != null) {
				Set<String> fieldKeySet = inputObjectMap.keySet();
				for (String fieldKey : fieldKeySet) {
					// Fields named "cacheid" are skipped.
					if (!"cacheid".equalsIgnoreCase(fieldKey)) {
						Object fieldValue = inputObjectMap.get(fieldKey);
						// Dataset values become related entity lists under the same key; every
						// other value is stored as a field value unchanged.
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

	protected ServiceInput prepareGenericInputCollection() throws DataAdapterException {

		// Unlike prepareEntity, this assumes a non-null input map and does not skip "cacheid"
		// keys.
		Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();
		Set<String> fieldKeySet = inputObjectMap.keySet();

		ServiceInput serviceInput = new ServiceInputObject();

		for (String fieldKey : fieldKeySet) {
			Object fieldValue = inputObjectMap.get(fieldKey);
			prepareInputCollectionRecursive(fieldKey, fieldValue, serviceInput);
		}

		return serviceInput;
	}

	/**
	 * Maps a Dataset to a ServiceInputList named by the dataset id, a Record to a
	 * ServiceInputObject named by the record id, a Param to a ServiceInputParam named by the param
	 * name, and any other value to a param named fieldKey. In recursive calls fieldKey is the
	 * parent's id, which only the last branch uses.
	 */
	public static void prepareInputCollectionRecursive(String fieldKey, Object fieldValue, ServiceInput serviceInput) {
		if (fieldValue instanceof Dataset) {
			Dataset dataSet = (Dataset) fieldValue;
			ServiceInputList serviceInputList = new ServiceInputList(dataSet.getId());
			for (Record record : dataSet.getRecords()) {
				prepareInputCollectionRecursive(dataSet.getId(), record, serviceInputList);
			}
			serviceInput.addParamRecordDataset(serviceInputList);
		} else if (fieldValue instanceof Record) {
			Record record = (Record) fieldValue;
			ServiceInputObject serviceInputObject = new ServiceInputObject(record.getId());
			for (Object param : record.getParams()) {
				prepareInputCollectionRecursive(record.getId(), param, serviceInputObject);
			}
			serviceInput.addParamRecordDataset(serviceInputObject);
		} else if (fieldValue instanceof Param) {
			Param param = (Param) fieldValue;
			// When an object value is set, it is passed through instead of the string value.
			if (param.isObjectSet()) {
				serviceInput.addParamRecordDataset(new ServiceInputParam(param.getName(), param.getObjectValue()));
			} else {
				serviceInput.addParamRecordDataset(new ServiceInputParam(param.getName(), param.getValue()));
			}
		} else { // any other value is added as a plain param
			serviceInput.addParamRecordDataset(new ServiceInputParam(fieldKey, fieldValue));
		}

	}

	/**
	 * Converts a Dataset to an EntityList
	 */
	private EntityList convertDatasettoEntityList(Dataset dataset) throws DataAdapterException {
		EntityList entityList = new EntityList();

		ArrayList<Record> recordsList = dataset.getRecords();
		for (Record record : recordsList) {
			entityList.addEntity(convertRecordToEntity(record));
		}
		return entityList;
	}

	protected Entity convertRecordToEntity(Record entityRecordValue) throws DataAdapterException {
		LOGGER.debug("Converting the Record to Entity");

		EntityMetadata entityMetadata = null;

		// Metadata is looked up by the record's id; for a record whose id has no entry,
		// MessageFormat fills the METADATA_NOT_FOUND template's placeholder with that id, and the
		// call throws.
		if (dataAdapterData.getRelatedEntityMetadataMap().containsKey(entityRecordValue.getId())) {
			entityMetadata = (EntityMetadata) dataAdapterData.getRelatedEntityMetadataMap()
					.get(entityRecordValue.getId());
			Entity entity = dataAdapterData.getDataAdapter().createEntity(entityMetadata);

			ArrayList<Param> paramsList = entityRecordValue.getParams();
			for (Param param : paramsList) {
				// Only the string values of params are copied, unlike
				// prepareInputCollectionRecursive, which can pass object values.
				entity.setFieldValue(param.getName(), param.getValue());
			}

			ArrayList<Dataset> datasetList = entityRecordValue.getDatasets();
			for (Dataset dataset : datasetList) {
				// Nested datasets go back through convertDatasettoEntityList, which calls this
				// method again for each of their records.
				entity.setRelatedEntities(dataset.getId(), convertDatasettoEntityList(dataset));
			}

			return entity;
		} else {
			String errorMessage = DataAdapterConnectorException
					.getErrorCodeMessage(DataAdapterConnectorException.METADATA_NOT_FOUND);
			errorMessage = MessageFormat.format(errorMessage, entityRecordValue.getId());
			LOGGER.error(errorMessage);
			throw new DataAdapterException(DataAdapterConnectorException.METADATA_NOT_FOUND, errorMessage);
		}

	}

	protected BinaryField prepareBinaryField() throws DataAdapterException {
		LOGGER.debug("Preparing binary field");

		Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();
		// The whole chain from service metadata to service input must be non-null, or this line
		// throws NullPointerException.
		com.solvavo.middleware.registry.vo.ServiceInput serviceInput = dataAdapterData.getServiceMetadata()
				.getService().getServiceInput();

		ArrayList<com.solvavo.middleware.registry.vo.Param> params = serviceInput.getParams();

		BinaryField binaryField = new BinaryField();

		if (inputObjectMap != null && params != null) {

			// The loop runs over the declared service params, not the input keys, so undeclared
			// inputs are ignored and declared params with null values are skipped.
			for (com.solvavo.middleware.registry.vo.Param param : params) {
				String paramKey = param.getName();
				Object fieldValue = inputObjectMap.get(paramKey);
				if (fieldValue != null) {
					// The param named after the data constant carries the binary payload; every
					// other declared param becomes a plain attribute.
					if (MWConstants.BINARY_OPERAND_ATTRIBUTES.data.name().equals(paramKey)) {
						// Binary will be sent from the channel in the character
						// stream format
						createBinaryContent(binaryField, fieldValue);

					} else {
						binaryField.setAttribute(paramKey, fieldValue);
					}
				}
			}
		}

		// This is how user can specify the output data type expected
		String outputDataType = dataAdapterData.getDataControllerRequest().getParameter("type");
		if ("bytes".equalsIgnoreCase(outputDataType)) {
			binaryField.setRequestType(BinaryContent.BINARY_CONTENT_TYPE.STREAM);
			String rangeHeader = dataAdapterData.getDataControllerRequest().getHeader("Range");
			// A Range header is considered only in "bytes" mode; without one no byte range is set,
			// and a header that fails validation raises an exception.
			if (rangeHeader != null) {
				if (!ByteRangeUtil.isRangeValid(rangeHeader)) {
					LOGGER.error("Range is invalid ");
					throw new DataAdapterException("Unsupported Range header value");
				} else {
					LOGGER.debug("Range values sent by client:" + rangeHeader);
					List<ByteRange> byteRange = ByteRangeUtil.getStartAndEndPosition(rangeHeader);
					binaryField.setByteRange(byteRange);
				}
			}
		}

		return binaryField;
	}

	protected void createBinaryContent(BinaryField binaryField, Object fieldValue) throws DataAdapterException {
		LOGGER.debug("Creating binary content.");
		// The adapter's binary adapter builds the content from the field value, declared as
		// BASE_64.
		BinaryContent bc = getDataAdapterData().getDataAdapter().getBinaryAdapter().createBinaryContent(
				fieldValue, BinaryContent.BINARY_CONTENT_TYPE.BASE_64);
		binaryField.setContent(bc);
	}

	protected void setDatasetToResult(Result result, Entity entity) {
		LOGGER.debug("Setting dataset to result.");
		EntityList entityList = new EntityList();
		entityList.addEntity(entity);
		// The single entity becomes a one-record dataset named after the metadata name.
		result.setDataSet(convertEntityListToDataset(entityList, dataAdapterData.getMetadata().getName()));

	}

	protected void setResultParamString(String key, String value) {
		// This writes to the result stored by execute, so it works only after execute has run.
		result.setParam(new Param(key, value, "string"));
	}

	protected void setResultParamInt(String key, String value) {
		result.setParam(new Param(key, value, "int"));
	}

	protected abstract void preExecuteStep(Result results, AsyncHandler<Result> asyncHandler)
			throws DataAdapterException;

	protected abstract void executeStep() throws DataAdapterException;

	protected abstract void processResults(T dataAdapterResult) throws DataAdapterException;

	/**
	 * The name appears only in the log messages written during execute.
	 */
	protected abstract String getOperandName();

	/**
	 * This code is used when execute wraps an unexpected exception.
	 */
	protected abstract String getErrorCode();
}

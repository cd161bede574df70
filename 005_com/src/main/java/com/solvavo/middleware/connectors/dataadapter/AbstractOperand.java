/*
 * Base for data-adapter operations, whose execute method runs a fixed template: preExecuteStep,
 * then executeStep with a one-count latch, then processResults, with subclasses supplying each
 * step. Between the second and third steps it throws if an adapter exception has been stored. The
 * other helpers translate both ways between the adapter's Entity and EntityList model and the
 * middleware's Record and Dataset model, recursing through related entities and nested datasets.
 * All of them read the shared dataAdapterData, so it must be set, by constructor or setter, before
 * execute or any conversion runs.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractOperand implements DataAdapterOperand {
	public static final Logger logger = Logger.getLogger(AbstractOperand.class);

	protected DataAdapterData dataAdapterData;
	/**
	 * Checked by execute after executeStep; when non-null, the operation fails with code 500
	 * instead of processing results.
	 */
	private DataAdapterException dataAdapterException;

	public AbstractOperand() {
		// There is no need to do anything.
	}

	/**
	 * @param dataAdapterData
	 */
	public AbstractOperand(final DataAdapterData dataAdapterData) {
		this.dataAdapterData = dataAdapterData;
	}

	/**
	 * @return the dataAdapterData
	 */
	public DataAdapterData getDataAdapterData() {
		return this.dataAdapterData;
	}

	/**
	 * @param dataAdapterData the dataAdapterData to set
	 */
	public void setDataAdapterData(DataAdapterData dataAdapterData) {
		this.dataAdapterData = dataAdapterData;
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.connectors.dataadapter.DataAdapterOperand#execute(com.solvavo.middleware.dataobject.Result)
	 */
	@Override
	public void execute(Result results) throws DataAdapterConnectorException {
		logger.debug("Operand execute method is called..");
		// get Entity Object from Input
		preExecuteStep();

		// Async support
		CountDownLatch latch = new CountDownLatch(1);

		// Execute the operation
		executeStep(latch);

		// Skipped when setDataAdapterException was never called, so errors delivered only to an
		// async handler are left for processResults to report.
		if (dataAdapterException != null) {
			logger.error("Adapter operation failed", dataAdapterException);
			throw new DataAdapterConnectorException(DataAdapterConnectorException.DATAADAPTER_EXCEPTION,
					dataAdapterException.getMessage(), 500);
		}

		// Process the response
		processResults(results);
	}

	/**
	 * Blocks the calling thread with no timeout until the latch reaches zero; an interrupt during
	 * the wait becomes an ASYNC_WAIT_ERROR connector exception with code 500.
	 */
	protected void waitForResults(CountDownLatch latch) throws DataAdapterConnectorException {
		logger.debug("Submitted the operation to DataAdapter and waiting for results..");
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new DataAdapterConnectorException(DataAdapterConnectorException.ASYNC_WAIT_ERROR,
					500);
		}
	}

	protected abstract void processResults(Result results);

	protected abstract void executeStep(CountDownLatch latch) throws DataAdapterConnectorException;

	protected abstract void preExecuteStep() throws DataAdapterConnectorException;

	public DataAdapterException getDataAdapterException() {
		return dataAdapterException;
	}

	public void setDataAdapterException(DataAdapterException dataAdapterException) {
		this.dataAdapterException = dataAdapterException;
	}

	/**
	 * @param entityList
	 * @param name
	 * @return
	 */
	protected Dataset convertEntityListToDataset(EntityList entityList, String name) {
		logger.debug("Converting the EntityList to DataSet..");
		Dataset dataset = new Dataset();

		dataset.setId(name);

		for (Entity entity : entityList.getEntities()) {
			dataset.setRecord(convertEntityToRecord(entity));
		}
		return dataset;

	}

	/**
	 * @param entity
	 * @return
	 */
	protected Record convertEntityToRecord(Entity entity) {
		logger.debug("Converting the Entity to Record..");
		Record rec = new Record();
		rec.setID(entity.getEntityName());
		for (String fieldName : entity.getFieldNames()) {
			rec.setParam(setParamValue(entity, fieldName));
		}
		// Each related-entity list becomes a child Dataset named by its map key; a null or empty
		// map adds no child datasets.
		Map<String, EntityList> relatedEntityMap = entity.getRelatedEntityMap();
		if (relatedEntityMap != null && relatedEntityMap.size() > 0) {
			for (String relatedName : relatedEntityMap.keySet()) {
				rec.setDataset(convertEntityListToDataset(relatedEntityMap.get(relatedName), relatedName));
			}
		}
		return rec;

	}

	/**
	 * Uses the service input parameter with the same field name, if one exists, to decide
	 * formatting. Only parameters of data type "date" are formatted: with a non-blank format value
	 * the Date goes through SimpleDateFormat and the format is recorded on the param, otherwise it
	 * is printed as an xsd:date string through DatatypeConverter. Any failure, such as a value
	 * that is not a Date, falls back to toString; other non-null values use toString, and a null
	 * value stays null.
	 */
	protected com.solvavo.middleware.dataobject.Param setParamValue(Entity entity, String fieldName) {
		com.solvavo.middleware.dataobject.Param outputParam = new com.solvavo.middleware.dataobject.Param();
		outputParam.setName(fieldName);
		Object fieldValue = entity.getFieldValue(fieldName);
		com.solvavo.middleware.registry.vo.Param inputParam = null;
		if(dataAdapterData.getServiceInputParams() != null) {
			inputParam = (com.solvavo.middleware.registry.vo.Param)dataAdapterData.getServiceInputParams().get(fieldName);
		}
		if (inputParam != null && fieldValue != null) {
			String formatValue = inputParam.getFormatvalue();
			if ("date".equalsIgnoreCase(inputParam.getDataType())) {
				try {
					if (StringUtils.isNotBlank(formatValue)) {
						SimpleDateFormat sdfr = new SimpleDateFormat(formatValue);
						outputParam.setFormatValue(formatValue);
						outputParam.setFormat("Date");
						outputParam.setValue(sdfr.format((Date) fieldValue));
					} else {
						Calendar cal = Calendar.getInstance();
						cal.setTime((Date) fieldValue);
						outputParam.setValue(DatatypeConverter.printDate(cal));
					}
				} catch (Exception ex) {
					logger.error("Unable to format the value", ex);
					outputParam.setValue(fieldValue.toString());
				}
			} else {
				outputParam.setValue(fieldValue.toString());
			}
		} else if (fieldValue != null) {
			outputParam.setValue(fieldValue.toString());
		} else {
			outputParam.setValue((String) fieldValue);
		}
		return outputParam;
	}

	/**
	 * The following method prepares an Entity object for the given Entity metadata and populates the values from the
	 * inputMap, Dataset which is present in the dataAdapterData object.
	 * @return
	 */
	protected Entity prepareEntity() {
		// An entity already set on dataAdapterData, such as one built by a mapper, is returned as
		// is, and the input map is ignored.
		Entity entity = dataAdapterData.getEntity();
		if (entity == null) {
			entity = dataAdapterData.getDataAdapter().createEntity(dataAdapterData.getEntityMetadata());
			Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();

			// If the adapter returns no entity, null is returned; with no input map, the new
			// entity comes back without fields filled from input.
			if (entity != null && inputObjectMap != null) {
				Set<String> fieldKeySet = inputObjectMap.keySet();
				for (String fieldKey : fieldKeySet) {
					Object fieldValue = inputObjectMap.get(fieldKey);
					// Dataset values become related entity lists under the same key; every other
					// value, including null, is set directly as a field value.
					if (fieldValue instanceof Dataset) {
						entity.setRelatedEntities(fieldKey,
								convertDatasettoEntityList((Dataset) inputObjectMap.get(fieldKey)));
					} else {
						entity.setFieldValue(fieldKey, fieldValue);
					}

				}
			}
		}

		return entity;
	}

	/**
	 * Converts records in order; the dataset's own id is not read here, because the caller
	 * supplies the relation name.
	 */
	private EntityList convertDatasettoEntityList(Dataset dataset) {
		EntityList entityList = new EntityList();

		ArrayList<Record> recordsList = dataset.getRecords();
		for (Record record : recordsList) {
			entityList.addEntity(convertRecordToEntity(record));
		}
		return entityList;
	}

	/**
	 * @param entityRecordValue
	 * @return
	 */
	protected Entity convertRecordToEntity(Record entityRecordValue) {

		logger.debug("Converting the Record to Entity");

		// Metadata is looked up by record id; any exception during the lookup is logged and leaves
		// it null, and that null is then passed to createEntity.
		EntityMetadata entityMetadata = null;
		try {
			entityMetadata = (EntityMetadata) dataAdapterData.getRelatedEntityMetadataMap().get(entityRecordValue.getId());
		} catch (Exception e) {
			logger.error("Error formatting the metadata string", e);
		}

		Entity entity = dataAdapterData.getDataAdapter().createEntity(entityMetadata);

		ArrayList<com.solvavo.middleware.dataobject.Param> paramsList = entityRecordValue.getParams();

		// Values go in exactly as getValue returns them, with no date parsing, so the formatting
		// applied by setParamValue is not reversed here.
		for (com.solvavo.middleware.dataobject.Param param : paramsList) {
			entity.setFieldValue(param.getName(), param.getValue());
		}

		ArrayList<Dataset> datasetList = entityRecordValue.getDatasets();
		// Nested datasets recurse through convertDatasettoEntityList, keyed by each dataset's id.
		for (Dataset dataset : datasetList) {
			entity.setRelatedEntities(dataset.getId(), convertDatasettoEntityList(dataset));
		}
		return entity;
	}
}

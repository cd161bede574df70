/*
 * Base for operations that make one data-adapter call for a request and turn its outcome into the
 * middleware's Result. execute stores the request data and target Result, checks the storage limit
 * where a subclass asks for it, and lets the subclass build its input in preExecuteStep, which
 * must also create dataAdapterAsyncHandler. It then applies adapter reconfiguration, starts the
 * metrics timer and calls executeStep, and any failure goes to the given handler's onError.
 * Helpers convert both ways between the Dataset/Record/Param tree and the adapter's
 * EntityList/Entity model, and also build ServiceInput trees and BinaryField requests with
 * optional byte ranges.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class AbstractOperand<T> implements DataAdapterOperand {

    private static final Logger LOGGER = LogManager.getLogger(AbstractOperand.class);
    /**
     * Config property name; a non-blank value switches the storage check on even when the
     * deployment is not multi-tenant.
     */
    private static final String SERVER_DB_STORAGE_LIMIT = "SERVER_DB_STORAGE_LIMIT";
    private DataAdapterData dataAdapterData;

    /**
     * Target Result set by execute; the setResultParam helpers write into it, so they depend on
     * execute having run. Being volatile, writes to it are visible to other threads that read it
     * later.
     */
    private volatile Result result;
    /**
     * Must be assigned by preExecuteStep, because execute calls startMWMetricsTimer on it right
     * after that step.
     */
    protected DataAdapterAsyncHandler<T> dataAdapterAsyncHandler;
    /**
     * Adapter input built by the subclass in preExecuteStep, such as the BinaryField of a binary
     * operation.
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
        this.dataAdapterData = data;
        this.result = results;
        try {
            // The check is off by default and subclasses opt in by overriding
            // isStorageSizeCheckRequired. An exceeded limit aborts before any input is prepared.
            if (isStorageSizeCheckRequired()) {
                validateStorageSizeLimit();
            }
            LOGGER.debug("Preparing for execute step for {}", getOperandName());
            preExecuteStep(result, asyncHandler);

            addAdapterReconfigurationToContextIfNeeded();

            LOGGER.debug("Calling executeStep for {}", getOperandName());
            dataAdapterAsyncHandler.startMWMetricsTimer();

            // Stores the request's event observer ID in the shared context under
            // "current_serviceID" before the adapter call.
            data.getContext().put("current_serviceID",
                    MiddlewareUtils.getEventObserverID(data.getDataControllerRequest()));

            executeStep();

        } catch (DataAdapterException e) {
            LOGGER.error("Exception during execution of {}", getOperandName(), e);
            asyncHandler.onError(e, this.dataAdapterData.getContext());
        } catch (Exception e) {
            LOGGER.error("Exception during execution of {}", getOperandName(), e);
            asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e.getMessage(), getOpstatusCode(),
                    500), this.dataAdapterData.getContext());
        }
    }

    /**
     * Creates a new storage service on each call and throws when the tenant is over its limit;
     * execute turns that into an onError callback.
     */
    protected void validateStorageSizeLimit() throws DataAdapterException {
        TenantStorageDetailsService tenantStorageDetailsService = new TenantStorageDetailsService();
        if (tenantStorageDetailsService.hasExceededStorageLimit(getDataAdapterData())) {
            LOGGER.error("Server Storage Limit exceeded.");
            throw new DataAdapterException("Server Storage Limit exceeded.");
        }
    }

    /**
     * True for multi-tenant deployments or when SERVER_DB_STORAGE_LIMIT is configured; a subclass
     * can return this from isStorageSizeCheckRequired.
     */
    protected boolean isStorageSizeCheckDefined() {
        return TenantUtilities.isMultiTenant()
                || StringUtils.isNotBlank(ConfigUtility.getProperty(SERVER_DB_STORAGE_LIMIT));
    }

    protected boolean isStorageSizeCheckRequired() {
        return false;
    }

    /**
     * Builds a Dataset with id name holding one Record per entity, in list order. Related entities
     * recurse through convertEntityToRecord, so nesting follows the entity graph.
     */
    protected Dataset convertEntityListToDataset(EntityList entityList, String name) {
        LOGGER.debug("Converting the EntityList to Dataset.");
        Dataset dataset = new Dataset();
        dataset.setId(name);
        for (Entity entity : entityList.getEntities()) {
            dataset.addRecord(convertEntityToRecord(entity));
        }
        return dataset;
    }

    protected Record convertEntityToRecord(Entity entity) {
        LOGGER.debug("Converting the Entity to Record.");
        Record rec = new Record();
        // Record id is the entity name. Each field becomes a Param, and each related entity list
        // becomes a child Dataset whose id is the relation name.
        rec.setId(entity.getEntityName());

        for (String fieldName : entity.getFieldNames()) {
            rec.addParam(setParamValue(entity, fieldName));
        }

        Map<String, EntityList> relatedEntityMap = entity.getRelatedEntityMap();
        if (relatedEntityMap != null && relatedEntityMap.size() > 0) {
            for (String relatedName : relatedEntityMap.keySet()) {
                rec.addDataset(convertEntityListToDataset(relatedEntityMap.get(relatedName), relatedName));
            }
        }
        return rec;
    }

    /**
     * Formats a field by the service input param of the same name, when there is one. A Date
     * declared with data type "date" is printed with its format pattern when one is set; otherwise
     * it is printed as an xsd:dateTime string in UTC. Other non-null values keep both their string
     * and object forms, and a null field gives a param with null value and object.
     */
    protected Param setParamValue(Entity entity, String fieldName) {
        Param outputParam = new Param();
        outputParam.setName(fieldName);
        Object fieldValue = entity.getFieldValue(fieldName);
        // With no input param map, no declared formatting applies and the value falls through to
        // the plain toString branches.
        com.solvavo.middleware.registry.vo.Param inputParam = dataAdapterData.getServiceInputParams() != null
                ? (com.solvavo.middleware.registry.vo.Param) dataAdapterData.getServiceInputParams().get(fieldName)
                : null;
        if (inputParam != null && fieldValue != null) {
            String formatValue = inputParam.getFormatvalue();
            if ("date".equalsIgnoreCase(inputParam.getDataType())
                    && fieldValue instanceof Date) {
                try {
                    if (StringUtils.isNotBlank(formatValue)) {
                        SimpleDateFormat sdfr = new SimpleDateFormat(formatValue);
                        outputParam.setFormatValue(formatValue);
                        outputParam.setFormat("Date");
                        outputParam.setValue(sdfr.format((Date)fieldValue));
                    } else {
                        // Without a pattern, the date goes through a UTC Calendar, so the output
                        // does not depend on the server's default time zone.
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));
                        cal.setTime((Date)fieldValue);
                        outputParam.setValue(DatatypeConverter.printDateTime(cal));
                    }
                } catch (Exception ex) {
                    LOGGER.error("Unable to format the value", ex);
                    outputParam.setValue(fieldValue.toString());
                }
            } else {
                outputParam.setValue(fieldValue.toString());
                outputParam.setObjectValue(fieldValue);
            }
        } else if (fieldValue != null) {
            outputParam.setValue(fieldValue.toString());
            outputParam.setObjectValue(fieldValue);
        } else {
            outputParam.setValue((String)fieldValue);
            outputParam.setObjectValue(fieldValue);
        }
        return outputParam;
    }

    /**
     * Returns the entity already held by the data, if any. Otherwise it creates one from the
     * metadata and fills it from the input map: Dataset values become related entity lists, and
     * every other value becomes a plain field value.
     */
    protected Entity prepareEntity() throws DataAdapterException {
        Entity entity = dataAdapterData.getEntity();
        if (entity == null) {
            entity = dataAdapterData.getDataAdapter()
                    .createEntity((EntityMetadata)dataAdapterData.getMetadata());
            Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();
            if (entity != null && inputObjectMap != null) {
                Set<String> fieldKeySet = inputObjectMap.keySet();
                for (String fieldKey : fieldKeySet) {
                    // Matched ignoring case here, so a key such as "CacheId" is dropped as well.
                    if (!"cacheid".equalsIgnoreCase(fieldKey)) {
                        Object fieldValue = inputObjectMap.get(fieldKey);
                        if (fieldValue instanceof Dataset) {
                            entity.setRelatedEntities(fieldKey,
                                    convertDatasettoEntityList((Dataset)inputObjectMap.get(fieldKey)));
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
     * With a non-empty input map, builds a ServiceInputObject whose children mirror the map
     * values. With a null or empty map, returns the data's prepared service data cast to
     * ServiceInput instead.
     */
    protected ServiceInput prepareGenericInputCollection() {
        Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();
        ServiceInput serviceInput;
        if(dataAdapterData.getInputMap() != null && !dataAdapterData.getInputMap().isEmpty()){
            Set<String> fieldKeySet = inputObjectMap.keySet();
            serviceInput = new ServiceInputObject();
            // Here "cacheid" is matched exactly, so only the lower-case key is excluded.
            fieldKeySet.stream().filter(fieldKey -> !("cacheid".equals(fieldKey))).forEach(fieldKey -> {
                Object fieldValue = inputObjectMap.get(fieldKey);
                prepareInputCollectionRecursive(fieldKey, fieldValue, serviceInput);
            });

        } else {
            serviceInput = (ServiceInput) dataAdapterData.getServiceData();
        }
        return serviceInput;
    }

    /**
     * Maps a value by its type. A Dataset becomes a ServiceInputList named by its id with one
     * child per record, and a Record becomes a ServiceInputObject holding its params, nested
     * records and datasets. A Param becomes a ServiceInputParam under its own name, and any other
     * value becomes a ServiceInputParam under fieldKey. For example, the map entry id=5 yields one
     * ServiceInputParam named "id" with value 5.
     */
    void prepareInputCollectionRecursive(String fieldKey, Object fieldValue, ServiceInput serviceInput){

        if (fieldValue instanceof Dataset) {

            Dataset dataSet = (Dataset)fieldValue;
            ServiceInputList serviceInputList = new ServiceInputList(dataSet.getId());
            for (Record record : dataSet.getAllRecords()) {
                prepareInputCollectionRecursive(dataSet.getId(), record, serviceInputList);
            }
            serviceInput.addParamRecordDataset(serviceInputList);

        } else if (fieldValue instanceof Record) {

            Record record = (Record)fieldValue;
            ServiceInputObject serviceInputObject = new ServiceInputObject(record.getId());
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

            Param param = (Param)fieldValue;
            // Passes the param's object value rather than its string form, so typed values reach
            // the adapter unchanged.
            serviceInput.addParamRecordDataset(new ServiceInputParam(param.getName(),
                    param.getObjectValue()));

        } else {
            serviceInput.addParamRecordDataset(new ServiceInputParam(fieldKey, fieldValue));
        }

    }

    private EntityList convertDatasettoEntityList(Dataset dataset) throws DataAdapterException {
        EntityList entityList = new EntityList();
        for (Record record : dataset.getAllRecords()) {
            entityList.addEntity(convertRecordToEntity(record));
        }
        return entityList;
    }

    /**
     * Requires metadata for the record's id in the related entity metadata map and throws
     * DATA_ADAPTER_METADATA_NOT_FOUND when it is absent. Params are set from their string values,
     * unlike prepareEntity, which copies the input map objects as they are.
     */
    protected Entity convertRecordToEntity(Record entityRecordValue) throws DataAdapterException {
        LOGGER.debug("Converting the Record to Entity");
        EntityMetadata entityMetadata = null;
        if (dataAdapterData.getRelatedEntityMetadataMap().containsKey(entityRecordValue.getId())) {
            entityMetadata = (EntityMetadata) dataAdapterData.getRelatedEntityMetadataMap()
                    .get(entityRecordValue.getId());
        } else {
            throw DataAdapterExceptionHelper.getDataAdapterException(
                    Opstatus.DATA_ADAPTER_METADATA_NOT_FOUND.getMessage(entityRecordValue.getId()),
                    Opstatus.DATA_ADAPTER_METADATA_NOT_FOUND.getCode());
        }

        Entity entity = dataAdapterData.getDataAdapter().createEntity(entityMetadata);
        for (Param param : entityRecordValue.getAllParams()) {
            entity.setFieldValue(param.getName(), param.getValue());
        }
        for (Dataset dataset : entityRecordValue.getAllDatasets()) {
            entity.setRelatedEntities(dataset.getId(), convertDatasettoEntityList(dataset));
        }
        return entity;
    }

    /**
     * Builds a binary request from the input map and skips null values. "data" is read as an
     * upload and supplies the content and its total byte count, "fieldName" names the field,
     * "fileName" goes into the binary context, and any other key becomes an attribute.
     */
    protected BinaryField prepareBinaryField() throws DataAdapterException {
        LOGGER.debug("Preparing binary field");
        Map<String, Object> inputObjectMap = dataAdapterData.getInputMap();
        BinaryField binaryField = new BinaryField();

        binaryField.setEntityMetadata((EntityMetadata) dataAdapterData.getMetadata());

        if (inputObjectMap != null) {
            for (Map.Entry<String, Object> param : inputObjectMap.entrySet()) {
                String paramName = param.getKey();
                Object fieldValue = inputObjectMap.get(paramName);

                if (fieldValue != null) {
                    if (BinaryOperandAttributes.data.name().equals(paramName)) {
                        UploadFileContainer uploadContainer = BinaryOperandUtils.getUploadedFileDataField(
                                fieldValue, dataAdapterData);
                        createBinaryContent(binaryField, uploadContainer.getFieldValue(),
                                uploadContainer.getContentType());

                        binaryField.getBinaryContext().put(BinaryContextParamType.CONTENT_LENGTH,
                                uploadContainer.getTotalBytes());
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

        // When the type is "bytes", the content is requested as a stream. A Range header, if sent,
        // is validated and turned into byte ranges, and an invalid header fails the whole
        // operation.
        String outputDataType = getBinaryResponseType();

        if ("bytes".equalsIgnoreCase(outputDataType)) {
            binaryField.setRequestType(BinaryContent.BINARY_CONTENT_TYPE.STREAM);
        }

        if (outputDataType != null && "bytes".equalsIgnoreCase(outputDataType)) {
            String rangeHeader = dataAdapterData.getDataControllerRequest().getHeader("Range");
            if (rangeHeader != null) {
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
     * The request parameter "type" takes precedence over an input map entry of the same name.
     */
    protected String getBinaryResponseType() {
        return dataAdapterData.getDataControllerRequest().getParameter("type") == null
                ? (String) dataAdapterData.getInputMap().get("type")
                : dataAdapterData.getDataControllerRequest().getParameter("type");
    }

    protected void createBinaryContent(BinaryField binaryField, Object fieldValue,
            BinaryContent.BINARY_CONTENT_TYPE contentType) throws DataAdapterException {
        LOGGER.debug("Creating binary content.");
        // The content is built by the adapter's own binary adapter from the raw value and the
        // upload's content type.
        BinaryContent binaryContent = getDataAdapterData().getDataAdapter().getBinaryAdapter()
                .createBinaryContent(fieldValue, contentType);
        binaryField.setContent(binaryContent);
    }

    /**
     * Wraps one entity as a one-record dataset named after the operation's metadata and appends it
     * to the given result.
     */
    protected void setDatasetToResult(Result result, Entity entity) {
        LOGGER.debug("Setting dataset to result.");
        EntityList entityList = new EntityList();
        entityList.addEntity(entity);
        result.addDataset(convertEntityListToDataset(entityList, dataAdapterData.getMetadata().getName()));
    }

    protected void setResultParamString(String key, String value) {
        result.addStringParam(key, value);
    }

    protected void setResultParamInt(String key, int value) {
        result.addIntParam(key, value);
    }

    /**
     * Must set dataAdapterAsyncHandler and normally preparedResult; execute calls it after the
     * storage check and before reconfiguration and executeStep.
     */
    protected abstract void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler)
            throws DataAdapterException;

    protected abstract void executeStep() throws DataAdapterException;

    /**
     * Writes the adapter's typed result into the Result; BinaryOperand, for instance, copies
     * attributes as string params.
     */
    protected abstract void processResults(T dataAdapterResult) throws DataAdapterException;

    protected abstract String getOperandName();

    /**
     * Opstatus code that execute uses when it wraps an exception that is not a
     * DataAdapterException.
     */
    protected abstract int getOpstatusCode();

    /**
     * Runs only when the adapter's reconfiguration handler supports it. It parses the JSON stored
     * in the service config param and loads the settings into this request's adapter context, with
     * an empty map of overrides.
     */
    private void addAdapterReconfigurationToContextIfNeeded() throws DataAdapterException {
        if(getDataAdapterData().getDataAdapter().getRuntimeReconfigurationHandler().supportsRuntimeReconfiguration()){
            LOGGER.debug("Adding Reconfiguration to the adapter's context");
            String reconfigPropsJson = dataAdapterData.getServiceMetadata().getServiceConfigParamByParamName("KONY_ADAPTER_RECONFIGURATION_INFO");
            getDataAdapterData()
                .getDataAdapter()
                .getRuntimeReconfigurationHandler()
                .fromJSON(reconfigPropsJson)
                .loadIntoContext(getDataAdapterData().getContext(), Collections.emptyMap());
        }
    }
}

/*
 * Invokes a data adapter service and maps its output tree onto a Result. preExecuteStep builds the
 * ServiceInput once and keeps it in inputCollection for executeStep. The returned tree must start
 * with a ServiceOutputList; its children are then turned into datasets (lists), records (objects)
 * or params. Nested objects are walked recursively through assignRecordToResult and
 * assignDataSetToResult, which call each other for lists inside records.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.adapter.service.runtime.ServiceOutputList;
import com.wellato.adapter.service.runtime.ServiceOutputObject;
import com.wellato.adapter.service.runtime.ServiceOutputParam;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.Opstatus;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceOperand extends AbstractOperand<ServiceOutput> {

    private static final Logger LOGGER = LogManager.getLogger(ServiceOperand.class);
    private ServiceInput inputCollection;

    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
        dataAdapterAsyncHandler = new DataAdapterAsyncHandler<>(this, asyncHandler);
        // to prepare ServiceInput
        inputCollection = prepareGenericInputCollection();
    }

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().invokeService((ServiceMetadata) getDataAdapterData().getMetadata(),
                inputCollection, getDataAdapterData().getContext(), getDataAdapterData().getCriteria(),
                dataAdapterAsyncHandler);
    }

    @Override
    protected void processResults(ServiceOutput dataAdapterResult) throws DataAdapterException {
        if (dataAdapterResult != null) {
            // A null output adds nothing, while any non-null output that is not a list fails with
            // the service operator error code.
            if (!(dataAdapterResult instanceof ServiceOutputList)) {
                throw DataAdapterExceptionHelper.getDataAdapterException(
                        "The top level ServiceOutput should be of type ServiceOutputList and represent Result", Opstatus.DATA_ADAPTER_SERVICE_OPERATOR_ERROR.getCode());
            }
            prepareResults(dataAdapterResult, getResult());
        }
    }

    /**
     * Extracts data recursively from the given {@link ServiceData} and construct a {@link Result} object<br>
     * Up on the {@link ServiceData}'s actual implementation, the contents are assigned into a {@link Dataset} or
     * {@link Record} or {@link Param}
     * 
     * @param serviceOutput
     *            carrying the data
     * @param results
     *            to be updated
     */
    private void prepareResults(ServiceData serviceOutput, Result results) {
        List<ServiceData> outCollection = serviceOutput.getParamRecordDataset();
        // Counts unnamed datasets only: with unnamed, named "x" and unnamed lists the ids become
        // "records", "x" and "records1".
        int counter = 0;
        for (ServiceData aCollection : outCollection) {
            if (aCollection instanceof ServiceOutputList) {
                Dataset dataSet = new Dataset();
                if (StringUtils.isNotBlank(aCollection.getName())) {
                    dataSet.setId(aCollection.getName());
                } else {
                    String dataSetID = counter == 0 ? "records"
                            : "records" + counter;
                    dataSet.setId(dataSetID);
                    counter++;
                }
                assignDataSetToResult((ServiceOutputList) aCollection, dataSet);
                results.addDataset(dataSet);
            } else if (aCollection instanceof ServiceOutputObject) {
                Record record = new Record();
                // Every top-level record starts with the id "record"; assignRecordToResult
                // replaces it when the object's name is non-null and non-empty.
                record.setId("record");

                assignRecordToResult((ServiceOutputObject) aCollection, record);
                results.addRecord(record);
            } else if (aCollection instanceof ServiceOutputParam) {
                // Top-level params are added straight to the result, in the order the output lists
                // them.
                results.addParam(assignParamToResult((ServiceOutputParam) aCollection));
            }
        }
    }

    /*
     * recursive if the value of the record is another record
     */
    private void assignRecordToResult(ServiceOutputObject serviceOutOject, Record record) {
        List<ServiceData> paramList = serviceOutOject.getParamRecordDataset();
        // Nested child records get no default id, so an unnamed child keeps whatever id a new
        // Record has.
        if (serviceOutOject.getName() != null && !serviceOutOject.getName().isEmpty()) {
            record.setId(serviceOutOject.getName());
        }
        for (ServiceData serviceParam : paramList) {
            if (serviceParam instanceof ServiceOutputParam) {
                record.addParam(assignParamToResult((ServiceOutputParam) serviceParam));
            } else if (serviceParam instanceof ServiceOutputObject) {
                Record childRecord = new Record();
                assignRecordToResult((ServiceOutputObject) serviceParam, childRecord);
                record.addRecord(childRecord);
            } else if (serviceParam instanceof ServiceOutputList) {
                Dataset dataSet = new Dataset();
                // Unlike at top level, a nested list's dataset id is its name as it is, with no
                // "records" fallback for blank names.
                dataSet.setId(((ServiceOutputList) serviceParam).getName());
                assignDataSetToResult((ServiceOutputList) serviceParam, dataSet);
                record.addDataset(dataSet);
            }
        }
    }

    /*
     * To fetch the parameter value from ServiceOutputParam and assign to Param
     */
    protected Param assignParamToResult(ServiceOutputParam serviceOutParam) {
        Param param = new Param();
        param.setName(serviceOutParam.getName());

        Object value = serviceOutParam.getValue();
        // A null value is set as a null string value.
        if (value == null) {
            param.setValue(null);
        } else if (value instanceof List) {
            // Lists keep their object form and are tagged "collection"; BinaryData keeps its
            // object form with no type; anything else becomes its string form, e.g. Integer 42
            // becomes "42".
            param.setObjectValue(value);
            param.setType("collection");
        } else if (value instanceof BinaryData) {
            param.setObjectValue(value);
        } else {
            param.setValue(value.toString());
        }
        return param;
    }

    /*
     * Assigns the records of the list to the dataset
     */
    private void assignDataSetToResult(ServiceOutputList serviceOutList, Dataset aDataSet) {
        List<ServiceData> recordsList = serviceOutList.getParamRecordDataset();
        // Only objects become dataset records; lists or params directly inside a list are logged
        // at debug level and dropped.
        for (ServiceData aServiceOutOject : recordsList) {
            if (aServiceOutOject instanceof ServiceOutputObject) {
                Record record = new Record();
                assignRecordToResult((ServiceOutputObject) aServiceOutOject, record);
                aDataSet.addRecord(record);
            } else if (aServiceOutOject instanceof ServiceOutputList) {
                LOGGER.debug("No support for dataset in dataset");
            } else if (aServiceOutOject instanceof ServiceOutputParam) {
                LOGGER.debug("No support for params in dataset");
            }
        }
    }

    @Override
    protected String getOperandName() {
        return "service";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_SERVICE_OPERATOR_ERROR.getCode();
    }
}

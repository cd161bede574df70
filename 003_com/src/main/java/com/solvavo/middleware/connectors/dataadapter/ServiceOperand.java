/*
 * Invokes a data adapter service and maps its output tree into a Result. Input params are turned
 * into a ServiceInput before execution and passed with the metadata, context and criteria. The
 * top-level output must be a ServiceOutputList. Its children become datasets, records or params;
 * nested objects and lists are converted recursively into sub-records and datasets.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ServiceOperand extends AbstractOperand<ServiceOutput> {

    private final static Logger LOGGER = LogManager.getLogger(ServiceOperand.class);

    /**
     * Set in preExecuteStep and read in executeStep, so a skipped preExecuteStep would pass null
     * to invokeService.
     */
    private ServiceInput inputCollection;

    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
        setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<>(this, asyncHandler));

        // Create ServiceInput from the input params
        inputCollection = prepareGenericInputCollection();
    }

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().invokeService((ServiceMetadata) getDataAdapterData().getMetadata(), inputCollection,
                getDataAdapterData().getContext(), getDataAdapterData().getCriteria(), getDataAdapterAsyncHandler());
    }

    @Override
    protected void processResults(ServiceOutput dataAdapterResult) throws DataAdapterException {
        if (dataAdapterResult != null) {
            // A non-list top level fails with the service error code; a null output leaves the
            // result empty.
            if (dataAdapterResult instanceof ServiceOutputList) {
                prepareResults(dataAdapterResult, getResult());
            } else {
                throw DataAdapterExceptionHelper.getDataAdapterException(
                        "The top level ServiceOutput should be of type ServiceOutputList and represent Result",
                        Opstatus.DATA_ADAPTER_SERVICE_OPERATOR_ERROR.getCode());
            }
        }
    }

    /**
     * Unnamed datasets get ids from a counter that advances only for them: unnamed, "acc", unnamed
     * yields "records", "acc", "records1". Objects become records with default id "record", and
     * params become result params; any other ServiceData child is ignored.
     */
    private void prepareResults(ServiceData serviceOutput, Result results) {
        List<ServiceData> outCollection = serviceOutput.getParamRecordDataset();
        int counter = 0;
        for (ServiceData aCollection : outCollection) {
            if (aCollection instanceof ServiceOutputList) {
                Dataset dataSet = new Dataset();
                if (StringUtils.isNotBlank(aCollection.getName())) {
                    dataSet.setId(aCollection.getName());
                } else {
                    String dataSetID = (counter == 0) ? "records" : "records" + counter;
                    dataSet.setId(dataSetID);
                    counter++;
                }
                assignDataSetToResult((ServiceOutputList) aCollection, dataSet);
                results.addDataset(dataSet);
            } else if (aCollection instanceof ServiceOutputObject) {
                Record record = new Record();
                // The default id; assignRecordToResult replaces it when the object has a non-empty
                // name.
                record.setId("record");
                assignRecordToResult((ServiceOutputObject) aCollection, record);
                results.addRecord(record);
            } else if (aCollection instanceof ServiceOutputParam) {
                results.addParam(assignParamToResult((ServiceOutputParam) aCollection));
            }
        }
    }

    /**
     * Recurses through nested data. Params are added to the record, nested objects become
     * sub-records without a default id, and nested lists become datasets named with the list's
     * name as is. Unlike the top level, there is no "records" fallback.
     */
    private void assignRecordToResult(ServiceOutputObject serviceOutOject, Record record) {
        List<ServiceData> paramList = serviceOutOject.getParamRecordDataset();
        if (serviceOutOject.getName() != null && !serviceOutOject.getName().isEmpty()) {
            record.setId(serviceOutOject.getName());
        }

        for (ServiceData serviceParam : paramList) {
            if (serviceParam instanceof ServiceOutputParam) {
                record.addParam(assignParamToResult((ServiceOutputParam) serviceParam));
            } else if (serviceParam instanceof ServiceOutputObject) {
                Record record2 = new Record();
                assignRecordToResult((ServiceOutputObject) serviceParam, record2);
                record.addRecord(record2);
            } else if (serviceParam instanceof ServiceOutputList) {
                Dataset dataSet = new Dataset();
                dataSet.setId(((ServiceOutputList) serviceParam).getName());
                assignDataSetToResult((ServiceOutputList) serviceParam, dataSet);
                record.addDataset(dataSet);
            }
        }

    }

    /**
     * Null becomes a null value; a List becomes an object value typed "collection"; BinaryData
     * becomes an object value with no type. Anything else is stored via toString, e.g. Integer 42
     * gives "42".
     */
    protected Param assignParamToResult(ServiceOutputParam serviceOutParam) {

        Param param = new Param();
        param.setName(serviceOutParam.getName());

        Object value = serviceOutParam.getValue();
        if (value == null) {
            param.setValue(null);
        } else if (value instanceof List) {
            // complex param in result
            param.setObjectValue(value);
            param.setType("collection");
        } else if (value instanceof BinaryData) {
            // complex binary content
            param.setObjectValue(value);
        } else {
            param.setValue(value.toString());
        }

        return param;
    }

    /**
     * Only objects become dataset records; nested lists and params are logged at debug level and
     * dropped.
     */
    private void assignDataSetToResult(ServiceOutputList serviceOutList, Dataset aDataSet) {

        List<ServiceData> recordsList = serviceOutList.getParamRecordDataset();

        for (ServiceData aServiceOutOject : recordsList) {
            if (aServiceOutOject instanceof ServiceOutputObject) {
                Record record = new Record();
                assignRecordToResult((ServiceOutputObject) aServiceOutOject, record);
                aDataSet.addRecord(record);
            } else if (aServiceOutOject instanceof ServiceOutputList) {
                // this feature is  not yet supported
                LOGGER.debug("No support for dataset in dataset");
            } else if (aServiceOutOject instanceof ServiceOutputParam) {
                // ideally this should not come here.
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

/*
 * Calls a service through the data adapter and maps the nested ServiceOutput tree it returns into
 * the Result's datasets, records and params. preExecuteStep sets the async handler and builds the
 * input, and it must run before executeStep, which sends both. processResults requires a
 * ServiceOutputList at the top and hands it to prepareResults. prepareResults turns each child
 * list into a dataset, each object into a record and each param into a param. assignRecordToResult
 * recurses through nested objects and lists, while assignDataSetToResult keeps only objects.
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
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class ServiceOperand extends AbstractOperand<ServiceOutput> {
    private static final Logger LOGGER = Logger.getLogger(ServiceOperand.class);
    /**
     * Input built in preExecuteStep and kept until executeStep sends it. It stays null if
     * executeStep runs first.
     */
    private ServiceInput inputCollection;

    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
        Optional<TemnSpan> traceId = Tracer.createSpan(this.getClass(), "preExecuteStep");
        // The try makes sure the span is stopped even when building the input throws.
        try {
            setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<>(this, asyncHandler));
            inputCollection = prepareGenericInputCollection();
        } finally {
            Tracer.stopSpan(traceId);
        }
    }

    @Override
    protected void executeStep() throws DataAdapterException {
        Optional<TemnSpan> traceId = Tracer.createSpan(this.getClass(), "executeStep");
        try {
            getDataAdapterData().getDataAdapter().invokeService((ServiceMetadata) getDataAdapterData().getMetadata(),
                    inputCollection, getDataAdapterData().getContext(), getDataAdapterData().getCriteria(),
                    this.getDataAdapterAsyncHandler());
        } finally {
            Tracer.stopSpan(traceId);
        }
    }

    @Override
    protected void processResults(ServiceOutput dataAdapterResult) throws DataAdapterException {
        Optional<TemnSpan> traceId = Tracer.createSpan(this.getClass(), "processResults");
        try {
            if (dataAdapterResult != null) {
                // Any top-level type other than a list is rejected with the service error code. A
                // null output is skipped, so nothing is added to the result.
                if (!(dataAdapterResult instanceof ServiceOutputList))
                    throw DataAdapterExceptionHelper.getDataAdapterException("The top level ServiceOutput should be of type" +
                            " ServiceOutputList and represent Result", Opstatus.DATA_ADAPTER_SERVICE_OPERATOR_ERROR.getCode());
                // Only the children of the top-level list are mapped, so that list's own name
                // never reaches the result.
                prepareResults(dataAdapterResult, getResult());
            }
        } finally {
            Tracer.stopSpan(traceId);
        }
    }


    private void prepareResults(ServiceData serviceOutput, Result results) {
        List<ServiceData> outCollection = serviceOutput.getParamRecordDataset();
        // Numbers only the unnamed lists. For children [unnamed list, list "accounts", unnamed
        // list], the ids come out as "records", "accounts", "records1".
        int counter = 0;
        for (ServiceData aCollection : outCollection) {
            if (aCollection instanceof ServiceOutputList) {
                Dataset dataSet = new Dataset();
                if (StringUtils.isNotBlank(aCollection.getName())) {
                    dataSet.setId(aCollection.getName());
                } else {
                    String dataSetID;
                    if (counter == 0) {
                        dataSetID = "records";
                    } else {
                        dataSetID = "records" + counter;
                    }
                    dataSet.setId(dataSetID);
                    ++counter;
                }
                assignDataSetToResult((ServiceOutputList) aCollection, dataSet);
                results.addDataset(dataSet);
            } else if (aCollection instanceof ServiceOutputObject) {

                // Every top-level object starts with the id "record", and assignRecordToResult
                // replaces it only when the object has a non-empty name. Two unnamed objects
                // therefore share the same id.
                Record record = new Record();
                record.setId("record");
                assignRecordToResult((ServiceOutputObject) aCollection, record);
                results.addRecord(record);
            } else if (aCollection instanceof ServiceOutputParam) {
                // Children of any other ServiceData type fall through every branch and are dropped
                // without a log.
                results.addParam(assignParamToResult((ServiceOutputParam) aCollection));
            }
        }
    }

    private void assignRecordToResult(ServiceOutputObject serviceOutOject, Record record) {
        List<ServiceData> paramList = serviceOutOject.getParamRecordDataset();
        // A null or empty name leaves the id the caller set. Nested records made here get no id at
        // all in that case.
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
     * Converts one output param by the type of its value. Null stays null, and a List is stored as
     * an object value typed "collection". BinaryData is stored as an object value with no type,
     * and anything else becomes its toString, so an Integer 42 becomes "42".
     */
    protected Param assignParamToResult(ServiceOutputParam serviceOutParam) {
        Param param = new Param();
        param.setName(serviceOutParam.getName());
        Object value = serviceOutParam.getValue();

        if (value == null) {
            param.setValue(null);
        } else if (value instanceof List) {
            param.setObjectValue(value);
            param.setType("collection");
        } else if (value instanceof BinaryData) {
            param.setObjectValue(value);
        } else {
            param.setValue(value.toString());
        }
        return param;
    }

    private void assignDataSetToResult(ServiceOutputList serviceOutList, Dataset aDataSet) {
        List<ServiceData> recordsList = serviceOutList.getParamRecordDataset();
        // Only objects become records here. Nested lists and params are dropped with just a debug
        // log.
        for (ServiceData aServiceOutOject : recordsList) {
            if (aServiceOutOject instanceof ServiceOutputObject) {
                Record record = new Record();
                assignRecordToResult((ServiceOutputObject) aServiceOutOject, record);
                aDataSet.addRecord(record);
            } else if (aServiceOutOject instanceof ServiceOutputList) {
                LOGGER.D().debugLog(Logger.T, "No support for dataset in dataset");
            } else if (aServiceOutOject instanceof ServiceOutputParam) {
                LOGGER.D().debugLog(Logger.T, "No support for params in dataset");
            }
        }
    }

    @Override
    protected String getOperandName() {
        // Name this operand reports for itself.
        return "service";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_SERVICE_OPERATOR_ERROR.getCode();
    }
}

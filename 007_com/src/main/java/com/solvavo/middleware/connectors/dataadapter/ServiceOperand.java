/*
 * Invokes a data adapter service and converts its ServiceOutput tree into a Result. preExecuteStep
 * creates the async handler and the generic input collection, and executeStep hands both to
 * invokeService along with metadata, context and criteria. processResults accepts only a
 * ServiceOutputList at the top level. prepareResults then walks its children, turning lists into
 * datasets, objects into records and params into params. assignRecordToResult recurses through
 * nested objects and lists, while assignDataSetToResult keeps only object entries as records.
 */
package com.solvavo.middleware.connectors.dataadapter;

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
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation for the service operand of the data adapter connector. This class prepares
 * the generic input for the operand and invokes the data adapter service.
 */
public class ServiceOperand extends AbstractOperand<ServiceOutput> {

    private static final Logger LOGGER = Logger.getLogger(ServiceOperand.class);

    /**
     * Set in preExecuteStep and read in executeStep, so the two steps must run in that order.
     */
    private ServiceInput inputCollection;

    /**
     * Prepares the generic input collection used when invoking the data adapter service.
     */
    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {

        dataAdapterAsyncHandler = new DataAdapterAsyncHandler<ServiceOutput>(this, asyncHandler);
        inputCollection = this.prepareGenericInputCollection();

    }

    @Override
    protected void executeStep() throws DataAdapterException {
        // The generic metadata is cast to the service metadata type; any other metadata type fails
        // here with a ClassCastException.
        this.getDataAdapterData().getDataAdapter().invokeService((ServiceMetadata) this.getDataAdapterData().getMetadata(),
                inputCollection, this.getDataAdapterData().getContext(), this.getDataAdapterData().getCriteria(),
                dataAdapterAsyncHandler);

    }

    @Override
    protected void processResults(ServiceOutput dataAdapterResult) throws DataAdapterException {
        // A null output is not an error; the result is simply left unchanged.
        if (dataAdapterResult != null) {
            if (dataAdapterResult instanceof ServiceOutputList) {
                prepareResults(dataAdapterResult, this.getResult());
            } else {
                // Any other ServiceOutput subtype is rejected, because the top level is mapped
                // directly onto the Result.
                throw new DataAdapterException(DataAdapterConnectorException.SERVICE_OPERATOR_ERROR,
                        "The top level ServiceOutput Should be of type ServiceOutputList and represent Result");
            }

        }

    }

    /*
     * Prepares result OBJECT recursively, based on the service object
     */
    private void prepareResults(ServiceData serviceOutput, Result results) {
        List<ServiceData> outCollection = serviceOutput.getParamRecordDataset();
        ServiceData aCollection;
        Param param;
        // Numbers top-level datasets and is only incremented for lists. For example, three lists
        // get the ids "records", "records2" and "records3", regardless of any objects or params
        // between them.
        int counter = 1;
        Iterator<ServiceData> collectionIter = outCollection.iterator();
        while (collectionIter.hasNext()) {
            aCollection = collectionIter.next();
            if (aCollection instanceof ServiceOutputList) {
                Dataset dataSet = new Dataset();
                String dataSetID = (counter == 1) ? "records" : "records" + counter;
                dataSet.setId(dataSetID);
                this.assignDataSetToResult((ServiceOutputList) aCollection, dataSet);
                results.setDataSet(dataSet);
                counter += 1;
            } else if (aCollection instanceof ServiceOutputObject) {
                Record record = new Record();
                // Default id for top-level records; assignRecordToResult replaces it when the
                // object has a non-empty name, so unnamed records all share "record".
                record.setID("record");
                this.assignRecordToResult((ServiceOutputObject) aCollection, record);
                results.setRecord(record);
            } else if (aCollection instanceof ServiceOutputParam) {
                param = this.assignParamToResult((ServiceOutputParam) aCollection);
                results.setParam(param);
            }
        }
    }

    private void assignRecordToResult(ServiceOutputObject serviceOutOject, Record record) {
        List<ServiceData> paramList = serviceOutOject.getParamRecordDataset();
        ServiceData serviceParam;
        Param param;
        Record record2;
        Dataset dataSet;

        // A null or empty name keeps the id the caller already set.
        if(serviceOutOject.getName() != null && !serviceOutOject.getName().isEmpty())
        {
            record.setID(serviceOutOject.getName());
        }

        Iterator<ServiceData> paramIter = paramList.iterator();
        while (paramIter.hasNext()) {
            serviceParam = paramIter.next();
            if (serviceParam instanceof ServiceOutputParam) {
                param = assignParamToResult((ServiceOutputParam) serviceParam);
                record.setParam(param);
            } else if (serviceParam instanceof ServiceOutputObject) {
                record2 = new Record();
                // Nested objects are converted recursively, so records can nest to any depth the
                // service output has.
                this.assignRecordToResult((ServiceOutputObject) serviceParam, record2);
                record.setRecord(record2);
            } else if (serviceParam instanceof ServiceOutputList) {
                dataSet = new Dataset();
                // Nested datasets take the list's own name as id, which may be null, unlike the
                // numbered top-level ids.
                dataSet.setId(((ServiceOutputList) serviceParam).getName());
                this.assignDataSetToResult((ServiceOutputList) serviceParam, dataSet);
                record.setDataset(dataSet);
            }
        }
    }

    private Param assignParamToResult(ServiceOutputParam serviceOutParam) {
        Param param = new Param();

        String strValue;
        param.setName(serviceOutParam.getName());
        // The value is converted with toString, and null stays null instead of becoming the text
        // "null".
        strValue = (serviceOutParam.getValue() == null) ? null : serviceOutParam.getValue().toString();
        param.setValue(strValue);
        return param;
    }

    private void assignDataSetToResult(ServiceOutputList serviceOutList, Dataset aDataSet) {

        List<ServiceData> recordsList = serviceOutList.getParamRecordDataset();
        Iterator<ServiceData> recordsIter = recordsList.iterator();

        ServiceData aServiceOutOject;
        Record record;

        while (recordsIter.hasNext()) {

            aServiceOutOject = recordsIter.next();

            if (aServiceOutOject instanceof ServiceOutputObject) {
                record = new Record();
                this.assignRecordToResult((ServiceOutputObject) aServiceOutOject, record);
                aDataSet.setRecord(record);

            } else if (aServiceOutOject instanceof ServiceOutputList) {

                // Lists and params directly inside a dataset are dropped; they are only noted at
                // debug level.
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
    protected String getErrorCode() {

        return DataAdapterConnectorException.SERVICE_OPERATOR_ERROR;
    }

}

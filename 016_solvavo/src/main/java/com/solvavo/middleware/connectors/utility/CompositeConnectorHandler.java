/*
 * Copies the contents of nested result records into request parameters and merges one record's
 * params into another. recordsToRequestParam and datasetToRequestParam call each other to walk
 * records, their datasets and their child records depth first. Each param is passed to
 * addRequestParam_ in walk order.
 */
package com.solvavo.middleware.connectors.utility;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class CompositeConnectorHandler {

    private CompositeConnectorHandler() {
    }

    public static void recordsToRequestParam(List<Record> recordsList, DataControllerRequest request) {
	for (Record record : recordsList) {
	    paramsToRequestParam(record.getAllParams(), request);
	    datasetToRequestParam(record.getAllDatasets(), request);
	    recordsToRequestParam(record.getAllRecords(), request);
	}
    }

    public static void paramsToRequestParam(List<Param> paramList, DataControllerRequest request) {
	for (Param param : paramList) {
	    request.addRequestParam_(param.getName(), param.getValue());
	}
    }

    public static void datasetToRequestParam(List<Dataset> dset, DataControllerRequest request) {
	for (Dataset dataset : dset) {
	    // Null datasets and datasets with no records are skipped.
	    if (dataset != null && dataset.getAllRecords().size() > 0) {
		recordsToRequestParam(dataset.getAllRecords(), request);
	    }
	}
    }

    /**
     * Fills gaps in existRecord from record. A name missing from existRecord is added, and a blank
     * existing value is replaced. A non-blank existing value is kept. Example: existing a="" and
     * b="x" merged with a="1", b="2", c="3" gives a="1", b="x", c="3".
     */
    public static void mergeRecords(Record existRecord, Record record) {
	for (Param param : record.getAllParams()) {
	    Param existParam = existRecord.getParam(param.getName());
	    if (existParam == null) {
		existRecord.addParam(param);
	    } else if (StringUtils.isBlank(existParam.getValue())) {
		existParam.setValue(param.getValue());
	    }
	}
    }
}

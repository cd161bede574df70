package com.solvavo.middleware.connectors.utility;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class CompositeConnectorHandler
{

	private CompositeConnectorHandler()
	{}


	/**
	 * Moves Request Params from Records, Params and Datasets List to Request Params
	 * 
	 * @param recordsList
	 *            Result Records List
	 * @param request
	 *            DataControllerRequest Object
	 */
	public static void recordsToRequestParam(List<Record> recordsList, DataControllerRequest request)
	{
		// Walks nested records depth first, copying params, then dataset records, then child
		// records, so a later name overwrites an earlier one if addRequestParam_ replaces.
		for (Record record : recordsList) {
			// Param
			paramsToRequestParam(record.getAllParams(), request);
			// DataSet
			datasetToRequestParam(record.getAllDatasets(), request);
			// Records
			recordsToRequestParam(record.getAllRecords(), request);
		}
	}


	/**
	 * Moves Request Params from Param List to Request Params
	 * 
	 * @param paramList
	 *            Result Params List
	 * @param request
	 *            DataControllerRequest Object
	 */
	public static void paramsToRequestParam(List<Param> paramList, DataControllerRequest request)
	{
		// Every param is copied by name, duplicates included, in list order.
		for (Param param : paramList) {
			request.addRequestParam_(param.getName(), param.getValue());
		}
	}


	/**
	 * Moves Request Params from DataSet and its Records, Params List to Request Params
	 * 
	 * @param dset
	 *            Result DataSets List
	 * @param request
	 *            DataControllerRequest Object
	 */
	public static void datasetToRequestParam(List<Dataset> dset, DataControllerRequest request)
	{
		for (Dataset dataset : dset) {
			// Null datasets and datasets with no records are skipped.
			if (dataset != null && dataset.getAllRecords().size() > 0) {
				List<Record> dsrecordsList = dataset.getAllRecords();
				recordsToRequestParam(dsrecordsList, request);
			}
		}
	}


	/**
	 * Migrating Params from new Record to Existing Record present in Result
	 * 
	 * @param existRecord
	 * @param record
	 */
	public static void mergeRecords(Record existRecord, Record record)
	{
		// Params missing from existRecord are added; an existing param is replaced only when its
		// value is blank, so non-blank existing values always win.
		List<Param> oldParams = record.getAllParams();
		for (Param param : oldParams) {
			Param existParam = existRecord.getParam(param.getName());
			if (existParam == null) {
				existRecord.addParam(param);
			}
			else {
				if (StringUtils.isBlank(existParam.getValue()))
					existParam.setValue(param.getValue());
			}
		}
	}
}

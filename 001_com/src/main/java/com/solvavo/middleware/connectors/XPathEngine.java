/*
 * Contract for evaluating XPath against a backend response: output params are filled into a
 * Result, registry records and datasets become dataobject ones, and expressions or an operation's
 * error detail evaluate to strings.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;

import java.util.List;

public interface XPathEngine {
	public void fillParams(Result result, List<Param> params,
			DataControllerRequest dcRequest) throws ConnectorException;
	
	/**
	 * Fully qualified return types are needed because the imported Record and Dataset are the
	 * registry vo classes.
	 */
	public List<com.solvavo.middleware.dataobject.Record> fillRecords(
			List<Record> records) throws Exception;
	
	public List<com.solvavo.middleware.dataobject.Dataset> fillDatasets(List<Dataset> datasets) throws Exception;

    public String evalErrorDetailXPath(String operationName);
    public String evalXPath(String xpathStr);
}

/*
 * Contract for XPath evaluation, for filling a service's parameters into a processed Result, and
 * for turning registry records and datasets into their dataobject counterparts.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;

import java.util.List;

public interface XPathEngine {
	void fillParams(Service service, DataControllerRequest requestInstance, Result processedResult)
			throws ConnectorException;

	/**
	 * Both conversion methods declare a bare Exception, so callers must handle any checked
	 * failure.
	 */
	List<com.solvavo.middleware.dataobject.Record> fillRecords(List<Record> list) throws Exception;

	List<com.solvavo.middleware.dataobject.Dataset> fillDatasets(List<Dataset> list) throws Exception;

	String evalErrorDetailXPath(String errorDetailXPath);

	String evalXPath(String xPath);
}

/*
 * Fills output params, records and datasets from their registry definitions by evaluating JSON
 * paths against a response. Each method takes the definitions, the current request, and a parent
 * path that each definition's source is resolved against, so implementations can recurse into
 * nested records and datasets.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

public interface JsonPathEngine {

    public List<com.solvavo.middleware.dataobject.Param> fillParams(
            List<com.solvavo.middleware.registry.vo.Param> sparams, DataControllerRequest request, String parentPath) throws ConnectorException, JSONException, XPathExpressionException;

    public List<com.solvavo.middleware.dataobject.Record> fillRecords(
            List<com.solvavo.middleware.registry.vo.Record> records, DataControllerRequest request, String parentPath) throws ConnectorException, XPathExpressionException;

    public List<com.solvavo.middleware.dataobject.Dataset> fillDatasets(List<com.solvavo.middleware.registry.vo.Dataset> sdatasets, DataControllerRequest request, String parentPath) throws XPathExpressionException, ConnectorException;
}

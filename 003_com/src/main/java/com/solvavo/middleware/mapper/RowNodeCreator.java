/*
 * Builds JSON-backed Row, RowList and RowPrimitive nodes for the mapper. Each new row or list gets
 * RowMetadata for its name, looked up in the app metadata reached through rowMetaData, and the
 * same processing strategy. An empty name yields a ServiceOutputNode instead of a Row, and the
 * name response_out reuses the creator's own rowMetaData, marked as root, rather than building new
 * metadata. Dates are converted through OfflineUtil before being wrapped as JSON primitives.
 */
package com.solvavo.middleware.mapper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.json.JsonNodePrimitive;
import com.solvavo.middleware.appservices.common.util.OfflineUtil;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowList;
import com.solvavo.middleware.request.builder.RowMetadata;
import com.solvavo.middleware.request.builder.RowPrimitive;
import com.solvavo.middleware.request.builder.RowProcessingStrategy;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link RowNodeCreator} is the node creator for the Row Datastructure.
 * 
 *
 */
public class RowNodeCreator extends AbstractNodeCreator {

	/**
	 * Serves two roles: its ObjectMetadata gives access to the app metadata for name lookups, and
	 * the instance itself is attached to response_out rows.
	 */
	private final RowMetadata rowMetaData;
	private final RowProcessingStrategy rowSummaryStrategy;

	public RowNodeCreator(RowMetadata rowMetaData, final RowProcessingStrategy rowSummaryStrategy) {
		this.rowMetaData = rowMetaData;
		this.rowSummaryStrategy = rowSummaryStrategy;
	}

	@Override
	public NodeList createNodeList(String title) {
		RowList rowList = new RowList(new JsonArray());
		ObjectMetadata rowListObjectMetadata = null;
		if (rowMetaData.getObjectMetadata() != null) {
			// When rowMetaData has no ObjectMetadata, the list still gets RowMetadata carrying the
			// title, just with null object metadata.
			rowListObjectMetadata = rowMetaData.getObjectMetadata().getAppMetadata().getObjectMetadata(title);
		}
		rowList.setMetadata(new RowMetadata(rowListObjectMetadata, title));
		rowList.getMetadata().setRowSummaryStrategy(rowSummaryStrategy);
		return rowList;
	}

	@Override
	public NodePrimitive createNodePrimitive(Object value) {
		if (value instanceof Date) {
			// Only java.util.Date values are converted; the reassigned value is what gets wrapped.
			value = OfflineUtil.getUTCDateFromDate(value);
		}

		return new RowPrimitive(JsonNodePrimitive.createJsonPrimitive(value));
	}

	@Override
	public Node createNode(String name) {
		// isEmpty is true for both null and "", so either gives a ServiceOutputNode.
		if (StringUtils.isEmpty(name)) {
			return new ServiceOutputNode();
		} else {
			Row row = new Row(new JsonObject());
			if (name.equals("response_out")) {
				// This mutates the shared rowMetaData, so each response_out row gets this same
				// instance flagged as root.
				rowMetaData.setRootNode(true);
				row.setMetadata(rowMetaData);
			} else {
				ObjectMetadata currentRowObjectMetaData = null;
				if (rowMetaData.getObjectMetadata() != null) {
					currentRowObjectMetaData = rowMetaData.getObjectMetadata().getAppMetadata().getObjectMetadata(name);
				}
				row.setMetadata(new RowMetadata(currentRowObjectMetaData, name));
			}
			row.getMetadata().setRowSummaryStrategy(rowSummaryStrategy);
			return row;
		}
	}
}

/*
 * Creates the JSON-backed nodes that a mapper fills: objects become Row, arrays become RowList and
 * scalars become RowPrimitive, each wrapping a new Gson element. The shared rowMetaData supplies
 * the root metadata. Through its app metadata, it also looks up object metadata for each node by
 * node name. Every Row and RowList receives the single row-processing strategy given at
 * construction.
 */
package com.solvavo.middleware.mapper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;
import com.solvavo.middleware.appservices.common.util.OfflineUtil;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowList;
import com.solvavo.middleware.request.builder.RowMetadata;
import com.solvavo.middleware.request.builder.RowPrimitive;
import com.solvavo.middleware.request.builder.RowProcessingStrategy;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * RowNodeCreator
 * 
 * This is an implementation of NodeCreator that builds Row, RowList and
 * RowPrimitive nodes carrying object metadata.
 * 
 *
 */
public class RowNodeCreator extends AbstractNodeCreator {

    /**
     * Must be non-null, because the creation methods dereference it. The same instance becomes the
     * metadata of the response_out row and is marked as root there.
     */
    RowMetadata rowMetaData = null;
    RowProcessingStrategy rowSummaryStrategy;

    public RowNodeCreator(RowMetadata rowMetaData, RowProcessingStrategy rowSummaryStrategy) {
        this.rowMetaData = rowMetaData;
        this.rowSummaryStrategy = rowSummaryStrategy;
    }

    @Override
    public NodeList createNodeList(String nodeName) {
        RowList rowList = new RowList(new JsonArray());
        ObjectMetadata rowListObjectMetadata = null;
        if (rowMetaData.getObjectMetadata() != null) {
            // Object metadata is looked up by the list's own node name. When the root has none,
            // the list gets null object metadata instead of failing.
            rowListObjectMetadata = rowMetaData.getObjectMetadata().getAppMetadata().getObjectMetadata(nodeName);
        }
        rowList.setMetadata(new RowMetadata(rowListObjectMetadata, nodeName));
        rowList.getMetadata().setRowSummaryStrategy(rowSummaryStrategy);
        return rowList;
    }

    @Override
    public NodePrimitive createNodePrimitive(Object value) {
        // Numbers and booleans keep their JSON types, and Dates become UTC strings through
        // OfflineUtil. Anything else is stored as its toString text.
        if (value instanceof Number) {
            return new RowPrimitive(new JsonPrimitive((Number) value));
        } else if (value instanceof Boolean) {
            return new RowPrimitive(new JsonPrimitive((Boolean) value));
        } else if (value instanceof Date){
        	return new RowPrimitive(new JsonPrimitive(OfflineUtil.getUTCDateFromDate(value)));
        }else {
            // A null value becomes an empty JSON string, not JSON null.
            return value == null ? new RowPrimitive(new JsonPrimitive("")) : new RowPrimitive(new JsonPrimitive(value
                    .toString()));
        }
    }

    @Override
    public Node createNode(String nodeName) {
        // A null or empty name yields a ServiceOutputNode that gets no row metadata or strategy.
        if (StringUtils.isEmpty(nodeName)) {
            return new ServiceOutputNode();
        }

        Row row = new Row(new JsonObject());
        // Only the response_out node shares the creator's own metadata. Other rows get fresh
        // metadata named after the node.
        if (nodeName.equals("response_out")) {
            rowMetaData.setRootNode(true);
            row.setMetadata(rowMetaData);
        } else {
            ObjectMetadata currentRowObjectMetaData = null;
            if (rowMetaData.getObjectMetadata() != null) {
                currentRowObjectMetaData = rowMetaData.getObjectMetadata().getAppMetadata().getObjectMetadata(nodeName);
            }
            row.setMetadata(new RowMetadata(currentRowObjectMetaData, nodeName));
        }
        // This runs after both branches. For response_out it rewrites the strategy on the shared
        // root metadata each time.
        row.getMetadata().setRowSummaryStrategy(rowSummaryStrategy);

        return row;
    }
}

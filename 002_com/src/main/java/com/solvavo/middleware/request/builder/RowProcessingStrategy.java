/*
 * Hooks that Row.setValue and RowList.addNodeElement call before a list, primitive or row is
 * attached.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mapper.model.NodePrimitive;

public interface RowProcessingStrategy {
	void beforeAddingRowToRowList(Row row, RowList rowList);
	void beforeAddingRowListToRow(Row row, RowList rowList);
	void beforeAddingRowPrimitiveToRow(String primitiveKey, Row row, NodePrimitive nodePrimitive);
	
}

/*
 * Implements each RowProcessingStrategy hook with an empty body, so an instance changes nothing
 * and a subclass overrides only the hooks it needs.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mapper.model.NodePrimitive;

public class AbstractRowProcessingStratergy implements RowProcessingStrategy {

	@Override
	public void beforeAddingRowToRowList(Row row, RowList rowlist) {

	}

	@Override
	public void beforeAddingRowListToRow(Row row, RowList rowlist) {

	}

	@Override
	public void beforeAddingRowPrimitiveToRow(String primaryKey, Row row, NodePrimitive nodePrimitive) {

	}
}

/*
 * Row-building hooks for create, update and delete rows that feed OfflineUtil: a primitive value
 * added to a row is appended to the row's checksum string, and the action and checksum are written
 * into the record just before the row joins a row list; adding a nested row list needs no step.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mapper.model.NodePrimitive;
import com.solvavo.middleware.appservices.common.util.OfflineUtil;

public class CUDRowProcessingStratergy extends AbstractRowProcessingStratergy {

	SummaryBean summaryBean;

	public CUDRowProcessingStratergy() {
		summaryBean = new SummaryBean();
	}

	@Override
	public void beforeAddingRowToRowList(Row row, RowList rowList) {
		OfflineUtil.addActionAndCheckSumToRecord(row);
	}

	@Override
	public void beforeAddingRowListToRow(Row row, RowList rowList) {
	}

	@Override
	public void beforeAddingRowPrimitiveToRow(String key, Row row, NodePrimitive rowPrimitive) {
		OfflineUtil.addKeyValueToChecksumString(row, key, rowPrimitive);
	}

}

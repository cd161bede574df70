package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.util.OfflineUtil;
import com.wellato.mapper.model.NodePrimitive;

/**
 * Row callbacks of an offline download (get): each record gets its action and checksum, the
 * records are counted and the largest delta context value is kept; the totals are written to the
 * root row of the response.
 */
public class GetRowProcessingStratergy extends AbstractRowProcessingStratergy {

    private final SummaryBean summaryBean = new SummaryBean();

    @Override
    public void beforeAddingRowToRowList(Row row, RowList rowList) {
        OfflineUtil.addActionAndCheckSumToRecord(row);
        OfflineUtil.calculateMaxDeltaValue(row, rowList, summaryBean);
        OfflineUtil.incrementPutOrDeleteAndTotalCount(row.getMetadata().getAction(), summaryBean);
    }

    @Override
    public void beforeAddingRowListToRow(Row row, RowList rowList) {
        if (row.getMetadata() != null && row.getMetadata().isRootNode()) {
            OfflineUtil.addSummaryToResponseRow(row, summaryBean);
        }
    }

    @Override
    public void beforeAddingRowPrimitiveToRow(String key, Row row, NodePrimitive rowPrimitive) {
        OfflineUtil.addKeyValueToChecksumString(row, key, rowPrimitive);
    }
}

/*
 * Wraps a Record as a mapper node, optionally creating an empty Record carrying a given id.
 */
package com.solvavo.middleware.mapper;

import com.solvavo.middleware.dataobject.Record;

class RecordNode extends AbstractRecordNode<Record> {

    RecordNode(String recordId) {
        this(new Record());
        getRecord().setId(recordId);
    }

    RecordNode(Record record) {
        super(record);
    }
}

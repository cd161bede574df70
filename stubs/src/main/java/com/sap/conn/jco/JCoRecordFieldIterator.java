/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * Walks the fields of a structure or of the current row of a table.
 */
package com.sap.conn.jco;

import java.util.List;

public class JCoRecordFieldIterator extends JCoFieldIterator {

    JCoRecordFieldIterator(final List<JCoField> fields) {
        super(fields);
    }
}

package com.solvavo.middleware.connectors.siebel;

import java.util.ArrayList;
import java.util.List;

/**
 * One Siebel business component record as a list of fields; a multi-valued field holds its group
 * rows as nested records. The same type describes the fields a query should return.
 */
public class SiebelRecord {

    public List<SiebelField> fields = new ArrayList<SiebelField>();

    /**
     * The default set of fields to read when the caller names none: the record id and its name.
     */
    public static SiebelRecord stub() {
        SiebelRecord record = new SiebelRecord();
        record.fields.add(new SiebelField("Id"));
        record.fields.add(new SiebelField(SiebelConnectorUtils.FIELD_NAME));
        return record;
    }

    /** Names of the direct fields in order, multi-valued ones included. */
    public String[] getAllFieldNames() {
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i).name;
        }
        return names;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}

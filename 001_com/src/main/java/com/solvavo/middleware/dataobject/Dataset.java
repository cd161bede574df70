package com.solvavo.middleware.dataobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * This class is the data holder for a Dataset element
 *
 * <br>
 * 
 * @see Result
 * @see Record
 */
public class Dataset implements Serializable {
    /**
     * long serialVersionUID
     */
    private static final long serialVersionUID = 1;
    
    /**
     * DataSet ID
     */
    private String id;
    
    /**
     * Index of the Dataset Object
     * @deprecated 
     */
    @Deprecated
    public int index = -1;
    
    /**
     * Unlike AbstractRecord, records here are a plain list with no id map, so duplicates and nulls
     * are accepted.
     */
    private ArrayList<Record> records;
    
    /**
     * Default constructor, creates a dataset with an empty id
     */
    public Dataset() {
        // Empty id, which is also the default key used by AbstractRecord, so several such datasets
        // collide on lookup by id.
        this("");
    }
    
    /**
     * 
     * @param id of the dataset
     */
    public Dataset(String id) {
        records = new ArrayList<>();
        this.id = id;
    }

    /**
     * Returns dataset id
     * 
     * @return dataset id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Set dataset id
     * 
     * @param id
     *            dataset id
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * 
     * @return index of dataset set
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param index of the dataset
     */
    public void setIndex(int index) {
        this.index = index;
    }
    
    /**
     * @return Returns the records.
     * @deprecated Use {@link #getAllRecords()} 
     * @see #getAllRecords()
     */
    @Deprecated
    public ArrayList<Record> getRecords() {
        // Returns the live list, so callers can change this dataset through it.
        return records;
    }
    
    /**
     * @return unmodifiable list of records
     * @see Collections#unmodifiableList(List)
     */
    public List<Record> getAllRecords() {
        return Collections.unmodifiableList(records);
    }
    
    /**
     * @deprecated
     * @param records ArrayList of records
     */
    @Deprecated
    public void setRecords(ArrayList<Record> records) {
        Validate.notNull(records, "records cannot be null");
        // The passed list is stored as is, so later changes made by the caller show up here.
        this.records = records;
    }
    
    /**
     * @deprecated call {@link #addRecord(Record)} instead
     * @param record record to be added.
     * @see #addRecord(Record)
     */
    @Deprecated
    public void setRecord (Record record) {
        this.addRecord(record);
    }
    
    /**
     * Adds a record object to Records List.
     * 
     * @param record record to be added.
     */
    public void addRecord (Record record) {
        records.add(record);
    }
    
    /**
     * Adds all record objects to Records List.
     * 
     * @param records records to be added.
     */
    public void addAllRecords (Collection<Record> records) {
        this.records.addAll(records);
    }
    
    /**
     * Get Record Object index wise.
     * 
     * @param index record index
     * @return Record object at position index
     */
    public Record getRecord(int index) {
        // Out-of-range indexes return null instead of throwing.
        if (index >= 0 && index < records.size()) {
            return records.get(index);
        }
        return null;
    }
    
    /**
     * Get Record Object Order wise.
     * 
     * @param order record order
     * @return first Record object with the given order, or null
     * @deprecated
     */
    @Deprecated
    public Record getRecordOrder(int order) {
        // Linear scan; the first match wins when several records share the same order.
        for (Record record : records) {
            if (order == record.getOrder()) {
                return record;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Dataset [id=" + id + ", index=" + index + ", records count=" + records.size() + "]";
    }

    Dataset getCopy() {
        // Only the id and copies of the records are carried over; index resets to -1.
        Dataset clonedDataset = new Dataset(id);
        for (Record record : records) {
            clonedDataset.addRecord(record.getCopy());
        }
        return clonedDataset;
    }
    
}

package com.solvavo.middleware.dataobject;

import java.util.ArrayList;

/**
 * This is the data holder for Record element in Data Holder Model
 *
 * 
 */
public class Record extends AbstractRecord implements Comparable<Record>
{
    /**
     * long serialVersionUID
     */
    private static final long serialVersionUID = 1;
    /**
     * Index of the record
     * @deprecated 
     */
    @Deprecated
    public int index = -1;
    /**
     * Order of the record
     * @deprecated
     */
    @Deprecated
    public int order = 0;
    /**
     * Id of the record
     */
    private String id = "";
    
    /**
     * Id starts empty, index at -1 and order at 0.
     */
    public Record() {
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @deprecated replaced by {@link #setId(String)}.
     * @see #setId(String)
     */
    @Deprecated
    public void setID(String id) {
        this.setId(id);
    }

    /**
     * 
     * @return index of the Record
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param index of the record
     */
    public void setIndex(int index) {
        this.index = index;
    }
    
    /**
     * 
     * @return Order of the record.
     */
    public int getOrder() {
        return order;
    }
    
    /**
     * Sets the order of the record.
     * @param order of the record.
     */
    public void setOrder(int order) {
        this.order = order;
    }
    
    /**
     *  Returns the list of Parameter Object
     *  @deprecated equivalent to {@link #getAllParams()}
     *  @return List of Parameter Object
     *  @see AbstractRecord#getAllParams()
     */
    @Deprecated
    public ArrayList<Param> getParams() {
        // Live backing list: adding through it bypasses the name map, though getParamByName still
        // finds the element through its list fallback.
        return super.lmParam.getList();
    }
    
    /**
     * Add param to list of parameter.
     * @deprecated replace by {@link AbstractRecord#addParam(Param)}
     * @param param
     * @see AbstractRecord#addParam(Param)
     * @see ListMap#add(Object)
     */
    @Deprecated
    public void setParam(Param param) {
        this.addParam(param);
    }
    
    /**
     * set or replace the parameters in the Record
     * @deprecated
     * @param params
     * @see ListMap#setList(ArrayList)
     */
    @Deprecated
    public void setParams(ArrayList<Param> params) {
        // Replaces the whole list and rebuilds the name map from it; null throws.
        super.lmParam.setList(params);
    }
    
    /**
     * Equivalent to {@link #getParamByName(String)}
     * @param name
     * @return Return the same parameter
     * @see AbstractRecord#getParamByName(String)
     * @see ListMap#getByKey(String)
     */
    public Param getParam(String name) {
        return getParamByName(name);
    }
    
    /**
     * @deprecated equivalent to {@link AbstractRecord#removeParamByName(String)}
     * @param name
     * @return True if the param is removed false otherwise.
     * @see AbstractRecord#removeParamByName(String)
     */
    @Deprecated
    public boolean removeParamsByName(String name) {
        return this.removeParamByName(name);
    }
    
    /**
     * Remove the param
     * @param param
     * @return true if element is removed from list map otherwise false
     * @see ListMap#remove(Object)
     */
    public boolean removeParam(Param param) {
        // Returns true only when the element was in the list; the map entry for its name is
        // dropped either way.
        return super.lmParam.remove(param);
    }
    
    /**
     * Returns the list of DataSet
     * @deprecated This is deprecated; Equivalent to {@link #getAllDatasets()}
     * @return List of DataSet
     * @see #getAllDatasets()
     */
    @Deprecated
    public ArrayList<Dataset> getDatasets() {
        // Live backing list of the keyed collection; changes made through it are not indexed in
        // the map.
        return super.lmDataset.getList();
    }
    
    /**
     * Add a DataSet
     * @deprecated replaced by {@link #addDataset(Dataset)}.<br>
     * @param dataset
     * @see #addDataset(Dataset)
     */
    @Deprecated
    public void setDataset(Dataset dataset) {
        this.addDataset(dataset);
    }
    
    /**
     * set or replace DataSet List
     * @deprecated
     * @param datasets
     *            ArrayList
     * @see ListMap#setList(ArrayList)
     */
    @Deprecated
    public void setDatasets(ArrayList<Dataset> datasets) {
        // The given list is adopted, not copied, and the id map is rebuilt from it.
        super.lmDataset.setList(datasets);
    }
    
    /**
     * Return child record object List 
     * equivalent to {@link #getAllRecords()}
     * @deprecated
     * @return Child record ArrayList
     */
    @Deprecated
    public ArrayList<Record> getRecords() {
        return super.lmRecord.getList();
    }
    
    /**
     * Add a Child Record Object
     * @deprecated equivalent to {@link AbstractRecord#addRecord(Record)}
     * @param record
     *            Object
     * @see AbstractRecord#addRecord(Record)
     */
    @Deprecated
    public void setRecord(Record record) {
        this.addRecord(record);
    }
    
    /**
     * Set or replace child record object list
     * @deprecated
     * @param records
     * @see ListMap#setList(ArrayList)
     */
    @Deprecated
    public void setRecords(ArrayList<Record> records) {
        // Adopts the given list and re-keys every child record by its id.
        super.lmRecord.setList(records);
    }

    @Override
    public String toString() {
        return "Record [index=" + index + ", order=" + order + ", id=" + id + ", params count=" + super.lmParam.size() + ", datasets count=" + super.lmDataset.size() + ", records count=" + super.lmRecord.size() + "]";
    }

    @Deprecated
    @Override
    public int compareTo(Record o) {
        // Subtraction can overflow for orders far apart, for example Integer.MAX_VALUE minus -1,
        // and then gives the wrong sign. This ordering also ignores id, so it does not agree with
        // equals.
        return order - o.order;
    }
    
    Record getCopy() {
        // Only the id and the children are copied; index and order go back to -1 and 0.
        Record clonedRecord = new Record();
        clonedRecord.setId(getId());
        copyTo(clonedRecord);
        return clonedRecord;
    }
}

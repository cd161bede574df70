package com.solvavo.middleware.dataobject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This is the data holder for Result element in Data Holder Model. 
 *
 * Result of Operation
 */
public class Result extends AbstractRecord implements Serializable{
    /**
     * long serialVersionUID
     */
    private static final long serialVersionUID = 1;
    
    /**
     * @deprecated use {@link #getAllParams()}
     * @return Param object List
     */
    @Deprecated
    public ArrayList < Param > getParamList() {
        // Live backing list; changes made through it skip the name map.
        return super.lmParam.getList();
    }
    
    /**
     * @deprecated use {@link #addAllParams(java.util.Collection)} instead
     * @param params
     *            arraylist
     */
    @Deprecated
    public void setParamList(ArrayList < Param > params) {
        // Replaces the params with the given list, not a copy of it, unlike addAllParams which
        // appends.
        super.lmParam.setList(params);
    }

    /**
     * @deprecated use {@link #addParam(Param)} instead
     * @param param Param to be added
     */
    @Deprecated
    public void setParam(Param param) {
        this.addParam(param);
    }
    
    /**
     * @deprecated use {@link #getAllDatasets()}
     * @return ArrayList of Dataset
     *            
     */
    @Deprecated
    public ArrayList < Dataset > getDataSets() {
        return super.lmDataset.getList();
    }
    
    /**
     * @deprecated use {@link #addAllDatasets(java.util.Collection)}
     * @param datasets
     *            ArrayList
     */
    @Deprecated
    public void setDataSets(ArrayList < Dataset > datasets) {
        // Replaces all datasets and re-keys them by id; null throws.
        super.lmDataset.setList(datasets);
    }

    /**
     * @deprecated use {@link #addDataset(Dataset)}
     * @param dataset
     */
    @Deprecated
    public void setDataSet(Dataset dataset) {
        this.addDataset(dataset);
    }

    /**
     * Remove the param from the result
     * equivalent to getParamList().remove(Param);<br>
     * @param param to be removed
     * @see ListMap#remove(Object)
     */
    public void removeParam(Param param) {
        // Returns nothing, unlike Record.removeParam. A param that is not in the list still clears
        // the map entry for its name.
        super.lmParam.remove(param);
    }
    
    /**
     * Find the Param with name.
     * @return Param found
     * @param name of the
     * @see AbstractRecord#getParamByName(String)
     * @deprecated equivalent to {@link AbstractRecord#getParamByName(String)}.
     */
    @Deprecated
    public Param findParam(String name) {
        return this.getParamByName(name);
    }
    
    /**
     * Find the dataset with id.
     * @return dataset found
     * @param id of the
     * @see AbstractRecord#getDatasetById(String)
     * @deprecated equivalent to {@link AbstractRecord#getDatasetById(String)}.
     */
    @Deprecated
    public Dataset findDataset(String id) {
        return this.getDatasetById(id);
    }
    
    /**
     * Returns the list of records contained in the given result.<br>
     * Equivalent to: {@link AbstractRecord#getAllRecords()}
     * @return List of records contained in the result
     * @deprecated this is replaced by {@link AbstractRecord#getAllRecords()}
     */
    @Deprecated
    public ArrayList<Record> getRecords() {
        return super.lmRecord.getList();
    }

    /**
     * @deprecated use {@link AbstractRecord#addAllRecords(java.util.Collection)}
     * @param records The records to be set. 
     */
    @Deprecated
    public void setRecords(ArrayList<Record> records) {
        // Replaces all child records with the given list, keyed by record id.
        super.lmRecord.setList(records);
    }

    /**
     * Add the record
     * @param record
     * @see AbstractRecord#addRecord(Record)
     * @deprecated equivalent to {@link AbstractRecord#addRecord(Record)}
     */
    @Deprecated
    public void setRecord(Record record) {
        this.addRecord(record);
    }
    
    public Result getCopy() {
        Result clonedResult = new Result();
        // Deep copy of params, datasets and records; a Result carries no other state.
        copyTo(clonedResult);
        return clonedResult;
    }

    @Override
    public String toString() {
        return "Result [params count=" + super.lmParam.size() + ", datasets count=" + super.lmDataset.size() + ", records count=" + super.lmRecord.size() + "]";
    }
    
}

package com.solvavo.middleware.dataobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class acts as a parent class for various
 * middleware classes Record and Result.
 *
 * @see Result
 * @see Record
 */
public abstract class AbstractRecord implements Serializable
{
    /**
     * long serialVersionUID
     */
    private static final long serialVersionUID = 1;

    /**
     * A ListMap of all param present in result or record.
     *
     * @see ListMap
     */
    protected final ListMap<Param> lmParam = new ListMap<>(new KeyGenerator<Param>() {
        /**
         * long serialVersionUID
         */
        private static final long serialVersionUID = -7275836542106558126L;

        @Override
        public String getKey(Param p)
        {
            // The name is the lookup key for getParamByName and removeParamByName; renaming a
            // param after it is added leaves the stale name cached in the map.
            return p.getName();
        }
    });

    /**
     * A ListMap of all dataset present in result or record.
     *
     * @see ListMap
     */
    protected final ListMap<Dataset> lmDataset = new ListMap<>(new KeyGenerator<Dataset>() {
        /**
         * long serialVersionUID
         */
        private static final long serialVersionUID = -3261224584186361286L;

        @Override
        public String getKey(Dataset d)
        {
            // The dataset id is the key; Dataset defaults it to an empty string, so datasets
            // without an id share one key and the map keeps only the last one added.
            return d.getId();
        }
    });

    /**
     * A ListMap of all record present in result or record.
     *
     * @see ListMap
     */
    protected final ListMap<Record> lmRecord = new ListMap<>(new KeyGenerator<Record>() {
        /**
         * long serialVersionUID
         */
        private static final long serialVersionUID = 6987402344336872067L;

        @Override
        public String getKey(Record r)
        {
            // The record id is the key and defaults to an empty string, so several unnamed records
            // collide in the map while all of them stay in the list.
            return r.getId();
        }
    });

    /**
     * Returns all the param of the result/record.
     * 
     * @return All the Params in the record
     * @see Param
     */
    public List<Param> getAllParams()
    {
        // Read-only view over the live list: later adds and removes show through it, but callers
        // cannot change it.
        return Collections.unmodifiableList(lmParam.getList());
    }

    /**
     * Returns all the Dataset of the result/record.
     * 
     * @return dataset of the result/record
     * @see Dataset
     */
    public List<Dataset> getAllDatasets()
    {
        return Collections.unmodifiableList(lmDataset.getList());
    }

    /**
     * Returns all the records of the result/record.
     * 
     * @return record of the result/record
     * @see Record
     */
    public List<Record> getAllRecords()
    {
        return Collections.unmodifiableList(lmRecord.getList());
    }

    /**
     * Return the Param with the same name.
     * 
     * @param name
     *            : Name of the param.
     * @return found param or null
     * @see Param
     * @see ListMap#getByKey(String)
     */
    public Param getParamByName(String name)
    {
        // On a duplicate name the map holds the most recently added param, not the first one in
        // list order.
        return lmParam.getByKey(name);
    }

    /**
     * Return the dataset with the same id.
     * 
     * @param id
     *            : Id of the Dataset.
     * @return found Dataset or null
     * @see Dataset
     * @see ListMap#getByKey(String)
     */
    public Dataset getDatasetById(String id)
    {
        return lmDataset.getByKey(id);
    }

    /**
     * Return the record with the same id.
     * 
     * @param id
     *            : Id of the Record.
     * @return found Record or null
     * @see Record
     * @see ListMap#getByKey(String)
     */
    public Record getRecordById(String id)
    {
        return lmRecord.getByKey(id);
    }

    /**
     * Returns all the name of all params.
     * 
     * @return Set of all names of all Params.
     */
    public Set<String> getNameOfAllParams()
    {
        // Keys come from the map, so duplicates collapse to one entry and a key removed through
        // removeByKey disappears even if another element with that key stays in the list.
        return lmParam.getAllKeys();
    }

    /**
     * Returns all the ids of records.
     * 
     * @return Set of all id of the all records.
     */
    public Set<String> getIdOfAllRecords()
    {
        return lmRecord.getAllKeys();
    }
    
    /**
     * Returns  Set of all ids of the all datasets.
     * 
     * @return Set of all ids of the all datasets.
     * 
     */
    public Set<String> getIdOfAllDatasets()
    {
        return lmDataset.getAllKeys();
    }

    /**
     * Add the param to the result/record.
     * 
     * @param param
     *            To be added
     * @throws IllegalArgumentException if param is null
     * @see Param
     * @see ListMap#add(Object)
     */
    public void addParam(Param param)
    {
        // Adding a param whose name is already present keeps both in the list and points the map
        // at the new one.
        lmParam.add(param);
    }

    /**
     * Adds the Dataset to the dataset present in record.
     * 
     * @param dataset
     *            to be added
     * @throws IllegalArgumentException
     *             : if dataset is null
     * @see Dataset
     * @see ListMap#add(Object)
     */
    public void addDataset(Dataset dataset)
    {
        lmDataset.add(dataset);
    }

    /**
     * Add the record to the records.
     * 
     * @param record
     *            to be added
     * @throws IllegalArgumentException
     *             : if record is null
     * @see Record
     * @see ListMap#add(Object)
     */
    public void addRecord(Record record)
    {
        lmRecord.add(record);
    }

    /**
     * Adds the params to the result/record.
     * 
     * @param params
     *            : Params to be added.
     * @see Param
     */
    public void addAllParams(Collection<Param> params)
    {
        // Elements are added one by one, so a null element throws only after the earlier ones have
        // been added.
        lmParam.addAll(params);
    }

    /**
     * Add the Dataset to the Result/record.
     * 
     * @param datasets
     *            : List of the Datasets.
     * @see Dataset
     * @throws
     *          IllegalArgumentException if datasets or one of its elements is null
     */
    public void addAllDatasets(Collection<Dataset> datasets)
    {
        lmDataset.addAll(datasets);
    }

    /**
     * Add the records to the record.
     * 
     * @param records
     *            : Records to be added.
     * @see Record
     * @throws IllegalArgumentException if records or one of its elements is null.
     */
    public void addAllRecords(Collection<Record> records)
    {
        lmRecord.addAll(records);
    }

    /**
     * Clears all the param.
     * 
     * @see Param
     */
    public void clearParams()
    {
        lmParam.clear();
    }

    /**
     * Clear all the Dataset.
     * 
     * @see Dataset
     */
    public void clearDatasets()
    {
        lmDataset.clear();
    }

    /**
     * Clear all the Record.
     * 
     * @see Record
     */
    public void clearRecords()
    {
        lmRecord.clear();
    }

    /**
     * Remove the Param with the name.
     * 
     * @param name
     *            : Name of the param to be removed.
     * @return true if removed; False otherwise
     * @see Param
     */
    public boolean removeParamByName(String name)
    {
        // Removes only the first list entry with this name; any later duplicate stays in the list
        // but is no longer in the map.
        return lmParam.removeByKey(name);
    }

    /**
     * Removes the dataset.
     * 
     * @param id:
     *            Id of the dataset to be removed
     * @return True if the Dataset is removed false otherwise.
     * @see Dataset
     */
    public boolean removeDatasetById(String id)
    {
        return lmDataset.removeByKey(id);
    }

    /**
     * Removes the record.
     * 
     * @param id
     *            : Id of the record to be removed
     * @return true if the record is removed
     * @see Record
     */
    public boolean removeRecordById(String id)
    {
        return lmRecord.removeByKey(id);
    }

    /**
     * copy all the content to another record
     * @param copyToRecord
     */
    protected void copyTo(AbstractRecord copyToRecord) {
        // Deep copy: every child is copied through its own getCopy, so the target shares no
        // mutable children with this object. Entries are appended, so existing content in the
        // target is kept.
        for(Param param : lmParam.getList()) {
            copyToRecord.addParam(param.getCopy());
        }
        
        for(Dataset dataset : lmDataset.getList()) {
            // Dataset.getCopy keeps only the id and the records; the deprecated index falls back
            // to -1.
            copyToRecord.addDataset(dataset.getCopy());
        }
        
        for(Record record : lmRecord.getList()) {
            // Record.getCopy keeps the id and the children but not index or order.
            copyToRecord.addRecord(record.getCopy());
        }
    }
}

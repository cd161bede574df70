package com.solvavo.middleware.dataobject;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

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
    
    public void addOpstatusParam(int opstatus) {
        addIntParam("opstatus", opstatus);
    }

    public void addHttpStatusCodeParam(int httpStatusCode) {
        addIntParam("httpStatusCode", httpStatusCode);
    }

    /**
     * The opstatus as given in text form (for example read from a page); kept with the int type.
     */
    public void addOpstatusParam(String opstatus) {
        removeParamByName("opstatus");
        addParam(new Param("opstatus", opstatus, "int"));
    }

    public void addHttpStatusCodeParam(String httpStatusCode) {
        removeParamByName("httpStatusCode");
        addParam(new Param("httpStatusCode", httpStatusCode, "int"));
    }

    public void addErrMsgParam(String errmsg) {
        addStringParam("errmsg", errmsg);
    }

    /**
     * @return the value of the opstatus param, or null when the result has none
     */
    public String getOpstatusParamValue() {
        return getParamValueByName("opstatus");
    }

    /**
     * Adds the content of a JSON object text to this result: a plain value becomes a param, an
     * object a record with the key as id, and an array of objects a dataset with one record per
     * element; an array of plain values becomes a "collection" param. Blank text adds nothing;
     * text that is not a JSON object throws JSONException.
     *
     * @param json the JSON object text, for example a service response
     */
    public void appendJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        appendJsonObject(this, new JSONObject(json));
    }

    private static void appendJsonObject(AbstractRecord target, JSONObject jsonObject) {
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                Record record = new Record();
                record.setId(key);
                appendJsonObject(record, (JSONObject) value);
                target.addRecord(record);
            } else if (value instanceof JSONArray && holdsOnlyObjects((JSONArray) value)) {
                JSONArray array = (JSONArray) value;
                Dataset dataset = new Dataset(key);
                for (int i = 0; i < array.length(); i++) {
                    Record record = new Record();
                    appendJsonObject(record, array.getJSONObject(i));
                    dataset.addRecord(record);
                }
                target.addDataset(dataset);
            } else {
                target.addParam(toParam(key, value));
            }
        }
    }

    private static boolean holdsOnlyObjects(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            if (!(array.get(i) instanceof JSONObject)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A JSON null gives an empty string value, like the other JSON conversions of the middleware.
     */
    private static Param toParam(String key, Object value) {
        if (JSONObject.NULL.equals(value)) {
            return new Param(key, "", Param.STRING_TYPE);
        }
        if (value instanceof JSONArray) {
            Param param = new Param(key, value.toString(), "collection");
            param.setObjectValue(value);
            return param;
        }
        String type = Param.STRING_TYPE;
        if (value instanceof Boolean) {
            type = "boolean";
        } else if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            type = "int";
        } else if (value instanceof Number) {
            type = "double";
        }
        return new Param(key, value.toString(), type);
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

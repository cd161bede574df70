package com.solvavo.middleware.dataobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base structure holding params, datasets and nested records, each
 * accessible by its name or id.
 *
 */

public abstract class AbstractRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Params are keyed by name, datasets and records by id; a later member with an equal key
	 * replaces the earlier one in the index while both stay in the list.
	 */
	protected final ListMap<Param> lmParam = new ListMap<Param>(new KeyGenerator<Param>() {
		@Override
		public String getKey(Param p) {
			return p.getName();
		}

	});
	protected final ListMap<Dataset> lmDataset = new ListMap<Dataset>(new KeyGenerator<Dataset>() {
		@Override
		public String getKey(Dataset d) {
			return d.getId();
		}

	});
	protected final ListMap<Record> lmRecord = new ListMap<Record>(new KeyGenerator<Record>() {
		@Override
		public String getKey(Record r) {
			return r.getId();
		}

	});

	/**
	 * 
	 * @return list of parameters
	 */
	public List<Param> getAllParams() {
		// Read-only views of the live lists; they reflect later adds and removals.
		return Collections.unmodifiableList(lmParam.getList());
	}

	/**
	 * 
	 * @return list of datasets
	 */
	public List<Dataset> getAllDatasets() {
		return Collections.unmodifiableList(lmDataset.getList());
	}

	/**
	 * 
	 * @return list of records
	 */
	public List<Record> getAllRecords() {
		return Collections.unmodifiableList(lmRecord.getList());
	}

	/**
	 * 
	 * @param name
	 *            of the param
	 * @return {@link Param} with the given name
	 */
	public Param getParamByName(final String name) {

		return lmParam.getByKey(name);
	}

	/**
	 * Returns {@link Dataset} with the given id.
	 * 
	 * @param id
	 *            of the dataset
	 * @return {@link Dataset} with the given dataset id.
	 */

	public Dataset getDatasetById(final String id) {
		return lmDataset.getByKey(id);
	}

	/**
	 * Returns {@link Record} with the given id.
	 * 
	 * @param id
	 *            of the record
	 * @return {@link Record} with the given record id
	 */
	public Record getRecordById(final String id) {
		return lmRecord.getByKey(id);
	}

	public Set<String> getNameOfAllParams() {
		// Live key set of the index; it may lack keys of list members added through setList with
		// duplicates.
		return lmParam.getAllKeys();
	}

	public Set<String> getIdOfAllRecords() {
		return lmRecord.getAllKeys();
	}

	public Set<String> getIdOfAllDatasets() {
		return lmDataset.getAllKeys();
	}

	public void addParam(final Param param) {
		lmParam.add(param);
	}

	/**
	 * Adds a string param; a param of the same name is replaced.
	 */
	public void addStringParam(final String name, final String value) {
		removeParamByName(name);
		addParam(new Param(name, value, Param.STRING_TYPE));
	}

	/**
	 * Adds an int param; a param of the same name is replaced.
	 */
	public void addIntParam(final String name, final int value) {
		removeParamByName(name);
		addParam(new Param(name, String.valueOf(value), "int"));
	}

	/**
	 * Adds a string param with the given name and value (same as addStringParam).
	 */
	public void addParam(final String name, final String value) {
		addStringParam(name, value);
	}

	public boolean hasParamByName(final String name) {
		return getParamByName(name) != null;
	}

	/**
	 * @return the value of the named param, or null when there is no such param
	 */
	public String getParamValueByName(final String name) {
		Param param = getParamByName(name);
		return param == null ? null : param.getValue();
	}

	/**
	 * The params by name; for a name added more than once the last one added wins, as in
	 * getParamByName.
	 */
	public Map<String, Param> getParamsMap() {
		Map<String, Param> params = new LinkedHashMap<String, Param>();
		for (Param param : lmParam.getList()) {
			params.put(param.getName(), param);
		}
		return params;
	}

	/**
	 * True when there are no params, datasets or records.
	 */
	public boolean isEmpty() {
		return lmParam.size() == 0 && lmDataset.size() == 0 && lmRecord.size() == 0;
	}

	public void addDataset(final Dataset dataset) {
		lmDataset.add(dataset);
	}

	public void addRecord(final Record record) {
		lmRecord.add(record);
	}

	public void addAllParams(final Collection<Param> params) {
		lmParam.addAll(params);
	}
	
	public void addAllDatasets(final Collection<Dataset> datasets) {
		lmDataset.addAll(datasets);
	}
	
	public void addAllRecords(final Collection<Record> records) {
		lmRecord.addAll(records);
	}

	public void clearParams() {
		lmParam.clear();
	}

	public void clearDatasets() {
		lmDataset.clear();
	}

	public void clearRecords() {
		lmRecord.clear();
	}

	/**
	 * Removes only the first member with that key.
	 */
	public boolean removeParamByName(final String paramName) {
		return lmParam.removeByKey(paramName);
	}

	public boolean removeDatasetById(final String datasetId) {
		return lmDataset.removeByKey(datasetId);
	}

	public boolean removeRecordById(final String recordId) {
		return lmRecord.removeByKey(recordId);
	}

	/**
	 * Adds copies of all members to the given {@link AbstractRecord} object
	 * 
	 * @param copyToRecord
	 *            record receiving the copies
	 */
	protected void copyTo(final AbstractRecord copyToRecord) {

		// Deep copy through getCopy; members are appended, so existing ones in the target are kept
		// and equal keys are reindexed to the copies.
		for (Param support : lmParam.getList()) {
			copyToRecord.addParam(support.getCopy());
		}
		for (Dataset support : lmDataset.getList()) {
			copyToRecord.addDataset(support.getCopy());
		}

		for (Record support : lmRecord.getList()) {
			copyToRecord.addRecord(support.getCopy());
		}
	}

}

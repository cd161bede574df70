/*
 * Turns a JSON object, or an XML string first converted by org.json's XML.toJSONObject, into a
 * tree of Result, Record, Dataset and Param objects. getResult starts a recursive walk in
 * writeJSONObjectIntoKonyObject. Nested objects become Records, or one-record Datasets for keys
 * named in forceIntoArrays. Arrays become Datasets with one Record per element, and scalars become
 * string Params. attachRecordToTarget and attachDatasetToTarget decide how each new child is
 * joined to its parent's type. forceIntoArrays must be called before getResult, because the
 * forced-key set is read during the walk.
 */
package com.wellato.util;

import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * XmlJsonToKonyConverter
 * 
 * Purpose: This utility class converts XML or JSON into a Kony Result
 */
public class XmlJsonToKonyConverter {

	/**
	 * Root of the output tree; every getResult call writes into this same instance.
	 */
	private Result result;
	private boolean DEBUG = true;
	private JSONObject jsonObj;
	/**
	 * Keys whose object values are wrapped in a Dataset instead of becoming a Record; empty unless
	 * forceIntoArrays is called.
	 */
	private Set<String> forceArrayList = new HashSet<String>();

	/**
	 * Any argument that is not a JSONObject is cast to String, so other types fail with
	 * ClassCastException.
	 */
	public XmlJsonToKonyConverter(Object xmlStringOrJsonObject) throws JSONException, XmlJsonToKonyConversionException {
		// Convert XML String to JSON Object
		if (xmlStringOrJsonObject instanceof JSONObject) {
			this.jsonObj = (JSONObject) xmlStringOrJsonObject;
		} else {
			this.jsonObj = XML.toJSONObject((String) xmlStringOrJsonObject);
		}
		// Create Result Object
		this.result = new Result();
	}

	/**
	 * Replaces the whole set instead of adding to it; a null argument leaves the previous set in
	 * place.
	 */
	public void forceIntoArrays(String[] arrayNodes) {
		if (arrayNodes != null) {
			this.forceArrayList = new HashSet<String>(Arrays.asList(arrayNodes));
		}
	}

	/**
	 * Walks the whole JSON tree first, then adds opstatus "0" typed int to the Result.
	 */
	public Result getResult() throws JSONException, XmlJsonToKonyConversionException {
		// Write JSON into result object
		writeJSONObjectIntoKonyObject(jsonObj, result);
		this.result.setParam(new Param("opstatus", "0", "int"));
		return this.result;
	}

	/**
	 * Called with the Result at the top level and with a Record on each recursive call, so
	 * targetNode is one of those two types here.
	 */
	private void writeJSONObjectIntoKonyObject(JSONObject jsonObj, Object targetNode) throws JSONException,
			XmlJsonToKonyConversionException {
		// Get all elements of this object and process one by one
		// Key = ID of Node, could be an object, a param or an array of objects
		// Value = Value of Node, could be an object, a param or an array of
		// objects
		Iterator<?> jsonKeys = jsonObj.keys();
		while (jsonKeys.hasNext()) {
			String jsonKey = (String) jsonKeys.next();
			Object jsonValue = jsonObj.get(jsonKey);
			if (DEBUG) {
				System.out.println(new StringBuilder("> Key: ").append(jsonKey).toString());
			}
			// Object Case
			if (jsonValue instanceof JSONObject) {
				if (DEBUG) {
					System.out.println("> Object");
				}
				if (DEBUG) {
					System.out.println((JSONObject) jsonValue);
				}
				// Check if Array is required
				if (this.forceArrayList.contains(jsonKey)) {
					Dataset dataset = new Dataset(jsonKey);
					if (DEBUG) {
						System.out.println(new StringBuilder(">> Creating forced Dataset ").append(dataset.getId())
								.toString());
					}
					ArrayList<Record> records = new ArrayList<Record>();
					Record record = new Record();
					writeJSONObjectIntoKonyObject((JSONObject) jsonValue, record);
					records.add(record);
					dataset.setRecords(records);
					if (DEBUG) {
						System.out.println(new StringBuilder(">> Wrote ").append(records.size())
								.append(" Record into Dataset with ").append(dataset.getId()).toString());
					}
					attachDatasetToTarget(dataset, targetNode);
				} else {
					// The Record is attached before it is filled; this works because the recursive
					// call fills the same object the parent already holds.
					Record record = new Record();
					record.setID(jsonKey);
					if (DEBUG) {
						System.out.println(new StringBuilder(">> Creating Record ").append(record.getId()).toString());
					}
					attachRecordToTarget(record, targetNode);
					writeJSONObjectIntoKonyObject((JSONObject) jsonValue, record);
				}
			}
			// Array Case
			else if (jsonValue instanceof JSONArray) {
				if (DEBUG) {
					System.out.println("> Array");
				}
				if (DEBUG) {
					System.out.println((JSONArray) jsonValue);
				}
				Dataset dataset = null;
				dataset = new Dataset(jsonKey);
				if (DEBUG) {
					System.out.println(new StringBuilder(">> Creating Dataset ").append(dataset.getId()).toString());
				}
				ArrayList<Record> records = new ArrayList<Record>();
				// Each element becomes a Record whose ID is its index. Scalar elements become a
				// param named after the array key, so {"tag":["x","y"]} gives Records "0"
				// (tag="x") and "1" (tag="y"). A nested array element falls into the scalar branch
				// as its JSON text.
				for (int i = 0; i < ((JSONArray) jsonValue).length(); i++) {
					Record rec = new Record();
					rec.setID(new StringBuilder(String.valueOf(i)).toString());
					Object item = ((JSONArray) jsonValue).get(i);
					if (item instanceof JSONObject) {
						writeJSONObjectIntoKonyObject((JSONObject) item, rec);
					} else {
						rec.setParam(new Param(jsonKey, new StringBuilder().append(item).toString(), "string"));
					}
					records.add(rec);
				}
				dataset.setRecords(records);
				if (DEBUG) {
					System.out.println(new StringBuilder(">> Wrote ").append(records.size())
							.append(" Record into Dataset with ").append(dataset.getId()).toString());
				}
				attachDatasetToTarget(dataset, targetNode);
			}
			// Other Case (= Param)
			else {
				if (DEBUG) {
					System.out.println("> Other");
				}
				if (DEBUG) {
					System.out.println(jsonValue);
				}
				// Every scalar is typed "string" regardless of its JSON type; numbers and booleans
				// keep their text form, and JSON null becomes "null".
				Param param = new Param(jsonKey, new StringBuilder().append(jsonValue).toString(), "string");
				if (DEBUG) {
					System.out.println(new StringBuilder(">> Creating Param ").append(param.getName()).toString());
				}
				// Param can only be added to Result or Record, not to Dataset
				if (targetNode instanceof Result) {
					((Result) targetNode).setParam(param);
					if (DEBUG) {
						System.out.println(new StringBuilder(">> Attaching Param ").append(jsonKey)
								.append(" to Result").toString());
					}
				} else if (targetNode instanceof Record) {
					((Record) targetNode).setParam(param);
					if (DEBUG) {
						System.out.println(new StringBuilder(">> Attaching Param ").append(jsonKey)
								.append(" to Record ").append(((Record) targetNode).getId()).toString());
					}
				} else {
					throw new XmlJsonToKonyConversionException(
							"XML-JSON-Conversion Exception: Params can only be added to Results or Records.");
				}
			}
		}
	}

	/**
	 * A Result takes the Record through setRecord, while Record and Dataset parents get it
	 * appended to their own record list.
	 */
	private void attachRecordToTarget(Record record, Object targetNode) throws XmlJsonToKonyConversionException {
		if (targetNode instanceof Result) {
			((Result) targetNode).setRecord(record);
			if (DEBUG) {
				System.out.println(new StringBuilder(">> Attaching Record ").append(record.getId()).append(" to Result")
						.toString());
			}
		} else if (targetNode instanceof Record) {
			((Record) targetNode).getRecords().add(record);
			if (DEBUG) {
				System.out.println(new StringBuilder(">> Attaching Record ").append(record.getId())
						.append(" to Record ").append(((Record) targetNode).getId()).toString());
			}
		} else if (targetNode instanceof Dataset) {
			((Dataset) targetNode).getRecords().add(record);
			if (DEBUG) {
				System.out.println(new StringBuilder(">> Attaching Record ").append(record.getId())
						.append(" to Dataset ").append(((Dataset) targetNode).getId()).toString());
			}
		} else if (targetNode instanceof Param) {
			throw new XmlJsonToKonyConversionException("XML-JSON-Conversion Exception: Cannot add a Record to a Param.");
		} else {
			throw new XmlJsonToKonyConversionException(
					new StringBuilder(
							"XML-JSON-Conversion Exception: Records can only be added to Results, Datasets or other Records. Cannot attach Record ")
							.append(record.getId()).append(" to ").append(targetNode).toString());
		}
	}

	/**
	 * A Dataset target cannot hold a Dataset directly, so the Dataset is wrapped in a Record with
	 * the fixed ID "dataset".
	 */
	private void attachDatasetToTarget(Dataset dataset, Object targetNode) throws XmlJsonToKonyConversionException {
		// Datasets are attached to Results or Records; a Dataset attached to
		// another Dataset is wrapped in a Record
		if (targetNode instanceof Result) {
			((Result) targetNode).setDataSet(dataset);
			if (DEBUG) {
				System.out.println(new StringBuilder(">> Attaching Dataset ").append(dataset.getId())
						.append(" to Result").toString());
			}
		} else if (targetNode instanceof Record) {
			((Record) targetNode).setDataset(dataset);
			if (DEBUG) {
				System.out.println(new StringBuilder(">> Attaching Dataset ").append(dataset.getId())
						.append(" to Record ").append(((Record) targetNode).getId()).toString());
			}
		} else if (targetNode instanceof Dataset) {
			Record record = new Record();
			record.setID("dataset");
			record.setDataset(dataset);
			((Dataset) targetNode).setRecord(record);
		} else if (targetNode instanceof Param) {
			throw new XmlJsonToKonyConversionException(
					"XML-JSON-Conversion Exception: Cannot add a Dataset to a Param.");
		} else {
			throw new XmlJsonToKonyConversionException(
					"XML-JSON-Conversion Exception: Datasets can only be added to Results or Records.");
		}
	}
}

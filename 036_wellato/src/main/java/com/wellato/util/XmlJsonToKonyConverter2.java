/*
 * Converts an XML string or an org.json JSONObject into a middleware Result tree by walking the
 * JSON recursively: nested objects become Records, arrays become a Dataset or a wrapping Record of
 * indexed Records, and every other value becomes a string Param. The constructor only parses or
 * stores the input. The public getters set the shared USE_DATASET flag, which the recursive walk
 * reads at every level, and then fill the single Result created in the constructor. Each getter
 * call walks the JSON again into that same Result instance.
 */
package com.wellato.util;

import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class XmlJsonToKonyConverter2 {

	private Result result;
	private JSONObject jsonObj;
	private boolean DEBUG = true;
	private boolean USE_DATASET = false;

	public XmlJsonToKonyConverter2(Object xmlStringOrJsonObject) throws JSONException, XmlJsonToKonyConversionException {
		if (xmlStringOrJsonObject instanceof JSONObject) {
			jsonObj = (JSONObject) xmlStringOrJsonObject;
		} else {
			// Any input that is not a JSONObject is cast to String, so other types fail with
			// ClassCastException. XML.toJSONObject turns "<a><b>1</b></a>" into {"a":{"b":1}}, and
			// repeated sibling elements become a JSONArray.
			jsonObj = XML.toJSONObject((String) xmlStringOrJsonObject);
		}
		result = new Result();
	}

	private Result getResult(boolean useDatasets) throws JSONException, XmlJsonToKonyConversionException {
		// The flag must be set before the walk starts, because the array branch reads it at every
		// depth.
		USE_DATASET = useDatasets;
		writeJSONObjectIntoKonyObject(jsonObj, result);

		/* Do we really want/need this? */
		result.setParam(new Param("opstatus", "0", "string"));

		return result;
	}

	public Result getResultUsingRecordsOnly() throws JSONException, XmlJsonToKonyConversionException {
		getResult(false);
		return this.result;
	}

	public Result getResultPermittingDatasets() throws JSONException, XmlJsonToKonyConversionException {
		getResult(true);
		return this.result;
	}

	@SuppressWarnings("unchecked")
	private void writeJSONObjectIntoKonyObject(JSONObject jsonObj, Object targetNode) throws JSONException, XmlJsonToKonyConversionException {

		// Children are created in the order of the JSONObject's key iteration.
		Iterator<?> jsonKeys = jsonObj.keys();
		String jsonKey;
		Object jsonValue;
		while (jsonKeys.hasNext()) {
			jsonKey = (String) jsonKeys.next();
			jsonValue = jsonObj.get(jsonKey);

			if (DEBUG)
				System.out.println("> Key: " + jsonKey);

			if (jsonValue instanceof JSONObject) {
				if (DEBUG)
					System.out.println("> Object");
				if (DEBUG)
					System.out.println((JSONObject) jsonValue);

				Record record = new Record();
				record.setID(jsonKey);
				if (DEBUG)
					System.out.println(">> Creating Record " + record.getId());

				// The Record is linked to its parent before its own contents are written.
				if (targetNode instanceof Result) {
					((Result) targetNode).setRecord(record);
					if (DEBUG)
						System.out.println(">> Attaching Record " + record.getId() + " to Result");
				} else if (targetNode instanceof Record) {
					((Record) targetNode).getRecords().add(record);
					if (DEBUG)
						System.out.println(">> Attaching Record " + record.getId() + " to Record " + ((Record) targetNode).getId());
				} else if (targetNode instanceof Dataset) {
					((Record) targetNode).getRecords().add(record);
					if (DEBUG)
						System.out.println(">> Attaching Record " + record.getId() + " to Dataset " + ((Dataset) targetNode).getId());
				} else if (targetNode instanceof Param) {
					throw new XmlJsonToKonyConversionException("XML-JSON-Conversion Exception: Cannot add a Record to a Param.");
				} else {
					throw new XmlJsonToKonyConversionException("XML-JSON-Conversion Exception: Records can only be added to Results, Datasets or other Records. Cannot attach Record " + record.getId() + " to " + targetNode);
				}

				// Recursion fills the already-attached Record, so its nested keys become its
				// children.
				writeJSONObjectIntoKonyObject((JSONObject) jsonValue, record);

			} else if (jsonValue instanceof JSONArray) {
				if (DEBUG)
					System.out.println("> Array");
				if (DEBUG)
					System.out.println((JSONArray) jsonValue);

				// Only one of these two holders is created, chosen by USE_DATASET. The other stays
				// null for the rest of this branch.
				Dataset dataset = null;
				Record parentRecord = null;
				if (USE_DATASET) {
					dataset = new Dataset(jsonKey);
					if (DEBUG)
						System.out.println(">> Creating Dataset " + dataset.getId());
				} else {
					parentRecord = new Record();
					parentRecord.setID(jsonKey);
					if (DEBUG)
						System.out.println(">> Creating (Parent) Record " + parentRecord.getId());
				}

				ArrayList<Record> records = new ArrayList<Record>();
				Record rec;
				// With records only, {"items":[{"x":1},{"x":2}]} yields Record "items" holding
				// Records "0" and "1", and each of those holds Param x.
				for (int i = 0; i < ((JSONArray) jsonValue).length(); i++) {
					rec = new Record();
					rec.setID(i + "");
					// An element that is not a JSONObject, such as a number or a string, is wrapped
					// under the array's key. Each element becomes a Record whose ID is its index, so
					// an array of three objects yields child Records "0", "1" and "2".
					Object element = ((JSONArray) jsonValue).get(i);
					// For the array [5,6] under key "n", wrapping gives Record "0" with Param
					// n="5" and Record "1" with Param n="6".
					writeJSONObjectIntoKonyObject(element instanceof JSONObject ? (JSONObject) element : new JSONObject().put(jsonKey, element), rec);
					records.add(rec);
				}

				// The children are set only after the loop, once every indexed Record has been
				// fully built.
				if (USE_DATASET) {
					dataset.setRecords(records);
					if (DEBUG)
						System.out.println(">> Wrote " + records.size() + " Record into Dataset with " + dataset.getId());
				} else {
					parentRecord.setRecords(records);
					if (DEBUG)
						System.out.println(
								">> Wrote " + records.size() + " Record into Parent Record with " + parentRecord.getId());
				}

				// The filled holder is attached according to the parent's kind and the same flag
				// that chose the holder.
				if (targetNode instanceof Result) {
					if (USE_DATASET) {
						((Result) targetNode).setDataSet(dataset);
						if (DEBUG)
							System.out.println(">> Attaching Dataset " + dataset.getId() + " to Result");
					} else {
						((Result) targetNode).setRecord(parentRecord);
						if (DEBUG)
							System.out.println(">> Attaching Record " + parentRecord.getId() + " to Result");
					}
				} else if (targetNode instanceof Record) {
					if (USE_DATASET) {
						((Record) targetNode).setDataset(dataset);
						if (DEBUG)
							System.out.println(
									">> Attaching Dataset " + dataset.getId() + " to Record " + ((Record) targetNode).getId());
					} else {
						((Record) targetNode).getRecords().add(parentRecord);
						if (DEBUG)
							System.out.println(
									">> Attaching Record " + parentRecord.getId() + " to Record " + ((Record) targetNode).getId());
					}
				} else if (targetNode instanceof Dataset) {
					if (USE_DATASET) {
						// A Dataset is wrapped in a Record whose ID is "dataset" before it is
						// stored as the target's Record.
						Record record = new Record();
						record.setID("dataset");
						record.setDataset(dataset);
						((Dataset) targetNode).setRecord(record);
					} else {
						((Dataset) targetNode).setRecord(parentRecord);
					}
				} else if (targetNode instanceof Param) {
					throw new XmlJsonToKonyConversionException("XML-JSON-Conversion Exception: Cannot add a Dataset to a Param.");
				} else {
					throw new XmlJsonToKonyConversionException("XML-JSON-Conversion Exception: Datasets can only be added to Results or Records.");
				}
			} else {
				if (DEBUG)
					System.out.println("> Other");
				if (DEBUG)
					System.out.println(jsonValue);

				// The value is stringified by concatenation, so the number 1 becomes "1" and
				// JSONObject.NULL becomes "null". The type is always "string".
				Param param = new Param(jsonKey, jsonValue + "", "string");
				if (DEBUG)
					System.out.println(">> Creating Param " + param.getName());

				if (targetNode instanceof Result) {
					((Result) targetNode).setParam(param);
					if (DEBUG)
						System.out.println(">> Attaching Param " + jsonKey + " to Result");
				} else if (targetNode instanceof Record) {
					((Record) targetNode).setParam(param);
					if (DEBUG)
						System.out.println(">> Attaching Param " + jsonKey + " to Record " + ((Record) targetNode).getId());
				} else {
					throw new XmlJsonToKonyConversionException("XML-JSON-Conversion Exception: Params can only be added to Results or Records.");
				}
			}
		}
	}
}

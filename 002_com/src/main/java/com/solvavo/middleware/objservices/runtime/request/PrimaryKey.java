/*
 * Represents a record's key as a map from column names to Gson JSON values, plus an
 * insertion-ordered map of child keys named by child field. extractPKHierarchy builds this tree
 * from object metadata and a JSON record, using extractPK for each level's columns and recursing
 * into child arrays. Equality and hash code use only the column values, not the child keys.
 */
package com.solvavo.middleware.objservices.runtime.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.util.EqualsHelper;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PrimaryKey implements Cloneable {

	private final HashMap<String, JsonElement> pkValues = new HashMap<String, JsonElement>();

	private final Map<String, PrimaryKey> childPKValues = new LinkedHashMap<>();

	@Override
	public PrimaryKey clone() {
		PrimaryKey cpk = new PrimaryKey();
		cpk.pkValues().putAll(pkValues);
		return cpk;
	}

	public PrimaryKey(String key, JsonElement value) {
		getPkValues().put(key, value);
	}

	public HashMap<String, JsonElement> getPkValues() {
		return pkValues;
	}

	public Map<String, PrimaryKey> getChildPkValues() {
		return childPKValues;
	}

	public PrimaryKey() {

	}

	@Override
	public int hashCode() {
		return pkValues.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
		if (preCheck != null) {
			return preCheck;
		}

		PrimaryKey key = (PrimaryKey) obj;
		if (getPkValues().size() != key.getPkValues().size()) {
			return false;
		}

		// The sizes already match, so finding every key here means both key sets are equal. Values
		// are compared by their JSON text, so the number 1 and the string "1" differ. A null value
		// on either side makes the keys unequal.
		for (Entry<String, JsonElement> entry : getPkValues().entrySet()) {
			Object otherValue = key.getPkValues().get(entry.getKey());
			if (otherValue != null && entry.getValue() != null) {
				if (!entry.getValue().toString().equals(otherValue.toString())) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Recurses through the child metadata, taking each child's key from the first element of its
	 * array only. For example, data {"id":1,"orders":[{"oid":5},{"oid":6}]} gives {id=1} with
	 * child "orders" set to {oid=5}.
	 */
	public static PrimaryKey extractPKHierarchy(ObjectMetadata objectMetadata, JsonObject data) {
		PrimaryKey key = extractPK(objectMetadata.getPrimaryKeys(), data);
		for (Entry<String, ObjectMetadata> entry : objectMetadata.getChildObjectMetadata().entrySet()) {
			// A missing or empty child array adds no child key, and a value that is not an array
			// makes getAsJsonArray throw.
			if (data.get(entry.getKey()) != null && data.get(entry.getKey()).getAsJsonArray().size() > 0) {
				JsonObject childdata = data.get(entry.getKey()).getAsJsonArray().get(0).getAsJsonObject();
				key.getChildPkValues().put(entry.getKey(), extractPKHierarchy(entry.getValue(), childdata));
			}
		}
		return key;
	}

	public static PrimaryKey extractPK(List<String> pkColums, JsonObject data) {
		PrimaryKey key = new PrimaryKey();
		key.getPkValues().clear();
		if (pkColums != null) {
			for (String colName : pkColums) {
				// An absent column still gets an entry, with a null value, so the key keeps every
				// listed column; a null list gives a key with no columns.
				key.getPkValues().put(colName, data.get(colName));
			}
		}
		return key;
	}

	public void set(String columnName, JsonElement value) {
		getPkValues().put(columnName, value);
	}

	public HashMap<String, JsonElement> pkValues() {
		return pkValues;
	}

	@Override
	public String toString() {
		return pkValues.toString();
	}

	public boolean isEmpty() {
		// Returns true when there are no entries, or when every value is null or JsonNull; for
		// example, {id=JsonNull} counts as empty.
		for (Entry<String, JsonElement> entry : getPkValues().entrySet()) {
			if (entry.getValue() != null && !entry.getValue().isJsonNull()) {
				return false;
			}
		}
		return true;
	}

}

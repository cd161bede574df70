/*
 * Wraps a Gson JsonObject as a mapper node. Reads turn child members into Row, RowList or
 * RowPrimitive wrappers over the same Gson elements and attach metadata derived from this row's
 * RowMetadata. Writes go straight into the wrapped object, and node-typed writes first call the
 * row summary strategy from the metadata. setMetadata must be called before getValue or the
 * NodeElement form of setValue, because both dereference metadata.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;
import com.solvavo.middleware.appservices.common.util.OfflineUtil;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Row extends AbstractNode implements RowElement<RowMetadata>{
	
	/**
	 * The logger is registered under AbstractNode's class name, not Row's.
	 */
	private static final Logger LOGGER = Logger.getLogger(AbstractNode.class);

	private JsonObject inputJson;
	private RowMetadata metadata;
	private OperationStrategy strategy;
	
	public Row(JsonObject jsonObject){
		this.inputJson = jsonObject;
	}
	
	@Override
	public RowElement<?> getValue(String key) {
		LOGGER.debug(" Inside getValue()");	
		JsonElement jsonElement = this.inputJson.get(key);
		// A missing key and an explicit JSON null both return null.
		if(jsonElement != null && !jsonElement.isJsonNull()){
			// Looked up once per key. Arrays and primitives use it directly, while an object child
			// gets a new RowMetadata built from this row's object metadata and the key.
			Object rowElementMetadata = RowUtil.getRowElementMetadata(metadata.getObjectMetadata(), key);
			if(jsonElement.isJsonObject()){
				Row row = new Row(jsonElement.getAsJsonObject());
				row.setMetadata(new RowMetadata(metadata.getObjectMetadata(), key));
				return row;
			} else if(jsonElement.isJsonArray()){
				RowList rowList = new RowList(jsonElement.getAsJsonArray());
				rowList.setMetadata(new RowMetadata((ObjectMetadata) rowElementMetadata, key));
				return rowList;			
			} else {
				// Any other non-null element is treated as a primitive, and its element metadata
				// is cast to FieldMetadata.
				RowPrimitive rowPrimitive = new RowPrimitive(jsonElement.getAsJsonPrimitive());
				rowPrimitive.setMetadata((FieldMetadata) rowElementMetadata);
				return rowPrimitive;
			}
		}
		return null;
	}
	
	@Override
	public void setValue(String key, NodeElement value) {
    		// The strategy hook runs before the JSON is changed, so it sees the row as it was.
    		RowProcessingStrategy rowSummaryStratergy = metadata.getRowSummaryStrategy();
			if (value instanceof NodeList) {
				rowSummaryStratergy.beforeAddingRowListToRow(this, (RowList)value);
				this.inputJson.add(key, ((RowList)value).getJsonElement());
			} else if(value instanceof NodePrimitive){
			    rowSummaryStratergy.beforeAddingRowPrimitiveToRow(key, this, (NodePrimitive) value);
				// A key known to the object metadata is stored with its declared datatype through
				// OfflineUtil and counts as a response column. An unknown key is stored as a
				// string, so value 5 under an unmapped key becomes "5".
				FieldMetadata rowPrimitiveMetadata = this.metadata.getObjectMetadata() != null ? (FieldMetadata) this.metadata.getObjectMetadata().getFieldMetadataMap().get(key) : null;
				if (rowPrimitiveMetadata != null) {
    				this.getMetadata().incrementNumberOfColumnsInResponse();
					OfflineUtil.addTypedValueToJson(key, ((NodePrimitive) value).getValue() , rowPrimitiveMetadata.getDatatype(), this.inputJson);
    			} else {
    				this.inputJson.addProperty(key, ((NodePrimitive) value).getValue().toString());
				}
			} else{
				// Any node that is neither a list nor a primitive is cast to Row, and its JSON is
				// added with no strategy hook.
				JsonElement inputValue = ((Row)value).getJsonElement();
				this.inputJson.add(key, inputValue);
			}
	}

	
	@Override
	public void setValue(String key, JsonElement value) {
		// These overloads write directly, with no strategy hook or column count. Gson's add and
		// addProperty replace an existing member with the same key.
		this.inputJson.add(key, value);	
	}

	@Override
	public void setValue(String key, String value) {
		this.inputJson.addProperty(key, value);	
	}

	@Override
	public void setValue(String key, Long value) {
		this.inputJson.addProperty(key, value);		
	}

	@Override
	public void remove(String key) {		
	}

	@Override
	public Set<String> getKeys() {
		LOGGER.debug(" Inside getKeys()");	
		// A new set is filled from the member names, so changing it does not change the JSON.
		Set<String> paramNames = new HashSet<String>();
		Set<Map.Entry<String, JsonElement>> entries = this.inputJson.entrySet();
	    for(Map.Entry<String, JsonElement> entry: entries) {
	        paramNames.add(entry.getKey());
	    }
	    return paramNames;
	}

	/**
	 * @return the metadata
	 */
	@Override
	public RowMetadata getMetadata() {
		return metadata;
	}
	
	@Override
	public String toString(){
		return inputJson.toString();
	}

	@Override
	public JsonElement getJsonElement() {
		// The wrapped object itself is returned, so changes made through it appear in this row.
		return this.inputJson;
	}

	/**
	 * @param metadata the metadata to set
	 */
	public void setMetadata(RowMetadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public OperationStrategy getStrategy() {
		return strategy;
	}

	/**
	 * @param strategy the strategy to set
	 */
	void setStrategy(OperationStrategy strategy) {
		this.strategy = strategy;
	}

}

/*
 * Row wraps a Gson JsonObject as a node of the mapper tree and types its entries through a
 * RowMetadata. getValue reads one key and wraps it by its JSON shape: an object becomes a child
 * Row, an array becomes a RowScalarList or RowList, and a primitive becomes a RowPrimitive, each
 * carrying metadata looked up by key. setValue writes into the same JsonObject, first passing
 * lists and primitives to the metadata's row summary strategy. The constructor keeps the given
 * object itself, so every write changes the caller's JSON. Metadata must be set before getValue or
 * the node-based setValue, since both read it.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.util.JsonMapperUtility;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.util.OfflineUtil;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Row extends AbstractNode implements RowElement<RowMetadata> {

    private static final Logger LOGGER = Logger.getLogger(AbstractNode.class);

    private JsonObject inputJson;

    private RowMetadata metadata;

    private OperationStrategy strategy;

    public Row(JsonObject jsonObject) {
        this.inputJson = jsonObject;
    }

    @Override
    public RowElement<?> getValue(String key) {
        LOGGER.D().debugLog(Logger.T, " Inside getValue()");

        // Absent keys and JSON null both yield null, so callers cannot tell them apart.
        JsonElement jsonElement = this.inputJson.get(key);

        if (jsonElement == null || jsonElement.isJsonNull()) {
            return null;
        }

        // The result is expected to be an ObjectMetadata for child objects and lists, or a
        // FieldMetadata for plain fields.
        Object rowElementMetadata = RowUtil.getRowElementMetadata(this.metadata.getObjectMetadata(), key);

        if (jsonElement.isJsonObject()) {
            Row row = new Row(jsonElement.getAsJsonObject());
            // A child object gets its own looked-up metadata, as nested lists do; a field holding
            // an object keeps this row's metadata.
            row.setMetadata(new RowMetadata(rowElementMetadata instanceof ObjectMetadata
                    ? (ObjectMetadata) rowElementMetadata : this.metadata.getObjectMetadata(), key));
            return row;
        } else if (jsonElement.isJsonArray()) {

            Iterator<JsonElement> jsonArrayIterator = jsonElement.getAsJsonArray().iterator();

            if (FieldMetadata.class.isInstance(rowElementMetadata)) {

                // Only the first element is inspected: [{"a":1}] is rejected with null, while an
                // empty array passes as a scalar list.
                if (jsonArrayIterator.hasNext() && !jsonArrayIterator.next().isJsonPrimitive()) {
                    LOGGER.E().errorLog(Logger.T, "Unsupported array structure, Primitive array expected for field: {}", key);
                    return null;

                }
                return new RowScalarList(jsonElement.getAsJsonArray());

            }
            // Any array whose metadata is not a FieldMetadata becomes a RowList, so the cast needs
            // ObjectMetadata or null here.
            RowList rowList = new RowList(jsonElement.getAsJsonArray());
            rowList.setMetadata(new RowMetadata((ObjectMetadata) rowElementMetadata, key));
            return rowList;
        }

        RowPrimitive rowPrimitive = new RowPrimitive(jsonElement.getAsJsonPrimitive());
        // This cast likewise needs the looked-up metadata to be a FieldMetadata or null.
        rowPrimitive.setMetadata((FieldMetadata) rowElementMetadata);
        return rowPrimitive;

    }

    @Override
    public void setValue(String key, NodeElement value) {
        RowProcessingStrategy rowSummaryStratergy = this.metadata.getRowSummaryStrategy();

        // The checks run in order: scalar lists, then RowList, then primitives; anything else is
        // taken to be a Row.
        if (value.isNodeScalarList()) {
            inputJson.add(key, JsonMapperUtility.nodeElementToJsonElement(value));
        } else if (RowList.class.isInstance(value)) {
            rowSummaryStratergy.beforeAddingRowListToRow(this, (RowList) value);
            inputJson.add(key, ((RowList) value).getJsonElement());
        } else if (value.isNodePrimitive()) {

            rowSummaryStratergy.beforeAddingRowPrimitiveToRow(key, this, (NodePrimitive) value);
            // With field metadata the value is stored by its declared datatype and counted as a
            // response column; without it the value is stored as text, so a Long 5 becomes "5".
            FieldMetadata rowPrimitiveMetadata = metadata.getObjectMetadata() != null
                    ? metadata.getObjectMetadata().getFieldMetadataMap().get(key) : null;
            if (rowPrimitiveMetadata != null) {
                this.getMetadata().incrementNumberOfColumnsInResponse();
                OfflineUtil.addTypedValueToJson(key, ((NodePrimitive) value).getValue(), rowPrimitiveMetadata.getDatatype(), inputJson);
            } else {
                inputJson.addProperty(key, ((NodePrimitive) value).getValue().toString());
            }

        } else {

            // A node of any other type fails this cast with a ClassCastException.
            JsonElement inputValue = ((Row) value).getJsonElement();

            inputJson.add(key, inputValue);

        }

    }

    /**
     * These overloads skip the summary strategy and metadata, so they neither type values nor
     * count columns.
     */
    public void setValue(String key, JsonElement value) {
        inputJson.add(key, value);
    }

    public void setValue(String key, String value) {
        inputJson.addProperty(key, value);
    }

    public void setValue(String key, Long value) {
        inputJson.addProperty(key, value);
    }

    @Override
    public void remove(String key) {
    }

    public Set<String> getKeys() {
        LOGGER.D().debugLog(Logger.T, " Inside getKeys()");

        // A new set is built on each call, so changing it does not touch the JSON.
        Set<String> paramNames = new HashSet<>();
        Set<Map.Entry<String, JsonElement>> entries = this.inputJson.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            paramNames.add(entry.getKey());
        }

        return paramNames;
    }

    @Override
    public RowMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public JsonElement getJsonElement() {
        return this.inputJson;
    }

	public void setMetadata(RowMetadata metadata) {
		this.metadata = metadata;
	}
	
	@Override
	public OperationStrategy getStrategy() {
		return this.strategy;
	}
	
	/* default */ void setStrategy(OperationStrategy strategy){
		this.strategy     = strategy;
	}

	/**
	 * Gives compact JSON text; toString relies on it.
	 */
	public String getAsString() {
		return this.inputJson.toString();
	}

}

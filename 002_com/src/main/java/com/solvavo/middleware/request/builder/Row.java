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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents JSON Object in Row
 */
public class Row extends AbstractNode implements RowElement<RowMetadata> {

    private static final Logger LOGGER = LogManager.getLogger(AbstractNode.class);
    private JsonObject inputJson;
    private RowMetadata metadata;
    private OperationStrategy strategy;

    public Row(JsonObject jsonObject) {
        this.inputJson = jsonObject;
    }

    /**
     * Get the NodeElement object based on the key. If NodeElement represents a JsonObject, new Row will
     * be returned. If it represents a JsonArray ,new RowList will be returned. If it represents a Primitive, a new
     * NodePrimitive will be returned
     *
     * @param key name of the nodeelement object whose values is required
     * @return new RowList or Row or NodePrimitive based on the type of underlying jsonElement
     */
    @Override
    public RowElement<?> getValue(String key) {
        LOGGER.debug(" Inside getValue()");
        JsonElement jsonElement = inputJson.get(key);
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // Metadata for this key is looked up on every non-null value, so setMetadata must have
            // been called before getValue, or this dereference fails.
            Object rowElementMetadata = RowUtil.getRowElementMetadata(this.metadata.getObjectMetadata(), key);
            if (jsonElement.isJsonObject()) {
                Row row = new Row(jsonElement.getAsJsonObject());
                // A nested child object gets the looked-up child metadata, as arrays do, with the key
                // as the object name; a field holding an object keeps this row's metadata.
                row.setMetadata(new RowMetadata(rowElementMetadata instanceof ObjectMetadata
                        ? (ObjectMetadata) rowElementMetadata : this.metadata.getObjectMetadata(), key));
                return row;
            }
            if (jsonElement.isJsonArray()) {
                RowList rowList = new RowList(jsonElement.getAsJsonArray());
                rowList.setMetadata(new RowMetadata((ObjectMetadata) rowElementMetadata, key));
                return rowList;
            }
            // Anything that is neither object nor array is read as a primitive here; the looked-up
            // metadata is cast to FieldMetadata without a check, so it must be a FieldMetadata or
            // null for primitive keys.
            RowPrimitive rowPrimitive = new RowPrimitive(jsonElement.getAsJsonPrimitive());
            rowPrimitive.setMetadata((FieldMetadata) rowElementMetadata);
            return rowPrimitive;
        }
        // A missing key and an explicit JSON null both come back as null.
        return null;
    }

    /**
     * Set the key and corresponding NodeElement to the underlying jsonObject
     *
     * @param key
     * @param nodeElement
     */
    public void setValue(String key, NodeElement nodeElement) {
        // The strategy hook runs before each value is written, so it sees the row as it was before
        // the change; metadata and its strategy must both be set before calling this.
        RowProcessingStrategy rowSummaryStratergy = this.metadata.getRowSummaryStrategy();
        if (nodeElement instanceof NodeList) {
            // Every NodeList is cast to RowList, so other NodeList types fail here with a
            // ClassCastException.
            rowSummaryStratergy.beforeAddingRowListToRow(this, ((RowList) nodeElement));
            this.inputJson.add(key, ((RowList) nodeElement).getJsonElement());
        } else if (nodeElement instanceof NodePrimitive) {
            rowSummaryStratergy.beforeAddingRowPrimitiveToRow(key, this, ((NodePrimitive) nodeElement));
            // Without object metadata, or without a field entry for this key, the value is stored
            // as a plain string.
            FieldMetadata rowPrimitiveMetadata = this.metadata.getObjectMetadata() != null
                    ? this.metadata.getObjectMetadata().getFieldMetadataMap().get(key)
                    : null;
            if (rowPrimitiveMetadata != null) {
                // Only fields known to the object metadata count toward the number of columns in
                // the response.
                this.getMetadata().incrementNumberOfColumnsInResponse();
                OfflineUtil.addTypedValueToJson(key, ((NodePrimitive) nodeElement).getValue(),
                        rowPrimitiveMetadata.getDatatype(), this.inputJson);
            } else {
                // A null primitive value fails here on toString.
                this.inputJson.addProperty(key, ((NodePrimitive) nodeElement).getValue().toString());
            }
        } else {
            // Anything that is neither list nor primitive is assumed to be a Row; the nested
            // JsonObject is added by reference, so later edits to the child row show up in this
            // row.
            JsonElement inputValue = ((Row) nodeElement).getJsonElement();
            this.inputJson.add(key, inputValue);
        }
    }

    /**
     * Set the JsonElement corresponding to the key to the underlying JsonObject
     *
     * @param key         name of the object
     * @param jsonElement jsonelement to be set.
     */
    public void setValue(String key, JsonElement jsonElement) {
        // Adding an existing key replaces its value without any strategy hook or column count.
        this.inputJson.add(key, jsonElement);
    }

    /**
     * Set the jsonPrimitive string corresponding to the key to the underlying JsonObject
     *
     * @param key         The name of the element
     * @param stringValue The string value of the primitive
     */
    public void setValue(String key, String stringValue) {
        this.inputJson.addProperty(key, stringValue);
    }

    /**
     * Set the jsonPrimitive long value for the key to the underlying JsonObject
     *
     * @param key       The name of the element
     * @param longValue the long value
     */
    public void setValue(String key, Long longValue) {
        this.inputJson.addProperty(key, longValue);
    }

    /**
     * This leaves the underlying JSON unchanged.
     */
    public void remove(String key) {
    }

    /**
     * Get the list of parameter names in this Node
     *
     * @return Set of parameter names
     */
    public Set<String> getKeys() {
        LOGGER.debug(" Inside getKeys()");
        // A new set is built on each call, so changing it does not touch the row.
        Set<String> paramNames = new HashSet<>();
        Set<Map.Entry<String, JsonElement>> entries = this.inputJson.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            paramNames.add(entry.getKey());
        }
        return paramNames;
    }

    /**
     * @return Metadata of this row
     */
    @Override
    public RowMetadata getMetadata() {
        return this.metadata;
    }

    /**
     * Get the string representation of this row
     *
     * @return
     */
    @Override
    public String toString() {
        return this.inputJson.toString();
    }

    /**
     * Get underlying JsonElement of thsi row
     *
     * @return
     */
    @Override
    public JsonElement getJsonElement() {
        return this.inputJson;
    }

    /**
     * Set metadata for this row
     *
     * @param metadata
     */
    public void setMetadata(RowMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public OperationStrategy getStrategy() {
        return strategy;
    }

    /**
     * Package-private, so only classes in this package can attach a strategy.
     */
    void setStrategy(OperationStrategy strategy) {
        this.strategy = strategy;
    }
}

/*
 * Wraps a Gson JsonObject as a node in the mapper's tree model. Reads return child values as Row,
 * RowList or RowPrimitive with their metadata attached, and writes go back into the same
 * JsonObject. Reads and node writes derive everything from this row's RowMetadata, so setMetadata
 * must be called before getValue or setValue with a NodeElement. Node writes first notify the
 * metadata's row processing strategy. All changes mutate the wrapped object directly, and toString
 * returns its JSON text.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Row extends AbstractNode implements RowElement<RowMetadata> {

    /**
     * The logger is registered under AbstractNode's name, so its output follows that logger's
     * configuration rather than one for Row.
     */
    private static final Logger LOGGER = LogManager.getLogger(AbstractNode.class);

    private JsonObject inputJson;

    private RowMetadata metadata;

    private OperationStrategy strategy;

    public Row(JsonObject jsonObject) {

        this.inputJson = jsonObject;
    }

    /**
     * If node element is an object then it returns a Row, else if it is a list
     * it returns the type as RowList else if node is a primitive value the
     * RowPrimitive is returned.The Row, RowList and Rowprimitive instances have
     * their associated metadata set.
     * @param key
     * @return {@link RowElement}
     */
    @Override
    public RowElement<?> getValue(String key) {
    	LOGGER.debug(" Inside getValue()");
        JsonElement jsonElement = inputJson.get(key);
        // A missing key and an explicit JSON null both return null, before any metadata is
        // touched.
        if(jsonElement == null || jsonElement.isJsonNull()) {
            return null;
        }
        // This lookup supplies metadata for arrays and primitives; a nested object instead gets a
        // RowMetadata built from this row's object metadata plus the key.
        Object rowElementMetadata = RowUtil.getRowElementMetadata(this.metadata.getObjectMetadata(), key);
        if (jsonElement.isJsonObject()) {
            Row row = new Row(jsonElement.getAsJsonObject());
            row.setMetadata(new RowMetadata(this.metadata.getObjectMetadata(), key));
            return row;
        } else if (jsonElement.isJsonArray()) {
            RowList rowList = new RowList(jsonElement.getAsJsonArray());
            // The looked-up metadata is cast by element kind, ObjectMetadata for arrays and
            // FieldMetadata for primitives; a mismatch throws ClassCastException.
            rowList.setMetadata(new RowMetadata((ObjectMetadata) rowElementMetadata, key));
            return rowList;
        } else {
            RowPrimitive rowPrimitive = new RowPrimitive(jsonElement.getAsJsonPrimitive());
            rowPrimitive.setMetadata((FieldMetadata) rowElementMetadata);
            return rowPrimitive;
        }
    }

    /**
     * According to node type the key value pair is added to JsonObject.
     * beforeAddingRowListToRow,beforeAddingRowPrimitiveToRow of associated {@link RowProcessingStrategy}
     * is triggered
     * @param key
     * @param value
     */
    @Override
    public void setValue(String key, NodeElement value) {
        // Strategy hooks run before the value is written, so they see the row as it was.
        RowProcessingStrategy rowSummaryStratergy = this.metadata.getRowSummaryStrategy();
        if (value instanceof NodeList) {
            rowSummaryStratergy.beforeAddingRowListToRow(this,(RowList) value);
            this.inputJson.add(key, ((RowList) value).getJsonElement());
        }
        else if (value instanceof NodePrimitive) {
            rowSummaryStratergy.beforeAddingRowPrimitiveToRow(key,this,(NodePrimitive) value);
            // A key with field metadata is written as a typed value and counted as a response
            // column. Other keys are stored as the string form of the value.
            FieldMetadata rowPrimitiveMetadata = metadata.getObjectMetadata() != null 
            		? (FieldMetadata) this.metadata.getObjectMetadata().getFieldMetadataMap().get((key)) : null;
            if (rowPrimitiveMetadata != null) {
                this.getMetadata().incrementNumberOfColumnsInResponse();
                OfflineUtil.addTypedValueToJson(key, ((NodePrimitive) value).getValue(), 
                		rowPrimitiveMetadata.getDatatype(), inputJson);
            }
            else {
                this.inputJson.addProperty(key, ((NodePrimitive) value).getValue().toString());
            }
        }
        else {
            // Any node that is neither a list nor a primitive is cast to Row, and no strategy hook
            // runs for it.
            JsonElement inputValue = ((Row) value).getJsonElement();
            this.inputJson.add(key, inputValue);
        }
    }

    /**
     * Add JsonElement to associated JsonObject 
     * @param key
     * @param value
     */
    public void setValue(String key, JsonElement value) {
    	// These direct overloads bypass the strategy hooks and column counting used by the
    	// NodeElement version.
    	this.inputJson.add(key, value);
    }
    
    /**
     * Add String value to associated JsonObject
     * @param key
     * @param value
     */
    public void setValue(String key, String value) {
    	this.inputJson.addProperty(key, value);
    }
    
    /**
     * Add Long value to associated JsonObject
     * @param key
     * @param value
     */
    public void setValue(String key, Long value) {
    	this.inputJson.addProperty(key, value);
    }

    /**
     * Removing is a no-op; the key stays in the wrapped JSON.
     */
    @Override
    public void remove(String key) {
    }

    public Set<String> getKeys() {
    	LOGGER.debug(" Inside getKeys()");
        // Returns a new HashSet, so changing it does not touch the JSON, and key order is not
        // kept.
        Set<String> paramNames = new HashSet<>();
        Set<Map.Entry<String, JsonElement>> entries = inputJson.entrySet();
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

        return inputJson;
    }

    public void setMetadata(RowMetadata metadata) {

        this.metadata = metadata;
    }

    @Override
    public OperationStrategy getStrategy() {

        return strategy;
    }

    void setStrategy(OperationStrategy strategy) {

        this.strategy = strategy;
    }

    public String getAsString() {

        return this.inputJson.toString();
    }

}

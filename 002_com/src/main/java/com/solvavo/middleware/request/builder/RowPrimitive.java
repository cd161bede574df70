/*
 * Wraps a JSON primitive as a row element whose value depends on attached field metadata. When the
 * metadata's datatype is "date", getValue converts the JSON through RowUtil; otherwise it returns
 * the string form. setMetadata must be called before getValue for the conversion to happen.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.wellato.mapper.model.AbstractNodePrimitive;
import com.wellato.mapper.model.NodeElement;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;

public class RowPrimitive extends AbstractNodePrimitive implements RowElement<FieldMetadata> {
    
    /**
     * Stays null until setMetadata is called, so getValue returns plain strings until then.
     */
    private FieldMetadata rowPrimitiveMetadata;

    public RowPrimitive(JsonPrimitive jsonPrimitive) {
        super(jsonPrimitive);
    }

    /**
     * No parent is tracked: this always returns null and setParent ignores its argument.
     */
    public NodeElement getParent() {
        return null;
    }

    public void setParent(NodeElement parent) {

    }

    @Override
    public FieldMetadata getMetadata() {
        return this.rowPrimitiveMetadata;
    }

    @Override
    public JsonElement getJsonElement() {
        return (JsonElement) super.getValue();
    }

    @Override
    public Object getValue() {
        JsonElement value = (JsonElement) super.getValue();
        // The case must match exactly: "Date" falls through to the string branch.
        if (rowPrimitiveMetadata != null && rowPrimitiveMetadata.getDatatype().equals("date")) {
            return RowUtil.convertISOToDate(value);
        }
        // A null wrapped value yields null instead of a string.
        return (value != null) ? value.getAsString() : null;
    }

    @Override
    public OperationStrategy getStrategy() {
        return null;
    }

    public void setMetadata(FieldMetadata rowPrimitiveMetadata) {
        this.rowPrimitiveMetadata = rowPrimitiveMetadata;
    }

}

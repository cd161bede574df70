/*
 * Wraps a Gson JsonArray so the mapper can read and extend it as a list of row nodes. Reads go
 * through getNodeElements, which wraps each array element in a Row as it is reached and gives it
 * this list's metadata. Writes go through addNodeElement, which runs the added row's processing
 * strategy and then appends that row's JSON object. The constructor keeps the array it is given
 * rather than copying it, so changes land in the JSON that holds that array.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;

import java.util.Iterator;

/**
 * Repesents a JsonArray in a Row
 */
public class RowList extends AbstractNodeList implements RowElement<RowMetadata> {

    private final JsonArray jsonArray;
    private RowMetadata metadata;

    public RowList(JsonArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    /**
     * Each call to iterator() starts a fresh pass over the array as it is at that moment, so rows
     * appended by addNodeElement show up in later passes.
     */
    public Iterable<NodeElement> getNodeElements() {
        return new Iterable<NodeElement>() {
            @Override
            public Iterator<NodeElement> iterator() {
                final Iterator<JsonElement> jsonElementIterator = jsonArray.iterator();
                return new Iterator<NodeElement>() {
                    @Override
                    public boolean hasNext() {
                        return jsonElementIterator.hasNext();
                    }

                    @Override
                    public NodeElement next() {
                        // Only JSON objects become rows; a primitive, a nested array or a JSON
                        // null yields null, so callers must expect null entries. Every Row gets
                        // the same metadata instance, read when next() runs.
                        JsonElement jsonElement = jsonElementIterator.next();
                        if (jsonElement != null && jsonElement.isJsonObject()) {
                            Row row = new Row((JsonObject) jsonElement);
                            row.setMetadata(metadata);
                            return row;
                        }
                        return null;
                    }

                    @Override
                    public void remove() {
                        // Delegates to the array's own iterator, so removal deletes the element
                        // from the wrapped JsonArray.
                        jsonElementIterator.remove();
                    }
                };
            }
        };
    }

    /**
     * Add the nodeElement to underlying Json Array
     *
     * @param nodeElement
     */
    public void addNodeElement(NodeElement nodeElement) {
        // A null element is ignored. Anything else is cast to Row, and that row's metadata must
        // already hold a strategy, because the strategy runs before the append.
        if (nodeElement != null) {
            ((Row) nodeElement).getMetadata().getRowSummaryStrategy().beforeAddingRowToRowList((Row) nodeElement, this);
            this.jsonArray.add(((Row) nodeElement).getJsonElement());
        }
    }

    @Override
    public OperationStrategy getStrategy() {
        return null;
    }
    
    /**
     * @return Metadata of this RowList
     */
    @Override
    public RowMetadata getMetadata() {
        return this.metadata;
    }

    /**
     * @return underlying jsonArray
     */
    @Override
    public JsonElement getJsonElement() {
        return this.jsonArray;
    }

    /**
     * Set metadata for this RowList
     *
     * @param metadata
     */
    public void setMetadata(RowMetadata metadata) {
        this.metadata = metadata;
    }
}

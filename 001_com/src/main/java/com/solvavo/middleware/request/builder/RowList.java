/*
 * Wraps a Gson JsonArray as a mapper node list. Iteration lazily wraps each object element in a
 * new Row that shares this list's metadata. Added rows are passed to their own row summary
 * strategy before their JSON is appended to the same array.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;

import java.util.Iterator;

public class RowList extends AbstractNodeList implements RowElement<RowMetadata>{

	private JsonArray jsonArray;
	private RowMetadata metadata;
	
	public RowList(JsonArray jsonArray){
		this.jsonArray = jsonArray;
	}
	
	@Override
	public Iterable<NodeElement> getNodeElements() {
		return new Iterable<NodeElement>() {

            @Override
            public Iterator<NodeElement> iterator() {
                // Each call to iterator starts a new pass over the live array.
                final Iterator<JsonElement> jsonElementIterator = jsonArray.iterator();
                        
                return new Iterator<NodeElement>(){
                        
                    @Override
                    public boolean hasNext() {
                        return jsonElementIterator.hasNext();
                    }

                    @Override
                    public NodeElement next() {
                        JsonElement jsonElement = jsonElementIterator.next();
                        // Primitives, nested arrays and JSON nulls come back as null, so callers
                        // must expect null entries while iterating.
                        if(jsonElement!= null && jsonElement.isJsonObject()){
                        	Row row = new Row((JsonObject)jsonElement);
                        	// Every Row shares this list's RowMetadata instance rather than
                        	// getting its own.
                        	row.setMetadata(metadata);
                        	return row;
                        } else{
                        	return null;
                        }						
                    }

                    @Override
                    public void remove() {
                        // Removal goes to the underlying array, so it changes the JSON directly.
                        jsonElementIterator.remove();
                    }
                };
            }
        };
	}
	
    @Override
    public void addNodeElement(NodeElement node) {
        // A null node is ignored. A non-null node must be a Row with metadata set, because the
        // hook is taken from the added row's metadata, not from the list's.
        if (node != null) {
            ((Row)node).getMetadata().getRowSummaryStrategy().beforeAddingRowToRowList((Row) node, this);
            this.jsonArray.add(((Row)node).getJsonElement());
        }
    }
    
	/**
	 * @return the metadata
	 */
	@Override
	public RowMetadata getMetadata() {
		return metadata;
	}

	@Override
	public JsonElement getJsonElement() {
		// The live array is returned, so changes made through it appear in this list.
		return this.jsonArray;
	}

	@Override
	public OperationStrategy getStrategy() {
		// no right strategy for a row list.
		return null;
	}

	/**
	 * @param metadata the metadata to set
	 */
	public void setMetadata(RowMetadata metadata) {
		this.metadata = metadata;
	}

}

/*
 * Wraps a Gson JsonArray of row objects as a node list that shares one RowMetadata. Reading yields
 * one Row per JSON object, each given the list's current metadata. addNodeElement runs the row's
 * summary strategy hook and then appends the row's JSON to the same array that getJsonElement
 * returns.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.util.IterableWrapper;
import com.wellato.mapper.util.JsonMapperUtility;

/**
 * RowList class to represent a json array of rows in a json request, together with its metadata.
 *
 */
public class  RowList extends AbstractNodeList implements RowElement<RowMetadata> {
	
	private final JsonArray jsonArray;
	private RowMetadata metadata;

	public RowList(JsonArray jsonArray) {
		this.jsonArray = jsonArray;
	}

	@Override
	public Iterable<NodeElement> getNodeElements() {
		// Elements that are not JSON objects, including JsonNull and primitives, come back as null
		// entries rather than being skipped. Each Row reads the metadata field at the moment it is
		// built.
		Iterable<NodeElement> rowList = IterableWrapper.transformedIterable(jsonArray,
				(JsonElement jsonElement) -> {
					if(jsonElement != null && jsonElement.isJsonObject()) {
						Row row = new Row((JsonObject) jsonElement);
						row.setMetadata(metadata);
						return row;
					}
					return null;
				}
				);
		return rowList;
	}

	public void addNodeElement(NodeElement node) {
		if (node != null) {
			((Row) node).getMetadata().getRowSummaryStrategy().beforeAddingRowToRowList((Row) node, this);
			jsonArray.add(((Row) node).getJsonElement());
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
		return jsonArray;
	}

	public void setMetadata(RowMetadata metadata) {
		this.metadata = metadata;
	}

	@Override 
	public OperationStrategy getStrategy(){
		return null;
	}
	
	public String getAsString(){
		return jsonArray.toString();
	}
	
	@Override
	public String toString(){
		return getAsString();
	}
	
	public NodeElement get(int index){
		return JsonMapperUtility.jsonElementToNodeElement(jsonArray.get(index));
	}
	
}

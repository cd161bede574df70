/*
 * Adapts a data-controller request to the mapper's node interface, treating each request parameter
 * as a child node. Reads parse the parameter text leniently as JSON and choose an object, list or
 * primitive node by the parsed shape. Writes store the element's string form back as a parameter.
 * Subclasses reach the same request through getDcr and may replace the read logic, as DCRHttpNode
 * does.
 */
package com.solvavo.middleware.mapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.mapper.model.impl.json.JsonNodeList;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.solvavo.middleware.controller.impl.AbstractDataControllerRequestImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class DCRNode extends AbstractNode {

	private final AbstractDataControllerRequestImpl dcr;

	/**
	 * Protected so subclasses can pass any request implementation, while the public constructor
	 * accepts only the plain request type.
	 */
	protected DCRNode(AbstractDataControllerRequestImpl dcr) {
		this.dcr = dcr;
	}

	public DCRNode(DataControllerRequestImpl dcr) {
		this((AbstractDataControllerRequestImpl) dcr);
	}

	@Override
	public NodeElement getValue(String nodeName) {
		String fieldValue = dcr.getParameter(nodeName);
		
		if (fieldValue == null) {
			return null;
		}

		// An empty parameter skips parsing and becomes an empty-string primitive.
		if (fieldValue.isEmpty()) {
			return new ObjectNodePrimitive(fieldValue);
		}

		JsonReader jsonReader = new JsonReader(new StringReader(fieldValue.trim()));
		jsonReader.setLenient(true);
		JsonParser jp = new JsonParser();
		JsonElement jsonElement = jp.parse(jsonReader);

		// For primitives the original untrimmed text is kept, not the parsed value. For example,
		// the parameter " 42 " parses as a number, but the node holds the string " 42 ".
		if (jsonElement.isJsonObject()) {
			return new JsonNode(jsonElement.getAsJsonObject());
		} else if (jsonElement.isJsonArray()) {
			return new JsonNodeList(jsonElement.getAsJsonArray());
		} else {
			// handles json primitive case
			// a+b for example
			return new ObjectNodePrimitive(fieldValue);
		}
	}

	@Override
	public void setValue(String key, NodeElement nodeElement) {
		dcr.addRequestParam_(key, nodeElement.toString());
	}

	@Override
	public void remove(String key) {
		// Do nothing
	}

	@Override
	public Set<String> getKeys() {
		Set<String> keys = new HashSet<>();
		// Names are copied into a new set, so adding to or removing from the returned set leaves
		// the request unchanged.
		Iterator<String> itr = dcr.getParameterNames();
		while (itr.hasNext()) {
			keys.add(itr.next());
		}

		return keys;
	}

	protected AbstractDataControllerRequestImpl getDcr() {
		return dcr;
	}
}

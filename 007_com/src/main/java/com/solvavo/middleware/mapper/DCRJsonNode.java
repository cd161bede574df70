/*
 * Exposes the members of a JSON request body as mapper nodes. Reads look up a top-level member of
 * the request's JSON object and convert it to a node element. Writes go to the request as string
 * parameters, using the element's toString, rather than into the JSON object.
 */
package com.solvavo.middleware.mapper;

import com.google.gson.JsonElement;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.util.JsonMapperUtility;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class DCRJsonNode extends AbstractNode {

	private final DataControllerRequestJSONImpl dcr;

	public DCRJsonNode(DataControllerRequestJSONImpl dcr) {
		this.dcr = dcr;
	}

	@Override
	public NodeElement getValue(String nodeName) {
		if (dcr != null) {
			// A missing member passes null to the converter.
			JsonElement jsonElement = dcr.getJsonObject().get(nodeName);
			return JsonMapperUtility.jsonElementToNodeElement(jsonElement);
		}
		return null;
	}

	@Override
	public void setValue(String key, NodeElement nodeElement) {
		// Unlike getValue, this and getKeys do not check for a null request.
		dcr.addRequestParam_(key, nodeElement.toString());
	}

	@Override
	public void remove(String key) {
		// Do nothing
	}

	@Override
	public Set<String> getKeys() {
		Set<String> keys = new HashSet<>();
		// Only top-level member names of the JSON object are listed; nested members are not.
		Iterator<Map.Entry<String, JsonElement>> itr = dcr.getJsonObject().getAsJsonObject().entrySet().iterator();
		while (itr.hasNext()) {
			keys.add(itr.next().getKey());
		}
		return keys;
	}
}

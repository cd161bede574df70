/*
 * Reads a named request parameter as lenient JSON and converts it to a mapper node element,
 * falling back to one string primitive when text remains after the first value.
 */
package com.solvavo.middleware.mapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.util.JsonMapperUtility;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;

import java.io.IOException;
import java.io.StringReader;

class DCRHttpNode extends DCRNode {

	public DCRHttpNode(DataControllerRequestHttpImpl dcr) {
		super(dcr);
	}

	@Override
	public NodeElement getValue(String nodeName) {
		if (getDcr() != null) {
			String fieldValue = getDcr().getParameter(nodeName);
			if (fieldValue != null) {
				// Trimming keeps surrounding whitespace from failing the end-of-document check.
				JsonReader jsonReader = new JsonReader(new StringReader(fieldValue.trim()));
				jsonReader.setLenient(true);
				JsonParser jp = new JsonParser();
				JsonElement jsonElement = jp.parse(jsonReader);
				// A value that is not a single JSON document is kept whole as plain text.
				if (!isFullyConsumed(jsonReader)) {
					// Uses the untrimmed original; e.g. "12 abc" parses as 12 with "abc" left
					// over.
					jsonElement = new JsonPrimitive(fieldValue);
				}
				return JsonMapperUtility.jsonElementToNodeElement(jsonElement);
			}
		}

		// No request or no such parameter.
		return null;
	}

	private static boolean isFullyConsumed(JsonReader reader) {
		try {
			return reader.peek() == JsonToken.END_DOCUMENT;
		} catch (IOException e) {
			// A read error counts as leftover input.
			return false;
		}
	}

}

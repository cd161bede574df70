/*
 * Builds a namespace context by scanning raw payload text with a regex for prefixed xmlns
 * declarations, registering each prefix and URI in document order.
 */
package com.solvavo.middleware.connectors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamespaceMapContextImpl extends AbstractNamespaceContext {

	/**
	 * Only declarations with a colon match, so a default xmlns="..." is never registered; group 2
	 * holds the prefix and group 3 the URI.
	 */
	private static Pattern xmlTagPattern = Pattern
			.compile("(xmlns:([a-zA-Z0-9-_*\\.A-Za-z0-9]+)=[\"|']([^\"|']+)[\"|'])");

	public NamespaceMapContextImpl(String payload) {

		prepareNamespaceContext(payload);

	}

	private void prepareNamespaceContext(String payload) {

		Matcher matcher = xmlTagPattern.matcher(payload);
		while (matcher.find()) {
			String key = matcher.group(2);
			String value = matcher.group(3);
			addNamespace(key, value);
		}
	}

}

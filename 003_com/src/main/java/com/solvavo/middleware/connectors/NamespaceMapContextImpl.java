package com.solvavo.middleware.connectors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements a <code>NamespaceContext</code> that sets up namespaces from an XML payload.
 * This class scans the payload for namespace declarations and adds the namespace prefix
 * to namespace url mappings internally with the help of the super class implementation.
 *
 */
public class NamespaceMapContextImpl extends AbstractNamespaceContext{

	private static final Pattern XML_TAG_PATTERN = Pattern.compile(
			"(xmlns:([a-zA-Z0-9-_*\\.A-Za-z0-9]+)=[\"|']([^\"|']+)[\"|'])");
	
	public NamespaceMapContextImpl(String payload) {
		super();
		prepareNamespaceContext(payload);
	}

	private void prepareNamespaceContext(String payload) {
		int secondGroupIndex = 2; //Namespace prefix group
		int thirdGroupIndex = 3;//Namespace url group
		Matcher matcher = XML_TAG_PATTERN.matcher(payload);
		while (matcher.find()) {
			String key = matcher.group(secondGroupIndex);
			String value = matcher.group(thirdGroupIndex);
			addNamespace(key, value);
		}
	}

}

/*
 * Keeps a two-way prefix/URI table that subclasses fill through addNamespace, answers
 * NamespaceContext lookups from it, and can write the registered prefixes onto a DOM element as
 * xmlns declarations. A null or empty prefix resolves to the URI registered under the key DEFAULT.
 */
package com.solvavo.middleware.connectors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Element;

public abstract class AbstractNamespaceContext implements NamespaceContext {
	private static final String DEFAULT_NS = "DEFAULT";

	/**
	 * Insertion-ordered, so addNamespacesToNode declares prefixes in the order they were added;
	 * adding a URI again makes getPrefix return the latest prefix for it.
	 */
	private final Map<String, String> prefix2Uri = new LinkedHashMap<>();
	private final Map<String, String> uri2Prefix = new HashMap<>();

	protected void addNamespace(String prefix, String uri) {
		prefix2Uri.put(prefix, uri);
		uri2Prefix.put(uri, prefix);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null || prefix.equals(XMLConstants.DEFAULT_NS_PREFIX)) {
			return prefix2Uri.get(DEFAULT_NS);
		} else if (prefix.equals("xmlns")) {
			return XMLConstants.W3C_XML_SCHEMA_NS_URI;
		} else {
			return prefix2Uri.get(prefix);
		}
	}

	@Override
	public String getPrefix(String namespaceURI) {
		return uri2Prefix.get(namespaceURI);
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		return null;
	}

	public void addNamespacesToNode(Element element) {
		for (Map.Entry<String, String> namespaceEntry : prefix2Uri.entrySet()) {
			// Skips the entry whose URI equals the element's own namespace; an element with no
			// namespace gets every entry.
			if (element.getNamespaceURI() == null
					|| element.getNamespaceURI().equals(namespaceEntry.getValue()) == false) {
				element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + namespaceEntry.getKey(),
						namespaceEntry.getValue());
			}
		}
	}
}

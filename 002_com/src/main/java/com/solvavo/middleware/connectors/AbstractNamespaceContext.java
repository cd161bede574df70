/*
 * A NamespaceContext backed by two maps, prefix to URI and URI to prefix, which subclasses fill
 * through addNamespace. The same registrations drive addNamespacesToNode, which writes an xmlns
 * declaration onto a DOM element for each stored prefix.
 */
package com.solvavo.middleware.connectors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Element;

public abstract class AbstractNamespaceContext implements NamespaceContext{
	
	private static final String DEFAULT_NS = "DEFAULT";
	
	/**
	 * Insertion order is kept, so declarations are written to elements in registration order.
	 */
	private final Map<String, String> prefix2Uri = new LinkedHashMap<String, String>(); 
	private final Map<String, String> uri2Prefix = new HashMap<String, String>();
	
	protected void addNamespace(String prefix, String uri){
		prefix2Uri.put(prefix, uri);
		// Registering a URI under a second prefix makes getPrefix return the newer prefix, while
		// both prefixes still resolve to it.
		uri2Prefix.put(uri, prefix);
	}
	
	/**
	 * A null or empty prefix maps to the namespace registered under the
	 * default key; any other prefix maps to its registered namespace.
	 */
	@Override
	public String getNamespaceURI(String prefix) {
		if ((prefix == null) || prefix.equals("")) {
		      return prefix2Uri.get(DEFAULT_NS);
		} else if(prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
			 // The xmlns prefix always resolves to the XML Schema namespace URI, whatever has been
			 // registered.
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
	public Iterator getPrefixes(String namespaceURI) {
	    // not implemented
	    return null;
	}
	
	
	public void addNamespacesToNode(Element element){
		for(Map.Entry<String, String> namespaceEntry : prefix2Uri.entrySet()){
			// Skips the element's own namespace. For an element in namespace A, a prefix
			// registered for A gets no declaration.
			if(element.getNamespaceURI() != null && element.getNamespaceURI().equals(namespaceEntry.getValue())){
				continue;
			}
			// A DEFAULT entry, if registered, is written as xmlns:DEFAULT.
			element.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+namespaceEntry.getKey(),namespaceEntry.getValue());
		}
	}

}

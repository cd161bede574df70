package com.wellato.scrapper.gc;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/*
 * Class: XPNSContext 
 * 
 * This class is introduced to support any Name Spaces inside Scrapper HTML.
 * 
 * 
 */
class XPNSContext implements NamespaceContext {
	private String uri = "";
	private final String functionNS = "http://www.w3.org/2005/xpath-functions";

	public XPNSContext(String uri) {
		this.uri = uri;
	}

	@Override
	public Iterator<?> getPrefixes(String namespaceURI) {
		return null;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		return null;
	}

	/**
	 * Any prefix other than "fn", including the empty default prefix, resolves to the uri given to
	 * the constructor. A null prefix throws NullPointerException.
	 */
	@Override
	public String getNamespaceURI(String prefix) {
		String result = "";
		// the "fn" prefix maps to the XPath functions namespace, every other prefix to the given uri
		if (prefix.equals("fn")) {
			result = this.functionNS;
		} else {
			result = this.uri;
		}
		return result;
	}

}

package com.wellato.scrapper.gc;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context for XPath evaluation: the "fn" prefix maps to the XPath
 * functions namespace, every other prefix to the given uri.
 *
 */
class XPNSContext implements NamespaceContext {
 private String uri = "";

 // XPath functions namespace
 private final String functionNS = "http://www.w3.org/2005/xpath-functions";

 /**
  * Creates a new instance of XPNSContext.
  *
  * @param uri
  *            uri
  */
  public XPNSContext(String uri) {
    this.uri = uri;
  }

  /**
   * {@inheritDoc}
   */
  public String getNamespaceURI(String prefix) {
    String result = "";
    // The prefix must not be null. Every prefix other than "fn", including the default one,
    // resolves to the single uri given.
    if (prefix.equals("fn")) {
      result = functionNS;
    } else {
      result = uri;
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public String getPrefix(String namespaceURI) {
    // not used
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public Iterator<String> getPrefixes(String namespaceURI) {
    // not used
    return null;
  }
}

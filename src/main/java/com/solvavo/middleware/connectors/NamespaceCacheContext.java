package com.solvavo.middleware.connectors;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Namespace context of a parsed XML response: every namespace declared anywhere in the document
 * is registered once up front, prefixed ones under their prefix and a default namespace (xmlns=)
 * under "DEFAULT". A prefix declared twice keeps its last declaration in document order.
 */
public class NamespaceCacheContext extends AbstractNamespaceContext {

    private static final String DEFAULT_NS = "DEFAULT";

    public NamespaceCacheContext(Document document) {
        if (document != null && document.getDocumentElement() != null) {
            collect(document.getDocumentElement());
        }
    }

    private void collect(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
                    || attr.getName().startsWith(XMLConstants.XMLNS_ATTRIBUTE)) {
                String name = attr.getName();
                if (XMLConstants.XMLNS_ATTRIBUTE.equals(name)) {
                    addNamespace(DEFAULT_NS, attr.getValue());
                } else if (name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
                    addNamespace(name.substring(XMLConstants.XMLNS_ATTRIBUTE.length() + 1), attr.getValue());
                }
            }
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                collect((Element) child);
            }
        }
    }
}

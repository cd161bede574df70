package com.solvavo.middleware.xml;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An element with all its content, taken out of its document together with the namespace
 * declarations of its ancestors that are in scope, so the markup stands on its own.
 */
public class ElementFragmentNs {

	private final Element element;
	private final String encoding;

	ElementFragmentNs(Element source, String encoding) {
		this.encoding = encoding;
		Element copy = (Element) source.cloneNode(true);
		for (Node n = source.getParentNode(); n instanceof Element; n = n.getParentNode()) {
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				String name = a.getName();
				boolean isNsDecl = name.startsWith("xmlns:");
				// the nearest declaration of a prefix wins, so one already on the copy is kept
				if (isNsDecl && !copy.hasAttribute(name)) {
					copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name, a.getValue());
				}
			}
		}
		this.element = restoreDefaultNamespace(copy, inheritedDefault(source));
	}

	/** The default namespace declared nearest above the element, or "" when there is none. */
	private static String inheritedDefault(Element source) {
		for (Node n = source.getParentNode(); n instanceof Element; n = n.getParentNode()) {
			if (((Element) n).hasAttribute("xmlns")) {
				return ((Element) n).getAttribute("xmlns");
			}
		}
		return "";
	}

	/**
	 * Puts the unprefixed elements back into the default namespace declared for them (the
	 * navigator reads them without it, see {@link VTDNav}), so the markup keeps its meaning.
	 */
	private static Element restoreDefaultNamespace(Element e, String inherited) {
		String dflt = e.hasAttribute("xmlns") ? e.getAttribute("xmlns") : inherited;
		Element el = e;
		if (el.getPrefix() == null && el.getNamespaceURI() == null && dflt.length() > 0
				&& el.getNodeName().indexOf(':') < 0) {
			el = (Element) el.getOwnerDocument().renameNode(el, dflt, el.getNodeName());
		}
		for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				c = restoreDefaultNamespace((Element) c, dflt);
			}
		}
		return el;
	}

	/**
	 * Returns the markup of the element in the document's encoding, without an XML declaration.
	 */
	public byte[] toBytes() throws NavException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, encoding);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(element), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException e) {
			throw new NavException("Unable to write the element fragment: " + e.getMessage(), e);
		}
	}

	/** The markup of the element as text. */
	@Override
	public String toString() {
		try {
			return new String(toBytes(), encoding);
		} catch (NavException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}

/*
 * Static helpers parse an XML payload into a namespace-aware DOM and evaluate XPath expressions
 * against a node. createDocument strips default xmlns declarations before parsing, so the
 * resulting DOM has no default namespace. Each evaluate variant compiles through prepareXPath,
 * which turns a compile error into null, so a malformed expression yields null while evaluation
 * errors still propagate. The factories are shared statics, and the builder factory is configured
 * once in the static initializer before any parse.
 */
package com.solvavo.middleware.connectors;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XPathUtil {
	private static final Logger LOGGER = Logger.getLogger(XPathUtil.class);
	/**
	 * A fresh XPath is taken from this factory per compile, so a namespace context set for one
	 * call does not carry over to another.
	 */
	private static final XPathFactory xpathFactory = XPathFactory.newInstance();
	private static final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();
	/**
	 * Matches a default namespace declaration with its leading whitespace, e.g. ` xmlns="x"` in
	 * `<r xmlns="x">` leaves `<r>`; `xmlns:p="x"` is not matched because `=` must directly follow
	 * xmlns.
	 */
	private static final Pattern XMLNS_PATTERN = Pattern.compile("\\s+xmlns=\"[^\"]*\"");

	private XPathUtil() {
	}

	static {
		disableExternalEntityInjection(builderFactory);
	}

	/**
	 * A ParserConfigurationException is only logged, so features set before the failing one stay
	 * set and parsing still goes ahead.
	 */
	private static void disableExternalEntityInjection(DocumentBuilderFactory builderFactory) {
		try {
			builderFactory.setNamespaceAware(true);
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static Document createDocument(String payload, String encoding) throws SAXException, IOException,
			ParserConfigurationException {
		payload = XMLNS_PATTERN.matcher(payload).replaceAll("");
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		InputSource iSource = new InputSource(new StringReader(payload));
		LOGGER.debug("Parsing with the User Specified Encoding =" +encoding);
		if(encoding != null){
			iSource.setEncoding(encoding);
		}
		return builder.parse(iSource);
	}

	/**
	 * Compile errors are logged and returned as null; evaluate relies on this to return null
	 * instead of throwing.
	 */
	public static XPathExpression prepareXPath(String xPathString, NamespaceContext nsContext) {
		XPath xPath = xpathFactory.newXPath();
		if (nsContext != null) {
			xPath.setNamespaceContext(nsContext);
		}
		try {
			return xPath.compile(xPathString);
		} catch (XPathExpressionException e) {
			LOGGER.warn("The xpath " + xPathString + " doesn't exist.");
			return null;
		}
	}

	public static Node evaluateAsNode(Object parent, String xPathString, NamespaceContext nsContext)
			throws XPathExpressionException {
		return (Node) evaluate(parent, xPathString, nsContext, XPathConstants.NODE);
	}

	public static String evaluateAsString(Object parent, String xPathString, NamespaceContext nsContext)
			throws XPathExpressionException {
		return (String) evaluate(parent, xPathString, nsContext, XPathConstants.STRING);
	}

	public static NodeList evaluateAsNodeList(Object parent, String xPathString, NamespaceContext nsContext)
			throws XPathExpressionException {
		return (NodeList) evaluate(parent, xPathString, nsContext, XPathConstants.NODESET);
	}

	/**
	 * Attribute and text nodes return their value directly; for an element, whose value is null,
	 * each child is serialized without an XML declaration and the joined output is trimmed, e.g.
	 * `<a> <b>1</b> </a>` yields `<b>1</b>`, and an element with no children yields an empty
	 * string.
	 */
	public static String getNodeContent(Node node, AbstractNamespaceContext namespaceContext) throws TransformerException {
		if(node.getNodeValue() != null){
			return node.getNodeValue();
		}
		StringWriter stringWriter = new StringWriter();
		// Serializes the child nodes.
		if (node.hasChildNodes()) {
			NodeList children = node.getChildNodes();
			// One Transformer writes every child into the same StringWriter, so the children's
			// output is concatenated in document order.
			Transformer trans = transformerFactory.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StreamResult streamResult = new StreamResult(stringWriter);
			for (int index = 0; index < children.getLength(); index++) {
				Node child = children.item(index);
				// Only child elements are handed to addNamespacesToNode before serialization; text
				// and other child nodes are written as they are.
				if (namespaceContext != null) {
					if (child instanceof Element) {
						Element element = (Element) child;
						namespaceContext.addNamespacesToNode(element);
						child = element;
					}
				}
				DOMSource source = new DOMSource(child);
				trans.transform(source, streamResult);
			}
		}
		return stringWriter.toString().trim();
	}

	/**
	 * The unchecked cast follows asType: NODE gives a Node or null when nothing matches, STRING a
	 * String, NODESET a NodeList.
	 */
	private static <T> T evaluate(Object parent, String xPathString, NamespaceContext nsContext, QName asType)
			throws XPathExpressionException {
		XPathExpression compiledPath = prepareXPath(xPathString, nsContext);
		return compiledPath == null ? null : (T)compiledPath.evaluate(parent, asType);
	}
}

/*
 * Parses XML payloads into DOM documents, evaluates XPath expressions against DOM nodes, and turns
 * a node's content back into text. One DocumentBuilderFactory, XPathFactory and TransformerFactory
 * are created when the class loads, and each call builds its own DocumentBuilder, XPath or
 * Transformer from them. The three evaluateAs methods all go through evaluate, which compiles the
 * expression with prepareXPath and returns null instead of throwing when the expression does not
 * compile. createDocument removes default namespace declarations before parsing, so unprefixed
 * XPath steps still match elements that were declared in a default namespace.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is designed to basic XPath operations
 *
 *
 */
public final class XPathUtil {
    private static final Logger LOGGER = LogManager.getLogger(XPathUtil.class);
    private static final XPathFactory xpathFactory = XPathFactory.newInstance();
    /**
     * Configured once by the static block below, before any document is built from it.
     */
    private static final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();

    /**
     * Matches whitespace followed by a default namespace declaration such as ` xmlns="urn:a"`; a
     * prefixed declaration like `xmlns:p="urn:a"` does not match, because `=` must follow `xmlns`
     * directly.
     */
    private static final Pattern XMLNS_PATTERN = Pattern.compile("\\s+xmlns=\"[^\"]*\"");

    /**
     * Private constructor: the class offers only static methods.
     */
    private XPathUtil(){
    }

    static {
        // Runs at class load, after the field initializers above it, so builderFactory already
        // exists and is configured before createDocument can use it.
        disableExternalEntityInjection(builderFactory);
    }

    /**
     * Turns on namespace awareness and turns off external general entities, external parameter
     * entities and DTD loading. If the parser rejects a feature, the error is only logged and the
     * class still loads, but the features after the failing one are not set.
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

    /**
     * Create a Document of the payload
     *
     */
    public static Document createDocument(String payload, String encoding) throws SAXException, IOException, ParserConfigurationException {
        // Strips default namespace declarations first; for example `<a xmlns="urn:x"><b/></a>` is
        // parsed as `<a><b/></a>`, so `/a/b` matches without a namespace context.
        payload = XMLNS_PATTERN.matcher(payload).replaceAll("");
        // Each call gets a new builder, taken from the shared factory that was configured at class
        // load.
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        InputSource iSource = new InputSource(new StringReader(payload));
        LOGGER.debug("Parsing with the User Specified Encoding ={}", encoding);
        // A null encoding leaves the encoding of the InputSource unset.
        if (encoding != null) {
            iSource.setEncoding(encoding);
        }
        return builder.parse(iSource);
    }

    /**
     * Creates XPath expression from a string
     *
     */
    public static XPathExpression prepareXPath(String xPathString, NamespaceContext nsContext) {
        // A fresh XPath is created each time, so a namespace context set here applies only to this
        // compilation.
        XPath xPath = xpathFactory.newXPath();
        if (nsContext != null) {
            xPath.setNamespaceContext(nsContext);
        }
        try {
            return xPath.compile(xPathString);
        } catch (XPathExpressionException e) {
            LOGGER.warn("The xpath {} doesn't exist.", xPathString);
            return null;
        }
    }

    /**
     * Matches the {@link XPathExpression} with the given xml document and returns the match as node
     *
     */
    public static Node evaluateAsNode(Node parent, String xPathString, NamespaceContext nsContext) throws XPathExpressionException {
        // Returns null both when nothing matches and when the expression does not compile.
        return evaluate(parent, xPathString, nsContext, XPathConstants.NODE);
    }

    /**
     * Matches the {@link XPathExpression} with given xml document and returns the match as text
     *
     */
    public static String evaluateAsString(Node parent, String xPathString, NamespaceContext nsContext) throws XPathExpressionException {
        // Returns null only when the expression does not compile; otherwise the XPath string value
        // is returned.
        return evaluate(parent, xPathString, nsContext, XPathConstants.STRING);
    }

    /**
     * Matches the {@link XPathExpression} with the given xml document and returns the match
     *
     */
    public static NodeList evaluateAsNodeList(Node parent, String xPathString, NamespaceContext nsContext) throws XPathExpressionException {
        // Returns null when the expression does not compile; a valid expression that matches
        // nothing gives an empty list.
        return evaluate(parent, xPathString, nsContext, XPathConstants.NODESET);
    }

    /**
     * Returns the content of the node
     *
     */
    public static String getNodeContent(Node node, AbstractNamespaceContext namespaceContext) throws TransformerException {
        // Nodes that carry a value, such as text and attribute nodes, return it directly. Elements
        // and documents have a null value and fall through to serialization.
        if (node.getNodeValue() != null) {
            return node.getNodeValue();
        }
        // A node with neither a value nor children yields an empty string.
        StringWriter stringWriter = new StringWriter();
        if (node.hasChildNodes()) {
            NodeList children = node.getChildNodes();
            // One transformer writes every child into the same writer, so the children's markup is
            // concatenated in document order without XML declarations.
            javax.xml.transform.Transformer trans = transformerFactory.newTransformer();
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StreamResult streamResult = new StreamResult(stringWriter);
            for (int index = 0; index < children.getLength(); index++) {
                Node child = children.item(index);
                // Element children are handed to the namespace context before serialization so it
                // can add its namespaces to them. Text and other child nodes are written as they
                // are.
                if (namespaceContext != null && child instanceof Element) {
                    Element element = (Element) child;
                    namespaceContext.addNamespacesToNode(element);
                    child = element;
                }
                DOMSource source = new DOMSource(child);
                trans.transform(source, streamResult);
            }
        }
        // The result is trimmed, so surrounding whitespace is dropped; for example "\n  <b/>\n"
        // becomes "<b/>".
        return stringWriter.toString().trim();
    }

    /**
     * Matches the {@link XPathExpression} with the given xml document
     *
     */
    @SuppressWarnings("unchecked")
    private static <T> T evaluate(Node parent, String xPathString, NamespaceContext nsContext, QName asType) throws XPathExpressionException {
        // Every evaluateAs method goes through here. The asType constant picks the return type,
        // and the unchecked cast relies on the caller pairing NODE with Node, STRING with String
        // and NODESET with NodeList.
        XPathExpression compiledPath = prepareXPath(xPathString, nsContext);
        return compiledPath == null ? null : (T) compiledPath.evaluate(parent, asType);
    }

}

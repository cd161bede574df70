/*
 * Parses XML text into DOM documents, compiles XPath expressions and evaluates them against nodes,
 * and turns a node's content back into text. createDocument strips default namespace declarations
 * and then parses with one shared, namespace-aware builder factory, whose entity and DTD loading
 * the static initialiser turns off once. The three evaluateAs methods all go through the private
 * evaluate, which compiles via prepareXPath and yields null, not an exception, when compilation
 * fails. getNodeContent returns a node's own value or serialises each child in turn into a single
 * writer.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XPathUtil {

    private static final Logger LOGGER = Logger.getLogger(XPathUtil.class);

    private static final XPathFactory X_PATH_FACTORY = XPathFactory.newInstance();
    private static final DocumentBuilderFactory BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    /**
     * Matches whitespace followed by a default namespace attribute with any quoted value, such as
     * ` xmlns="urn:a"`; prefixed declarations like xmlns:p are not matched because `=` must follow
     * xmlns directly.
     */
    private static final Pattern XMLNS_PATTERN = Pattern.compile("\\s+xmlns=\"[^\"]*\"");

    static {
        // Runs once at class load, before any builder is made from the shared factory, so every
        // parse inherits these settings.
        disableExternalEntityInjection(BUILDER_FACTORY);
    }

    private XPathUtil() {
    }

    private static void disableExternalEntityInjection(DocumentBuilderFactory builderFactory) {
        try {
            // Namespace awareness stays on even though default namespaces are stripped, so
            // prefixed elements still resolve through a NamespaceContext.
            builderFactory.setNamespaceAware(true);
            // disable external entities to avoid XXE attacks
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // Logged rather than rethrown, so the class still loads; any setFeature calls after
            // the one that failed do not run.
            LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
        }
    }

    public static Document createDocument(String payload, String encoding) throws SAXException, IOException,
            ParserConfigurationException {
        // Lets unprefixed XPath such as /root/item match: with `<root xmlns="urn:a">` left in,
        // root and its children sit in urn:a and a plain name test finds nothing.
        payload = XMLNS_PATTERN.matcher(payload).replaceAll("");
        // A fresh builder per call keeps parses independent, since DocumentBuilder is not
        // guaranteed thread-safe while the factory is shared.
        DocumentBuilder builder = BUILDER_FACTORY.newDocumentBuilder();
        InputSource iSource = new InputSource(new StringReader(payload));
        LOGGER.D().debugLog(Logger.T, "Parsing with the User Specified Encoding ={}", new Object[] { encoding });
        if (encoding != null) {
            iSource.setEncoding(encoding);
        }
        return builder.parse(iSource);
    }

    /**
     * Builds a new XPath object on every call; when compilation fails it logs and returns null, so
     * callers must check for null instead of catching XPathExpressionException.
     */
    public static XPathExpression prepareXPath(String xPathString, NamespaceContext nsContext) {
        XPath xPath = X_PATH_FACTORY.newXPath();
        // Without a context, a prefixed expression such as //p:item fails to compile and ends in
        // the null return below.
        if (nsContext != null) {
            xPath.setNamespaceContext(nsContext);
        }

        try {
            return xPath.compile(xPathString);
        } catch (XPathExpressionException e) {
            LOGGER.W().warnLog(Logger.T, "The xpath {} doesn't exist.", new Object[] { xPathString });
            return null;
        }
    }

    public static Node evaluateAsNode(Node parent, String xPathString, NamespaceContext nsContext)
            throws XPathExpressionException {
        // Gives the first match in document order, or null when nothing matches or compilation
        // fails.
        return evaluate(parent, xPathString, nsContext, XPathConstants.NODE);

    }

    public static String evaluateAsString(Node parent, String xPathString, NamespaceContext nsContext)
            throws XPathExpressionException {
        // Gives "" when nothing matches, but null when compilation fails.
        return evaluate(parent, xPathString, nsContext, XPathConstants.STRING);

    }

    public static NodeList evaluateAsNodeList(Node parent, String xPathString, NamespaceContext nsContext)
            throws XPathExpressionException {
        return evaluate(parent, xPathString, nsContext, XPathConstants.NODESET);

    }

    /**
     * Get the content of node.
     * 
     * @param node
     *            Current node.
     * @param namespaceContext
     *            Current namespace context.
     * @return Node content.
     * @throws TransformerException
     */
    public static String getNodeContent(Node node, AbstractNamespaceContext namespaceContext)
            throws TransformerException {
        // Text, attribute and comment nodes carry a value and return it directly; elements and
        // documents have a null value and are serialised below.
        if (node.getNodeValue() != null) {
            return node.getNodeValue();
        } else {
            // A node without children yields "".
            StringWriter stringWriter = new StringWriter();
            if (node.hasChildNodes()) {
                NodeList children = node.getChildNodes();
                // One transformer writes every child into the same result, so output is the
                // concatenation: `<a><b>1</b>x</a>` gives `<b>1</b>x`; omitting the declaration
                // avoids one per child.
                Transformer trans = TRANSFORMER_FACTORY.newTransformer();
                trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StreamResult streamResult = new StreamResult(stringWriter);
                for (int index = 0; index < children.getLength(); index++) {
                    Node child = children.item(index);
                    // Only element children are handed to the context before serialising; text and
                    // other children are written as they are.
                    if (namespaceContext != null && child instanceof Element) {
                        Element element = (Element) child;
                        namespaceContext.addNamespacesToNode(element);
                        child = element;
                    }
                    DOMSource source = new DOMSource(child);
                    trans.transform(source, streamResult);
                }
            }
            return stringWriter.toString();
        }
    }

    /**
     * Backs the three evaluateAs methods; the unchecked cast holds only because each pairs its
     * QName with the matching type: NODE with Node, STRING with String, NODESET with NodeList.
     */
    private static <T> T evaluate(Node parent, String xPathString, NamespaceContext nsContext, QName asType)
            throws XPathExpressionException {
        XPathExpression compiledPath = prepareXPath(xPathString, nsContext);
        return compiledPath == null ? null : (T) compiledPath.evaluate(parent, asType);
    }

}

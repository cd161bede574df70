package com.solvavo.middleware.connectors;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps a parsed XML response onto result params, records and datasets by evaluating the source
 * XPaths given in the metadata against the document element.
 */
public final class XPathEngineImpl implements XPathEngine {
	private static final Logger LOGGER = Logger.getLogger(XPathEngineImpl.class);

	private static final String XPATH_SEPARATOR_REGEX = "/+";

	private static final String COMMA = ",";

	/**
	 * Matches either a call to one of the listed core XPath functions or a binary expression with
	 * a whitespace-separated operator; such sources are evaluated as strings rather than as node
	 * sets.
	 */
	private static final Pattern XPATH_PATTERN = getXPathFunctionPattern();
	private final Node documentElement;
	/**
	 * A source containing '..', '::' or '//' may select nodes outside the subtree it starts from,
	 * so nested datasets using one are not detached while processed.
	 */
	private static final Pattern XPATH_PARENT_REFERENCE_PATTERN = Pattern.compile(".*(\\.\\.|::|//).*");
	private final AbstractNamespaceContext namespaceContext;

	public XPathEngineImpl(Document document) {
		this.documentElement = document.getDocumentElement();
		this.namespaceContext = new NamespaceCacheContext(document);
	}

	public XPathEngineImpl(String payload, String encoding) throws ConnectorException {
		Document document;
		try {
			// The BOM is removed before parsing because the parser would otherwise reject a
			// payload starting with U+FEFF.
			payload = skipBOM(payload);
			document = XPathUtil.createDocument(payload, encoding);
			this.documentElement = document.getDocumentElement();
			// The namespace context is built from the raw payload text, not from the parsed
			// document.
			this.namespaceContext = new NamespaceMapContextImpl(payload);
		} catch (Exception ex) {
			// Any failure, including a null payload, surfaces as connector error 8007 with the
			// cause attached.
			MiddlewareUtils.maskTrace("8007", "Error parsing the XML response.", ex);
			throw new ConnectorException("XMLEntity", "8007", "Error parsing the XML response.", ex);
		}
	}

	/**
	 * Removes the first <u>U+FEFF</u> (BOM) char from the String, if present.
	 * 
	 * @param payload the String to process.
	 * @return the String without its first BOM char, or the original String
	 * if no BOM was found.
	 */
	public String skipBOM(String payload) {
		return payload.replaceFirst("\uFEFF","");
	}

	/**
	 * Extracts the inner expression of the given XPath function or operator expression.
	 * 
	 * If the XPath Function is in the form {Function Name}(Argument 1, Argument 2 ...) then
	 * this method returns the first argument that is not a quoted string literal.
	 * 
	 * If the XPath Function does not contain any such inner expression then <code>null</code>
	 * is returned.
	 * 
	 * @param src XPath String for the existing XPath Function.
	 * @return String the Inner Expression
	 */
	private String getExpressionFromFunction(String src) {
		String functionParameterXPath = null;

		Matcher matcher = XPATH_PATTERN.matcher(src);
		if (matcher.matches()) {
			// Group 5 holds the argument list of the function form; for the operator form it is
			// null, so only function calls yield an inner expression.
			String functionParameters = matcher.group(5);
			if (functionParameters != null && functionParameters.trim().length() > 0) {
				// Splitting on commas ignores nesting and quoting, so an argument that itself
				// contains a comma is cut apart, e.g. "concat(a, 'x,y')" gives "a", " 'x", "y')".
				String[] functionParameterArray = functionParameters.split(COMMA);
				for (int idx = 0; idx < functionParameterArray.length; idx++) {
					String functionParameter = functionParameterArray[idx].trim();
					// Arguments starting with a quote are string literals and cannot be evaluated
					// as node paths, so the first non-literal argument is taken.
					if (!functionParameter.startsWith("'")) {
						functionParameterXPath = functionParameter;
						break;
					}
				}
			}
		}

		return functionParameterXPath;
	}

	@Override
	public void fillParams(Result result, List<Param> metaParams, DataControllerRequest request)
			throws ConnectorException {
		try {
			for (Param metaParam : metaParams) {
				com.solvavo.middleware.dataobject.Param param = prepareParam(documentElement, metaParam);
				if (param != null) {
					// A param targeted at the session is stored there as well as added to the
					// result; no session at all fails the whole call with error 6000.
					if ("session".equalsIgnoreCase(metaParam.getTarget())) {
						Session session = request.getSession();
						if (session == null) {
							LOGGER.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param "
									+ metaParam.getName());
							throw new ConnectorException("plainxmlserviceConnector", "6000",
									"Session deosnt exist where as  source is mentioned as session.");
						}
						session.setAttribute(metaParam.getName(), param.getValue());
					}
					result.addParam(param);
				}
			}
		} catch (XPathExpressionException e) {
			throw new ConnectorException("plainxmlserviceConnector", "8013", "No value for expression.", e);
		} catch (TransformerException e) {
			throw new ConnectorException("plainxmlserviceConnector", "8013", "No value for expression.", e);
		}
	}

	private com.solvavo.middleware.dataobject.Param prepareParam(Object parent, Param metaParam)
			throws XPathExpressionException, TransformerException {
		String sourceXPath = metaParam.getSource();

		if (StringUtils.isBlank(sourceXPath)) {
			return null;
		}

		XPathExpression compiledPath = XPathUtil.prepareXPath(sourceXPath, namespaceContext);
		// An uncompilable source is logged as a warning and the param is skipped rather than
		// failing the request.
		if (compiledPath == null) {
			return null;
		}

		// Predicate contents are blanked first, so a spaced operator inside a predicate does not
		// turn a node path into an expression.
		Matcher matcher = XPATH_PATTERN.matcher(sourceXPath.replaceAll("\\[[^\\]]*\\]", "[]"));
		boolean isFunction = matcher.matches();

		// Functions and operator expressions are evaluated to a string in one pass, since their
		// result is not a node set.
		if (isFunction) {
			String textContent = XPathUtil.evaluateAsString(parent, sourceXPath, namespaceContext);
			com.solvavo.middleware.dataobject.Param param = createParam(metaParam, textContent);
			return param;
		}

		NodeList nodeList = (NodeList) compiledPath.evaluate(parent, XPathConstants.NODESET);

		// A path matching nothing still yields the param, with an empty string value.
		if (nodeList.getLength() == 0) {
			com.solvavo.middleware.dataobject.Param param = createParam(metaParam, "");
			return param;
		}

		// Several matches become a JSON array only for the "collection" data type; otherwise the
		// last matching node wins, e.g. three matches give the content of the third.
		if (nodeList.getLength() > 1 && "collection".equals(metaParam.getDataType())) {
			com.solvavo.middleware.dataobject.Param param = createParam(metaParam, null);
			JSONArray array = new JSONArray();
			for (int i = 0; i < nodeList.getLength(); i++) {
				array.put(XPathUtil.getNodeContent(nodeList.item(i), null));
			}
			param.setObjectValue(array);
			return param;
		}
		com.solvavo.middleware.dataobject.Param param = createParam(metaParam,
				XPathUtil.getNodeContent(nodeList.item(nodeList.getLength() - 1),null));
		return param;
	}

	@Override
	public List<com.solvavo.middleware.dataobject.Record> fillRecords(List<Record> metaRecords) throws Exception {
		ArrayList<com.solvavo.middleware.dataobject.Record> records = new ArrayList<>();
		for (Record metaRecord : metaRecords) {
			com.solvavo.middleware.dataobject.Record record = prepareRecord(documentElement, metaRecord);
			if (record != null) {
				records.add(record);
			}
		}
		return records;
	}

	@Override
	public List<com.solvavo.middleware.dataobject.Dataset> fillDatasets(List<Dataset> metaDatasets) throws Exception {
		ArrayList<com.solvavo.middleware.dataobject.Dataset> datasets = new ArrayList<>();
		for (Dataset metaDataset : metaDatasets) {
			com.solvavo.middleware.dataobject.Dataset dataset = prepareDataset(documentElement, metaDataset);
			if (dataset != null) {
				datasets.add(dataset);
			}
		}
		return datasets;
	}

	public com.solvavo.middleware.dataobject.Param createParam(Param metaParam, String textContent) {
		return new com.solvavo.middleware.dataobject.Param(metaParam.getName(), textContent, metaParam.getDataType(),
				metaParam.getFormat(), metaParam.getFormatvalue());
	}

	// populating dataset object.
	private com.solvavo.middleware.dataobject.Dataset prepareDataset(Object parent, Dataset metaDataset)
			throws Exception {
		com.solvavo.middleware.dataobject.Dataset dataset = null;
		String datasetXPathStr = metaDataset.getSource();
		// Only the first node matching the dataset source is used; no match drops the dataset from
		// the output.
		Node datasetNode = XPathUtil.evaluateAsNode(parent, datasetXPathStr, namespaceContext);
		if (datasetNode != null) {
			dataset = populateChilds(metaDataset, datasetNode);
		}
		return dataset;
	}

	/**
	 * Populates the Params and Records to dataset object.
	 * 
	 * @param metaDataset,
	 *            metadata of Dataset.
	 * @param datasetNode,
	 *            instance of Dataset node value/ result object.
	 * @return the 'Dataset' object.
	 * @throws XPathExpressionException
	 */
	private com.solvavo.middleware.dataobject.Dataset populateChilds(Dataset metaDataset, Node datasetNode)
			throws XPathExpressionException {
		// Params, nested datasets and nested records found under the same grouping node are
		// collected into one record, so siblings at the same depth end up side by side.
		OrderedRecordCreator recordList = new OrderedRecordCreator();
		// Preparing Dataset.
		// Fetching the Params.
		for (Param metaParam : metaDataset.getParams()) {
			String sourceXPath = metaParam.getSource();

			// For a function source the inner argument is evaluated per node; the function is then
			// re-run with that node's value substituted as a literal, so each match gets its own
			// computed value.
			String functionArgumentXPath = getExpressionFromFunction(sourceXPath);
			String xpath = functionArgumentXPath == null ? sourceXPath : functionArgumentXPath;

			if (StringUtils.isNotBlank(xpath)) {
				// Based on the XPath Param values present for DatasetNode.
				NodeList paramNodeList = XPathUtil.evaluateAsNodeList(datasetNode, xpath, namespaceContext);
				if (paramNodeList != null) {
					for (int i = 0; i < paramNodeList.getLength(); i++) {
						Node paramNode = paramNodeList.item(i);
						// Here *parent* is the node used to group
						// sibling values
						Node paramParent = getParentNode(paramNode, xpath.split(XPATH_SEPARATOR_REGEX).length);
						com.solvavo.middleware.dataobject.Record record = recordList.createRecord(paramParent);
						String textContent = paramNode.getTextContent();

						if (functionArgumentXPath != null) {
							// indexOf finds the first occurrence, so if the argument text also
							// appears earlier in the source (e.g. inside the function name) the
							// wrong span is replaced.
							int indx = sourceXPath.indexOf(functionArgumentXPath);
							String nXpath = new StringBuffer(sourceXPath).replace(indx,
									indx + functionArgumentXPath.length(), toXPathLiteral(textContent)).toString();

							textContent = XPathUtil.evaluateAsString(datasetNode, nXpath, namespaceContext);
						}

						com.solvavo.middleware.dataobject.Param param = createParam(metaParam, textContent);
						record.addParam(param);
					}
				}
			}
		}

		for (Dataset nestedDatasetMeta : metaDataset.getDatasets()) {
			String nestedDatasetXPathStr = nestedDatasetMeta.getSource();

			// If XPath is empty then we don't have to go inside it.
			if (StringUtils.isNotBlank(nestedDatasetXPathStr)) {
				// Fetching all the Datasets matching XPath.
				NodeList nestedDatasetNodeList = XPathUtil.evaluateAsNodeList(datasetNode, nestedDatasetXPathStr,
						namespaceContext);
				if (nestedDatasetNodeList != null) {
					// number of path steps, e.g. metadata//tax gives depth 2
					int childDepth = nestedDatasetXPathStr.split(XPATH_SEPARATOR_REGEX).length;
					// to handle parent node
					if (hasParentReference(nestedDatasetXPathStr)) {
						processNestedDS(recordList, nestedDatasetMeta, nestedDatasetNodeList, childDepth);
					} else {
						removeParentNodeAndProcessNestedDS(recordList, nestedDatasetMeta, nestedDatasetNodeList,
								childDepth);
					}
				}
			}
		}
		// Preparing records of Dataset.
		for (Record nestedRecordMeta : metaDataset.getRecords()) {
			String nestedRecordXPathStr = nestedRecordMeta.getSource();

			if (StringUtils.isNotBlank(nestedRecordXPathStr)) {
				NodeList nestedRecordNodeList = XPathUtil.evaluateAsNodeList(datasetNode, nestedRecordXPathStr,
						namespaceContext);
				if (nestedRecordNodeList != null) {
					for (int i = 0; i < nestedRecordNodeList.getLength(); i++) {
						Node nestedRecordNode = nestedRecordNodeList.item(i);
						com.solvavo.middleware.dataobject.Record nestedRecord = populateChilds(nestedRecordMeta,
								nestedRecordNode);

						Node paramParent = getParentNode(nestedRecordNode, nestedRecordXPathStr.split(
								XPATH_SEPARATOR_REGEX).length);
						com.solvavo.middleware.dataobject.Record record = recordList.createRecord(paramParent);
						record.addRecord(nestedRecord);
					}
				}
			}
		}
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset(
				metaDataset.getId());
		dataset.addAllRecords(recordList.getRecords());

		return dataset;
	}

	/**
	 * Matches the '..', '//' or '::' expressions.
	 * 
	 * '..' for present node will provide the parent node. '//' selects descendant nodes.
	 * '::' used to define an axis.
	 *
	 * @param nestedDatasetXPathStr
	 * @return True, if the xpath expression contains '..', '::' or '//'.
	 */
	static boolean hasParentReference(String nestedDatasetXPathStr) {
		// matches() needs the whole string to match, which ".*" on both sides allows for a marker
		// anywhere in the path.
		return XPATH_PARENT_REFERENCE_PATTERN.matcher(nestedDatasetXPathStr).matches();
	}

	  /**
     * Populates the Params and Records to record object.
     *
     * @param recordMeta,
     *            metadata of record.
     * @param recordNode,
     *            instance of record node value/ result object.
     * @return the 'Record' object.
     * @throws XPathExpressionException
     */
	private com.solvavo.middleware.dataobject.Record populateChilds(Record recordMeta, Node recordNode)
			throws XPathExpressionException {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setId(recordMeta.getId());

		// Preparing Record.
		// Fetching its Params.
		for (Param metaParam : recordMeta.getParams()) {
			String sourceXPath = metaParam.getSource();

			String functionArgumentXPath = getExpressionFromFunction(sourceXPath);
			String xpath = functionArgumentXPath == null ? sourceXPath : functionArgumentXPath;

			// Creating Param object by evaluating its xpath.
			if (StringUtils.isNotBlank(xpath)) {
				NodeList paramNodeList = XPathUtil.evaluateAsNodeList(recordNode, xpath, namespaceContext);
				if (paramNodeList != null) {
					for (int i = 0; i < paramNodeList.getLength(); i++) {
						Node paramNode = paramNodeList.item(i);
						String textContent = paramNode.getTextContent();

						if (functionArgumentXPath != null) {
							int indx = sourceXPath.indexOf(functionArgumentXPath);
							String nXpath = new StringBuffer(sourceXPath).replace(indx,
									indx + functionArgumentXPath.length(), toXPathLiteral(textContent)).toString();

							textContent = XPathUtil.evaluateAsString(recordNode, nXpath, namespaceContext);
						}

						com.solvavo.middleware.dataobject.Param param = createParam(metaParam, textContent);
						record.addParam(param);
					}
				}
			}
		}

		// fetching its Datasets.
		for (Dataset nestedDatasetMeta : recordMeta.getDatasets()) {
			String nestedDatasetXPathStr = nestedDatasetMeta.getSource();
			// Unlike the dataset variant, a blank source here is not skipped but compiled and
			// evaluated, so a blank or invalid path logs a warning and yields nothing.
			NodeList nestedDatasetNodeList = XPathUtil.evaluateAsNodeList(recordNode, nestedDatasetXPathStr,
					namespaceContext);

			if (nestedDatasetNodeList != null) {
				for (int i = 0; i < nestedDatasetNodeList.getLength(); i++) {
					Node nestedDatasetNode = nestedDatasetNodeList.item(i);

					com.solvavo.middleware.dataobject.Dataset nestedDataset = populateChilds(nestedDatasetMeta,
							nestedDatasetNode);
					record.addDataset(nestedDataset);
				}
			}
		}

		// fetching its records.
		for (Record nestedRecordMeta : recordMeta.getRecords()) {
			String nestedRecordXPathStr = nestedRecordMeta.getSource();

			// fetching all the records matching xpath.
			NodeList nestedRecordNodeList = XPathUtil.evaluateAsNodeList(recordNode, nestedRecordXPathStr,
					namespaceContext);

			if (nestedRecordNodeList != null) {
				for (int i = 0; i < nestedRecordNodeList.getLength(); i++) {
					Node nestedRecordNode = nestedRecordNodeList.item(i);
					com.solvavo.middleware.dataobject.Record nestedRecord = populateChilds(nestedRecordMeta,
							nestedRecordNode);
					record.addRecord(nestedRecord);
				}
			}
		}
		return record;
	}

	// Quotes a node value as an XPath string literal; values holding both quote kinds are joined with concat().
	private static String toXPathLiteral(String value) {
		// A null value becomes the text "null" rather than causing an exception.
		value = String.valueOf(value);
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// Values holding both quote kinds are split at each apostrophe, e.g. a'b"c becomes
		// concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Finds the Node matching the specified XPath depth.
	 */
	private Node getParentNode(Node node, int depth) {
		// range for below is 1 to n-1, so avoid last node so that leaf node is
		// not be modified.
		for (int i = 0; i < depth - 1; i++) {
			// Attributes have no DOM parent, so their owner element is used as the next level up.
			Node parentNode = node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node
					.getParentNode();
			// Reaching the top of the tree stops the climb at the highest node found instead of
			// returning null.
			if (parentNode == null) {
				return node;
			}
			node = parentNode;
		}
		return node;
	}

	/**
	 * Populates the Params and Datasets to Record object.
	 *
	 * @param parent,
	 *            the root node of the string.
	 * @param metaRecord,
	 *            metadata of record.
	 * @return the 'Record' object.
	 * @throws Exception
	 */
	private com.solvavo.middleware.dataobject.Record prepareRecord(Object parent, Record metaRecord) throws Exception {
		String recordXPathStr = metaRecord.getSource();

		com.solvavo.middleware.dataobject.Record record = null;

		Node recordNode = XPathUtil.evaluateAsNode(parent, recordXPathStr, namespaceContext);
		if (recordNode != null) {
			record = populateChilds(metaRecord, recordNode);
		}
		return record;
	}

	/**
	 * Here, the goal is to remove the parent node of
	 * dataset filler so that the parent record that is created has atleast one
	 * value (remember that in case of sibling nodes, the parent given by dataset
	 * filler would be service node).Removal is done only if XPath is not parent's one.
	 */
	private void removeParentNodeAndProcessNestedDS(OrderedRecordCreator recordList, Dataset nestedDatasetMeta,
			NodeList nestedDatasetNodeList, int childDepth) throws XPathExpressionException {
		for (int i = 0; i < nestedDatasetNodeList.getLength(); i++) {
			Node nestedDatasetNode = nestedDatasetNodeList.item(i);
			// the parent node to be set against which dataset record list will be created
			Node parentAtHeight = getParentNode(nestedDatasetNode, childDepth);
			// direct parent and position, used to re-attach the node afterwards
			Node parent = nestedDatasetNode.getParentNode();
			Node nextSibling = nestedDatasetNode.getNextSibling();
			// The node is detached while its children are read so that paths from it cannot reach
			// the rest of the document; it is put back at the same position afterwards, so the
			// order of these steps matters.
			parent.removeChild(nestedDatasetNode); // detach node
			// If populateChilds throws, the node stays detached and the document remains changed.
			com.solvavo.middleware.dataobject.Dataset nestedDataset = populateChilds(nestedDatasetMeta, nestedDatasetNode);
			parent.insertBefore(nestedDatasetNode, nextSibling);
			// parent would be the node against which dataset record will be added
			com.solvavo.middleware.dataobject.Record record = recordList.createRecord(parentAtHeight);
			record.addDataset(nestedDataset);
		}
	}

	private void processNestedDS(OrderedRecordCreator recordList, Dataset nestedDatasetMeta,
			NodeList nestedDatasetNodeList, int childDepth) throws XPathExpressionException {
		for (int i = 0; i < nestedDatasetNodeList.getLength(); i++) {
			Node nestedDatasetNode = nestedDatasetNodeList.item(i);
			com.solvavo.middleware.dataobject.Dataset nestedDataset = populateChilds(nestedDatasetMeta,
					nestedDatasetNode);
			// backtrack using depth to get the appropriate parent
			// parent would be the node against which dataset record will be
			// added
			Node paramParent = getParentNode(nestedDatasetNode, childDepth);
			com.solvavo.middleware.dataobject.Record record = recordList.createRecord(paramParent);
			record.addDataset(nestedDataset);
		}
	}

	/**
	 * Evaluates the XPath for error details mapping.
	 * @param source The XPath expression used for evaluation.
	 * @return String The actual value of the evaluated XPath expression.
	 */
	@Override
	public String evalErrorDetailXPath(String source) {
		return evalXPath(source);
	}

	/**
	 * Evaluates the XPath expression passed to this method.
	 * @param xpath
	 *            The XPath expression to be evaluated.
	 * @return String containing the actual value associated to the given
	 *         expression or null in case of any exceptions.
	 */
	@Override
	public String evalXPath(String xpath) {
		String value = null;
		try {
			Node node = XPathUtil.evaluateAsNode(documentElement, xpath, namespaceContext);
			value = node != null ? XPathUtil.getNodeContent(node,namespaceContext) : null;
		} catch (Exception e) {
			// Errors are logged and reported as null, so a bad path and a missing node look the
			// same to the caller.
			LOGGER.error("Expection while evaluating XPath", e);
		}
		return value;
	}


	// filters xpath functions
	public static Pattern getXPathFunctionPattern() {
		final String or = "|";

		final String[] nodeSetFuncs = { "last", "position", "count", "id", "local-name", "namespace-uri", "name" };

		final String[] stringFuncs = { "string", "concat", "contains", "starts-with", "substring-before",
				"substring-after", "substring", "string-length", "normalize-space", "translate" };

		final String[] boolFuncs = { "boolean", "not", "true", "false", "lang" };

		final String[] numberFuncs = { "number", "sum", "floor", "ceiling", "round" };

		/*
		 * Expressions combining operands with a whitespace-separated operator are
		 * matched as well, e.g. source="price * 1.15".
		 */

		final Pattern xPathFunctionPattern = Pattern
				.compile("((^("
						+ String.join(or, nodeSetFuncs)
						+ or
						+ String.join(or, stringFuncs)
						+ or
						+ String.join(or, boolFuncs)
						+ or
						+ String.join(or, numberFuncs) + "))\\((.*)\\)$)");

		final Pattern xPathArithmeticOperatorsPattern = Pattern
				.compile("(.+)\\s(\\+|-|div|\\*|<|<=|>|>=|=|!=|\\||or|and|mod)\\s(.+)");

		return Pattern.compile("(" + xPathFunctionPattern.pattern() + or + xPathArithmeticOperatorsPattern.pattern()
				+ ")");
	}
}

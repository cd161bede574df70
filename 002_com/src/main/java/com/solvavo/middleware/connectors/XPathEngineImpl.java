package com.solvavo.middleware.connectors;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XPathEngineImpl implements XPathEngine {

	private static final Logger LOGGER = LogManager.getLogger(XPathEngineImpl.class);

	private static final String XPATH_SEPARATOR_REGEX = "/+";
	private static final String COMMA = ",";
	private static final Pattern XPATH_PATTERN = getXPathFunctionPattern();
	private static final Pattern XPATH_PARENT_REFERENCE_PATTERN = getXPathParentReferencePattern();

	private final Node documentElement;
	private final AbstractNamespaceContext namespaceContext;

	public XPathEngineImpl(Document document) {
		this.documentElement= document.getDocumentElement();
		this.namespaceContext = new NamespaceCacheContext(document);
	}

	public XPathEngineImpl(String payload, String encoding) throws ConnectorException {
		try {
			// The byte order mark is removed before parsing, since content before the XML prolog
			// is rejected. Only the first U+FEFF is removed.
			payload = skipBOM(payload);
			Document document = XPathUtil.createDocument(payload, encoding);
			this.documentElement = document.getDocumentElement();
			// The namespace context is built from the raw payload text, not from the parsed
			// document.
			this.namespaceContext = new NamespaceMapContextImpl(payload);
		} catch (Exception ex) {
			throw new ConnectorException("plainxmlserviceConnector",ex, Opstatus.CONNECTOR_MALFORMED_XML);
		}
	}

	@Override
	public void fillParams(Service service, DataControllerRequest request, Result result) throws ConnectorException {
		try {
			for (Param metaParam : service.getServiceOutput().getParams()) {
				com.solvavo.middleware.dataobject.Param param = prepareParam(this.documentElement, metaParam);
				// Params with a blank source or an uncompiled path are skipped, not added as
				// empty.
				if (param == null) {
					continue;
				}

				// A session-target param is stored in the session and is also added to the result.
				// A missing session fails the whole call.
				if ("session".equalsIgnoreCase(metaParam.getTarget())) {
					Session session = request.getSession();
					if (session == null) {
						throw new ConnectorException("plainxmlserviceConnector",Opstatus.CONNECTOR_SESSION_NOT_EXIST, service.getId());
					}
					session.setAttribute(metaParam.getName(), param.getValue());
				}

				result.addParam(param);
			}
		} catch (XPathExpressionException | TransformerException e) {
			throw new ConnectorException("plainxmlserviceConnector", e, Opstatus.CONNECTOR_XML_NO_VALUE);
		}
	}

	@Override
	public String evalErrorDetailXPath(String source) {
		return evalXPath(source);
	}

	@Override
	public String evalXPath(String xpath) {
		String value = null;
		try {
			Node node = XPathUtil.evaluateAsNode(this.documentElement, xpath, namespaceContext);
			// Only the first matching node is read.
			value = node != null ? XPathUtil.getNodeContent(node, namespaceContext) : null;
		} catch (Exception e) {
			LOGGER.error("Expection while evaluating XPath", e);
		}
		return value;
	}

	@Override
	public List<com.solvavo.middleware.dataobject.Record> fillRecords(List<Record> metaRecords) throws Exception {
		ArrayList<com.solvavo.middleware.dataobject.Record> records = new ArrayList<>();
		for (Record metaRecord : metaRecords) {
			com.solvavo.middleware.dataobject.Record record = prepareRecord(this.documentElement, metaRecord);
			if (record == null) {
				continue;
			}
			records.add(record);
		}
		return records;
	}

	@Override
	public List<com.solvavo.middleware.dataobject.Dataset> fillDatasets(List<Dataset> metaDatasets) throws Exception {
		ArrayList<com.solvavo.middleware.dataobject.Dataset> datasets = new ArrayList<>();
		for (Dataset metaDataset : metaDatasets) {
			com.solvavo.middleware.dataobject.Dataset dataset = prepareDataset(this.documentElement, metaDataset);
			if (dataset == null) {
				continue;
			}
			datasets.add(dataset);
		}
		return datasets;
	}

	public String skipBOM(String payload) {
		// Acts only on the first occurrence. A null payload throws, and inside the constructor
		// that surfaces as malformed XML.
		return payload.replaceFirst("\uFEFF", "");
	}

	/*
	 * Description:
	 * Builds the pattern matching XPath function calls and operator expressions.
	 */
	public static Pattern getXPathFunctionPattern() {
		String or = "|";
		String[] nodeSetFuncs = new String[] { "last", "position", "count", "id", "local-name", "namespace-uri", "name" };
		String[] stringFuncs = new String[] { "string", "concat", "contains", "starts-with", "substring-before",
				"substring-after", "substring", "string-length", "normalize-space", "translate" };
		String[] boolFuncs = new String[] { "boolean", "not", "true", "false", "lang" };
		String[] numberFuncs = new String[] { "number", "sum", "floor", "ceiling", "round" };
		// Function calls are anchored at both ends: the name must start the string and the closing
		// parenthesis must end it. For example, "count(x)" matches, but "count(x) + 1" matches
		// only through the operator alternative.
		Pattern xPathFunctionPattern = Pattern.compile("((^(" + StringUtils.join(nodeSetFuncs, or) + "|"
				+ StringUtils.join(stringFuncs, or) + "|" + StringUtils.join(boolFuncs, or) + "|" + StringUtils.join(numberFuncs, or)
				+ "))\\((.*)\\)$)");
		// Operators need whitespace on both sides. "a + b" matches but "a+b" does not, and the
		// latter is then treated as a plain node path.
		Pattern xPathArithmeticOperatorsPattern = Pattern.compile("(.+)\\s(\\+|-|div|\\*|<|<=|>|>=|=|!=|\\||or|and|mod)\\s(.+)");
		return Pattern.compile(
				"(" + xPathFunctionPattern.pattern() + or + xPathArithmeticOperatorsPattern.pattern() + ")");
	}

	public com.solvavo.middleware.dataobject.Param createParam(Param metaParam, String text) {
		// XML entities in the text are unescaped. For example, "&amp;" becomes "&".
		return new com.solvavo.middleware.dataobject.Param(metaParam.getName(), StringEscapeUtils.unescapeXml(text), metaParam.getDataType(), metaParam.getFormat(), metaParam.getFormatvalue());
	}

	/**
	 * Evaluates the expression defined at the parameter meta.
	 *
	 * @param parent
	 *            - Node for which contexts the Expression
	 * @param metaParam
	 *            - Meta param contains PARAM details from service descriptor.
	 * @return - Returns {@link com.solvavo.middleware.dataobject.Param}, params
	 *         value as return value of expression
	 * @throws XPathExpressionException
	 */
	private com.solvavo.middleware.dataobject.Param prepareParam(Node parent, Param metaParam)
			throws XPathExpressionException, TransformerException {
		String sourceXPath = metaParam.getSource();
		if (StringUtils.isBlank(sourceXPath)) {
			return null;
		}
		XPathExpression compiledPath = XPathUtil.prepareXPath(sourceXPath, this.namespaceContext);
		if (compiledPath == null) {
			return null;
		}

		// A function or operator expression yields a single string, so it is evaluated as a string
		// instead of as a node set.
		Matcher matcher = XPATH_PATTERN.matcher(sourceXPath);
		boolean isFunction = matcher.matches();
		if (isFunction) {
			String textContent = XPathUtil.evaluateAsString(parent, sourceXPath, this.namespaceContext);
			com.solvavo.middleware.dataobject.Param param = createParam(metaParam, textContent);
			return param;
		}
		NodeList nodeList = (NodeList) compiledPath.evaluate(parent, XPathConstants.NODESET);
		// An empty match still produces a param with an empty value rather than skipping it.
		if (nodeList.getLength() == 0) {
			com.solvavo.middleware.dataobject.Param param = createParam(metaParam, "");
			return param;
		}

		// Only a "collection" param with more than one match becomes a JSON array. It carries a
		// null text value and keeps its content in the object value.
		if (nodeList.getLength() > 1 && "collection".equals(metaParam.getDataType())) {
			com.solvavo.middleware.dataobject.Param param = createParam(metaParam, null);
			JSONArray array = new JSONArray();
			for (int i = 0; i < nodeList.getLength(); i++) {
				array.put(XPathUtil.getNodeContent(nodeList.item(i), null));
			}
			param.setObjectValue(array);
			return param;
		}
		// For a non-collection param with several matches, the last node's content wins.
		com.solvavo.middleware.dataobject.Param param = createParam(metaParam, XPathUtil.getNodeContent(nodeList.item(nodeList.getLength() - 1), null));
		return param;
	}

	/**
	 * Prepared Record conforming to source recordsXPath
	 *
	 * @param parent
	 *            - Node for which contexts the Record XPath
	 *
	 * @param metaRecord
	 *            - Meta param contains Record details from service descriptor.
	 * @return - Record as per the defined recordXPath.
	 * @throws Exception
	 */
	private com.solvavo.middleware.dataobject.Record prepareRecord(Node parent, Record metaRecord) throws Exception {

		String recordXPathStr = metaRecord.getSource();
		com.solvavo.middleware.dataobject.Record record = null;
		// Only the first node matched by the record path is used. A record with no match yields
		// null and is left out by fillRecords.
		Node recordNode = XPathUtil.evaluateAsNode(parent, recordXPathStr, this.namespaceContext);
		if (recordNode != null) {
			record = populateChilds(metaRecord, recordNode);
		}
		return record;
	}

	/**
	 * Prepared Dataset conforming to source recordsXPath
	 *
	 * @param parent
	 *            - Node for which contexts the Dataset XPath
	 * 
	 * @param metaDataset
	 *            - Meta param contains Dataset details from service descriptor.
	 * @return - Dataset as per the defined DatasetXPath.
	 * @throws Exception
	 */
	private com.solvavo.middleware.dataobject.Dataset prepareDataset(Node parent, Dataset metaDataset) throws Exception {

		com.solvavo.middleware.dataobject.Dataset dataset = null;
		String datasetXPathStr = metaDataset.getSource();
		// Only the first node matched by the dataset path is used. No match yields null, and
		// fillDatasets leaves it out.
		Node datasetNode = XPathUtil.evaluateAsNode(parent, datasetXPathStr, this.namespaceContext);
		if (datasetNode != null) {
			dataset = populateChilds(metaDataset, datasetNode);
		}
		return dataset;
	}

	/**
	 * Traverse recursively through meta and fill the Params ,Records and DataSets.
	 *
	 * @param metaDataset
	 *            - Meta param contains PARAM details from service descriptor.
	 * @param datasetNode
	 *            - Node object of the dataset
	 * @return -Returns {@link com.solvavo.middleware.dataobject.Dataset}, dataset
	 *         object as per meta.
	 * @throws XPathExpressionException
	 */
	private com.solvavo.middleware.dataobject.Dataset populateChilds(Dataset metaDataset, Node datasetNode)
			throws XPathExpressionException {

		/*
		 * Note on the sequence of processing DataSet child elements(i.e Params,Datasets
		 * and Records)
		 * --------------------------------------+
		 * MetaDataset Child Sequence | DataSet Child Sequence
		 * --------------------------------------+ 
		 * ----PARAM--PARAM | ----RECORD
		 * ----DATASET | ----RECORD--RECORD 
		 * ----RECORD | ----RECORD--PARAM
		 * +----LINK ------------------LINK |--------RECORD--DATASET
		 * --------------------------------------+ 
		 * From Metadata, the child
		 * sequence is preserved and parent Record is created for each node spanned by
		 * xpath(of child data types) using backward travelling. These children objects
		 * are added to corresponding parent Record and before leaving out, the parent
		 * element is added again to original position in XML tree if it is removed
		 */
		// This list is used to create a Record for missing parent.
		OrderedRecordCreator recordList = new OrderedRecordCreator();
		// Process all params.
		processParamsInDataSets(metaDataset, datasetNode, recordList);
		// Process nested datasets.
		processNestedDataSetsInDataSets(metaDataset, datasetNode, recordList);
		// process all the child records of current dataset Node.
		processNestedRecordsInDataSets(metaDataset, datasetNode, recordList);
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset(metaDataset.getId());
		dataset.addAllRecords(recordList.getRecords());

		return dataset;
	}

	/**
	 * Traverse recursively through meta and fill the Params ,Records and DataSets.
	 *
	 * @param recordMeta
	 *            - Meta param contains PARAM details from service descriptor.
	 * @param recordNode
	 *            - Node object of the record
	 * @return -Returns {@link com.solvavo.middleware.dataobject.Record},
	 *         recordObject as per meta.
	 * @throws XPathExpressionException
	 */
	private com.solvavo.middleware.dataobject.Record populateChilds(Record recordMeta, Node recordNode)
			throws XPathExpressionException {

		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setId(recordMeta.getId());

		// Process all params
		processParamsInRecords(recordMeta, recordNode, record);
		// Process all Datasets
		processNestedDataSetsInRecords(recordMeta, recordNode, record);
		// Process all Records
		processNestedRecordsInRecords(recordMeta, recordNode, record);
		return record;
	}

	private void processParamsInDataSets(Dataset metaDataset, Node datasetNode, OrderedRecordCreator recordList)
			throws XPathExpressionException {
		for (Param metaParam : metaDataset.getParams()) {
			String sourceXPath = metaParam.getSource();
			// For a function source, the node set comes from the function's argument path, and
			// each node's text is substituted back into the function call.
			String functionArgumentXPath = getExpressionFromFunction(sourceXPath);
			String xpath = functionArgumentXPath == null ? sourceXPath : functionArgumentXPath;
			if (StringUtils.isNotBlank(xpath)) {
				// Counts path steps so the node can be climbed back to the level the dataset path
				// starts from. For example, "a/b/c" gives 3, and "/a/b" also gives 3 because of
				// the leading empty piece. Runs of slashes count as one separator.
				int childDepth = xpath.split(XPATH_SEPARATOR_REGEX).length;
				NodeList paramNodeList = XPathUtil.evaluateAsNodeList(datasetNode, xpath, this.namespaceContext);
				if (paramNodeList != null) {
					for (int i = 0; i < paramNodeList.getLength(); i++) {
						Node paramNode = paramNodeList.item(i);
						Node paramParent = getParentNode(paramNode, childDepth);
						com.solvavo.middleware.dataobject.Record record = recordList.createRecord(paramParent);
						String textContent = paramNode.getTextContent();
						if (functionArgumentXPath != null) {
							String nXpath = prepareFunctionXPath(sourceXPath, functionArgumentXPath, textContent);
							// Evaluated once per matched node, so a function param yields one
							// value per node rather than one aggregate value.
							textContent = XPathUtil.evaluateAsString(datasetNode, nXpath, this.namespaceContext);
						}
						com.solvavo.middleware.dataobject.Param param = createParam(metaParam, textContent);
						record.addParam(param);
					}
				}
			}
		}
	}

	private void processNestedRecordsInDataSets(Dataset metaDataset, Node datasetNode, OrderedRecordCreator recordList)
			throws XPathExpressionException {
		for (Record nestedRecordMeta : metaDataset.getRecords()) {
			String nestedRecordXPathStr = nestedRecordMeta.getSource();
			if (StringUtils.isNotBlank(nestedRecordXPathStr)) {
				int childDepth = nestedRecordXPathStr.split(XPATH_SEPARATOR_REGEX).length;
				NodeList nestedRecordNodeList = XPathUtil.evaluateAsNodeList(datasetNode,
						nestedRecordXPathStr, this.namespaceContext);
				if (nestedRecordNodeList != null) {
					for (int i = 0; i < nestedRecordNodeList.getLength(); i++) {
						Node nestedRecordNode = nestedRecordNodeList.item(i);
						com.solvavo.middleware.dataobject.Record nestedRecord = populateChilds(nestedRecordMeta,
								nestedRecordNode);
						// Nested records are grouped by their ancestor at the depth of the record
						// path, like params.
						Node paramParent = getParentNode(nestedRecordNode, childDepth);
						com.solvavo.middleware.dataobject.Record record = recordList.createRecord(paramParent);
						record.addRecord(nestedRecord);
					}
				}
			}
		}
	}

	private void processNestedDataSetsInDataSets(Dataset metaDataset, Node datasetNode, OrderedRecordCreator recordList)
			throws XPathExpressionException {
		for (Dataset nestedDatasetMeta : metaDataset.getDatasets()) {
			String nestedDatasetXPathStr = nestedDatasetMeta.getSource();
			if (StringUtils.isNotBlank(nestedDatasetXPathStr)) {
				int childDepth = nestedDatasetXPathStr.split(XPATH_SEPARATOR_REGEX).length;
				NodeList nestedDatasetNodeList = XPathUtil.evaluateAsNodeList(datasetNode,
						nestedDatasetXPathStr, this.namespaceContext);
				if (nestedDatasetNodeList != null) {
					// Paths with "..", "::" or "//" may need ancestors or the wider tree, so those
					// nodes stay attached while they are processed.
					if (hasParentReference(nestedDatasetXPathStr)) {
						processNestedDS(recordList, nestedDatasetMeta, nestedDatasetNodeList, childDepth);
					} else {
						removeParentNodeAndProcessNestedDS(recordList, nestedDatasetMeta, nestedDatasetNodeList, childDepth);
					}
				}
			}
		}
	}

	/**
	 * Method iterates through record's params and fill Param value.
	 * After populating Param, its is added to parent element.
	 *
	 * @param recordMeta
	 * @param recordNode
	 * @param record
	 * @throws XPathExpressionException
	 */
	private void processParamsInRecords(Record recordMeta, Node recordNode, com.solvavo.middleware.dataobject.Record record)
			throws XPathExpressionException {
		for (Param metaParam : recordMeta.getParams()) {
			String sourceXPath = metaParam.getSource();
			String functionArgumentXPath = getExpressionFromFunction(sourceXPath);
			String xpath = functionArgumentXPath == null ? sourceXPath : functionArgumentXPath;
			if (StringUtils.isNotBlank(xpath)) {
				NodeList paramNodeList = XPathUtil.evaluateAsNodeList(recordNode, xpath, this.namespaceContext);
				if (paramNodeList != null) {
					for (int i = 0; i < paramNodeList.getLength(); i++) {
						Node paramNode = paramNodeList.item(i);
						String textContent = paramNode.getTextContent();
						if (functionArgumentXPath != null) {
							String nXpath = prepareFunctionXPath(sourceXPath, functionArgumentXPath, textContent);
							textContent = XPathUtil.evaluateAsString(recordNode, nXpath, this.namespaceContext);
						}
						com.solvavo.middleware.dataobject.Param param = createParam(metaParam, textContent);
						record.addParam(param);
					}
				}
			}
		}
	}

	/**
	 * Method iterates through Record's Datasets and fill DataSet value.
	 * After populating Dataset object, its is added to parent element
	 *
	 * @param recordMeta
	 * @param recordNode
	 * @param record
	 * @throws XPathExpressionException
	 */
	private void processNestedDataSetsInRecords(Record recordMeta, Node recordNode,
			com.solvavo.middleware.dataobject.Record record) throws XPathExpressionException {
		for (Dataset nestedDatasetMeta : recordMeta.getDatasets()) {
			String nestedDatasetXPathStr = nestedDatasetMeta.getSource();
			// Unlike the dataset variant, there is no blank check on the source here.
			NodeList nestedDatasetNodeList = XPathUtil.evaluateAsNodeList(recordNode,
					nestedDatasetXPathStr, this.namespaceContext);
			if (nestedDatasetNodeList != null) {
				for (int i = 0; i < nestedDatasetNodeList.getLength(); i++) {
					Node nestedDatasetNode = nestedDatasetNodeList.item(i);
					com.solvavo.middleware.dataobject.Dataset nestedDataset = populateChilds(nestedDatasetMeta,
							nestedDatasetNode);
					record.addDataset(nestedDataset);
				}
			}
		}
	}

	/**
	 * Method iterates through Record's Records and fill Record value.
	 * After populating Record object, its is added to parent element
	 *
	 * @param recordMeta
	 * @param recordNode
	 * @param record
	 * @throws XPathExpressionException
	 */
	private void processNestedRecordsInRecords(Record recordMeta, Node recordNode,
			com.solvavo.middleware.dataobject.Record record) throws XPathExpressionException {
		for (Record nestedRecordMeta : recordMeta.getRecords()) {
			String nestedRecordXPathStr = nestedRecordMeta.getSource();
			NodeList nestedRecordNodeList = XPathUtil.evaluateAsNodeList(recordNode,
					nestedRecordXPathStr, this.namespaceContext);
			if (nestedRecordNodeList != null) {
				for (int i = 0; i < nestedRecordNodeList.getLength(); i++) {
					Node nestedRecordNode = nestedRecordNodeList.item(i);
					com.solvavo.middleware.dataobject.Record nestedRecord = populateChilds(nestedRecordMeta,
							nestedRecordNode);
					record.addRecord(nestedRecord);
				}
			}
		}
	}

	/*
	 * Preserve the sequence of elements while processing sub records.
	 */
	private void removeParentNodeAndProcessNestedDS(OrderedRecordCreator recordList, Dataset nestedDatasetMeta,
			NodeList nestedDatasetNodeList, int childDepth) throws XPathExpressionException {
		for (int i = 0; i < nestedDatasetNodeList.getLength(); i++) {
			Node nestedDatasetNode = nestedDatasetNodeList.item(i);
			// Parent at Child Depth;
			Node parentAtHeight = getParentNode(nestedDatasetNode, childDepth);
			Node parent = nestedDatasetNode.getParentNode();
			Node nextSibling = nestedDatasetNode.getNextSibling();
			// The node is detached while its children are read so that its own paths cannot reach
			// its former ancestors or siblings. It is put back before its old next sibling, or
			// appended when that sibling was null, so later XPaths see the original tree and
			// order.
			parent.removeChild(nestedDatasetNode);
			com.solvavo.middleware.dataobject.Dataset nestedDataset = populateChilds(nestedDatasetMeta,
					nestedDatasetNode);
			parent.insertBefore(nestedDatasetNode, nextSibling);
			com.solvavo.middleware.dataobject.Record record = recordList.createRecord(parentAtHeight);
			record.addDataset(nestedDataset);
		}
	}

	private void processNestedDS(OrderedRecordCreator recordList, Dataset nestedDatasetMeta,
			NodeList nestedDatasetNodeList, int childDepth) throws XPathExpressionException {
		for (int i = 0; i < nestedDatasetNodeList.getLength(); i++) {
			Node nestedDatasetNode = nestedDatasetNodeList.item(i);
			// Parent at Child Depth;
			Node parentAtHeight = getParentNode(nestedDatasetNode, childDepth);
			com.solvavo.middleware.dataobject.Dataset nestedDataset = populateChilds(nestedDatasetMeta,
					nestedDatasetNode);
			com.solvavo.middleware.dataobject.Record record = recordList.createRecord(parentAtHeight);
			record.addDataset(nestedDataset);
		}
	}

	/**
	 * Replaces the first occurrence of the argument path after the opening parenthesis with the quoted node text. For
	 * example, "string-length(name)" with text "Bob" becomes "string-length('Bob')", so the result
	 * no longer depends on the context node it is evaluated against.
	 */
	private String prepareFunctionXPath(String sourceXPath, String functionArgumentXPath, String textContent) {
		int indx = sourceXPath.indexOf(functionArgumentXPath, sourceXPath.indexOf('(') + 1);
		String nXpath = new StringBuffer(sourceXPath)
				.replace(indx, indx + functionArgumentXPath.length(), toXPathLiteral(textContent))
				.toString();
		return nXpath;
	}

	/*
	 * Quotes text as an XPath string literal, also when it contains quote characters.
	 */
	private static String toXPathLiteral(String textContent) {
		String text = String.valueOf(textContent);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	/*
	 * Get parent node depending on the depth
	 */
	private Node getParentNode(Node node, int depth) {
		// Climbs depth - 1 levels, so a depth of 3 moves up twice. An attribute climbs to its
		// owner element, because attributes have no parent node.
		for (int i = 0; i < depth - 1; i++) {
			Node parentNode = node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement()
					: node.getParentNode();
			// Stops at the top of the tree and returns the highest node reached rather than null.
			if (parentNode == null) {
				return node;
			}
			node = parentNode;
		}
		return node;
	}

	private String getExpressionFromFunction(String src) {
		String functionParameterXPath = null;
		Matcher matcher = XPATH_PATTERN.matcher(src);
		if (matcher.matches()) {
			// Group 5 is the argument list of the function alternative; groups 1 to 4 wrap it. An
			// operator expression such as "a + b" matches only the second alternative, so group 5
			// is null and this method returns null.
			String functionParameters = matcher.group(5);
			if (functionParameters != null && functionParameters.trim().length() > 0) {
				// The split on commas ignores quoting and nesting, so a quoted argument that
				// contains a comma is split apart. The first piece that does not start with a
				// single quote is taken as the argument path.
				String[] functionParameterArray = functionParameters.split(COMMA);
				for (int idx = 0; idx < functionParameterArray.length; idx++) {
					String functionParameter = functionParameterArray[idx].trim();
					if (!functionParameter.startsWith("'")) {
						functionParameterXPath = functionParameter;
						return functionParameterXPath;
					}
				}
			}
		}
		return functionParameterXPath;
	}

	static boolean hasParentReference(String nestedDatasetXPathStr) {
		return XPATH_PARENT_REFERENCE_PATTERN.matcher(nestedDatasetXPathStr).matches();
	}

	static Pattern getXPathParentReferencePattern() {
		// Matches anywhere in the string. For example, "../x", "ancestor::a" and "a//b" all count
		// as parent references.
		String parentRefPattern = ".*(\\.\\.|::|//).*";
		return Pattern.compile(parentRefPattern);
	}
}
